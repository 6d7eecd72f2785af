// Stand-in for the UMS UPOS SDK (not vendor code): one MIFARE Classic block to read or write.
package com.ums.upos.sdk.card.m1;

public class BlockEntity {
    private int blkNo;
    private byte[] blkData;

    public int getBlkNo() {
        return blkNo;
    }

    /** The global block number (sector * 4 + block in sector). */
    public void setBlkNo(int blkNo) {
        this.blkNo = blkNo;
    }

    /** 16 bytes of data. */
    public byte[] getBlkData() {
        return blkData;
    }

    public void setBlkData(byte[] blkData) {
        this.blkData = blkData;
    }
}
