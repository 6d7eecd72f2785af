// Stand-in for the UMS UPOS SDK (not vendor code): a MIFARE Classic authentication request.
package com.ums.upos.sdk.card.m1;

public class AuthEntity {
    private int blkNo;
    private KeyTypeEnum keyType;
    private byte[] pwd;
    private String serialNo;

    public int getBlkNo() {
        return blkNo;
    }

    /** The SECTOR number (0-15) to authenticate. */
    public void setBlkNo(int blkNo) {
        this.blkNo = blkNo;
    }

    public KeyTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(KeyTypeEnum keyType) {
        this.keyType = keyType;
    }

    public byte[] getPwd() {
        return pwd;
    }

    /** The 6-byte key. */
    public void setPwd(byte[] pwd) {
        this.pwd = pwd;
    }

    public String getSerialNo() {
        return serialNo;
    }

    /** The card's UID in hex, as CardInfoEntity.getCardNo gives it. */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
