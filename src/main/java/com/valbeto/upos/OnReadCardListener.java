/*
 * Receives a card operation's outcome, success or error, as CardInfoVo.
 */
package com.valbeto.upos;

public interface OnReadCardListener {

    public void callback(CardInfoVo cardInfoVo);
}
