// Stand-in for the UMS UPOS SDK (not vendor code): which MIFARE Classic sector key to use.
package com.ums.upos.sdk.card.m1;

public enum KeyTypeEnum {
    KEY_A, KEY_B;

    /** 0 for key A, 1 for key B. */
    public int toInt() {
        return this == KEY_A ? 0 : 1;
    }
}
