// Stand-in for the UMS UPOS SDK (not vendor code): receives the outcome of a card read.
package com.ums.upos.sdk.cardslot;

public interface OnCardInfoListener {
    /** retCode 0 with the card found; otherwise non-zero and a null entity. */
    void onCardInfo(int retCode, CardInfoEntity cardInfoEntity);
}
