/*
 * Stand-in for the Sunmi PaySDK (not vendor code): ReadCardOptV2, the card reader service that
 * SunmiPayKernel hands out once connected. Simulates detecting the MIFARE Classic 1K card of
 * standin.Terminal.card() and authenticating / reading its blocks.
 */
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.RemoteException;

public interface ReadCardOptV2 {

    /**
     * Looks for a card of the given types (bit mask of AidlConstants.CardType values), answering
     * on the calling thread: findRFCardEx when the MIFARE card is on the reader (it is then the
     * detected card for mifareAuth/mifareReadBlock), otherwise onErrorEx.
     */
    void checkCard(int cardType, CheckCardCallbackV2 callback, int timeoutSeconds) throws RemoteException;

    /** Ends the search and releases the detected card. */
    void cancelCheckCard() throws RemoteException;

    /**
     * keyType 0 = key A, 1 = key B; block is a block number (sector = block / 4); key is 6 bytes.
     * Returns 0, or a negative error (-1 no card detected, -2 wrong key, -4 bad argument).
     */
    int mifareAuth(int keyType, int block, byte[] key) throws RemoteException;

    /**
     * Reads a block of the last authenticated sector into out[0..15] (out needs 16 bytes or
     * more). Returns 16, or a negative error (-1 no card detected, -3 sector not authenticated,
     * -4 bad argument).
     */
    int mifareReadBlock(int block, byte[] out) throws RemoteException;
}
