// Stand-in for the UMS UPOS SDK (not vendor code): the card a read detected.
package com.ums.upos.sdk.cardslot;

public class CardInfoEntity {
    private final CardTypeEnum acturalEnterType;
    private final String cardNo;

    public CardInfoEntity(CardTypeEnum acturalEnterType, String cardNo) {
        this.acturalEnterType = acturalEnterType;
        this.cardNo = cardNo;
    }

    /** The type of card that was presented. */
    public CardTypeEnum getActuralEnterType() {
        return acturalEnterType;
    }

    /** For an M1 card: its serial number (UID) in upper-case hex. */
    public String getCardNo() {
        return cardNo;
    }
}
