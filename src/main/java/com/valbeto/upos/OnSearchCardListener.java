/*
 * Receives the card entity once searchCard has found an M1 card.
 */
package com.valbeto.upos;

import com.ums.upos.sdk.cardslot.CardInfoEntity;

public interface OnSearchCardListener {

    public void callback(CardInfoEntity cardInfoEntity);
}
