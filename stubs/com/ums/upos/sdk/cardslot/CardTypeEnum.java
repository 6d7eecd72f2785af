// Stand-in for the UMS UPOS SDK (not vendor code): the card types a read can detect.
package com.ums.upos.sdk.cardslot;

public enum CardTypeEnum {
    M1CARD
}
