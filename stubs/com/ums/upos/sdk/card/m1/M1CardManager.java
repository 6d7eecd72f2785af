// Stand-in for the UMS UPOS SDK (not vendor code): MIFARE Classic access on a simulated UMS
// terminal, done for real on the card of standin.Terminal (its file is read and written).
package com.ums.upos.sdk.card.m1;

import com.ums.upos.sdk.exception.CallServiceException;
import com.ums.upos.sdk.exception.SdkException;

import standin.Terminal;

/**
 * Return codes: 0 success; -1 no card on the reader or not a UMS terminal; -2 wrong key; -3 the
 * block's sector is not the authenticated one; -4 bad sector/block/data/key type (or block 0 written);
 * -5 serialNo is not the card's UID.
 */
public class M1CardManager {
    public static final int NO_CARD = -1;
    public static final int WRONG_CARD = -5;

    /** Authenticates the sector of the global block auth's blkNo with its key A or B. */
    public int authority(AuthEntity auth) throws SdkException, CallServiceException {
        Terminal.Card card = card();
        if (card == null) {
            return NO_CARD;
        }
        byte[] uid = card.uid();
        if (auth == null || auth.getSerialNo() == null
                || !auth.getSerialNo().equalsIgnoreCase(Terminal.hex(uid, 0, uid.length))) {
            return WRONG_CARD;
        }
        if (auth.getKeyType() == null || auth.getBlkNo() < 0) {
            return Terminal.Card.BAD_BLOCK;
        }
        return card.auth(auth.getBlkNo() / 4, auth.getKeyType() == KeyTypeEnum.KEY_A, auth.getPwd());
    }

    /** Reads the global block blkNo into blkData (a 16-byte array is set when none fits). */
    public int readBlock(BlockEntity block) throws SdkException, CallServiceException {
        Terminal.Card card = card();
        if (card == null) {
            return NO_CARD;
        }
        if (block.getBlkData() == null || block.getBlkData().length < 16) {
            block.setBlkData(new byte[16]);
        }
        return card.read(block.getBlkNo(), block.getBlkData());
    }

    /** Writes the 16 bytes of blkData to the global block blkNo. */
    public int writeBlock(BlockEntity block) throws SdkException, CallServiceException {
        Terminal.Card card = card();
        if (card == null) {
            return NO_CARD;
        }
        return card.write(block.getBlkNo(), block.getBlkData());
    }

    private static Terminal.Card card() {
        return Terminal.is("upos") ? Terminal.card() : null;
    }
}
