// Stand-in for the UMS UPOS SDK (not vendor code): the card slots of a terminal (contactless,
// contact chip, magnetic stripe).
package com.ums.upos.sdk.cardslot;

public enum CardSlotTypeEnum {
    RF, ICC1, SWIPE
}
