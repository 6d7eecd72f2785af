// Stand-in for the UMS UPOS SDK (not vendor code): card detection on a simulated UMS terminal.
// Only the contactless (RF) slot has a card: the MIFARE Classic card of standin.Terminal.
package com.ums.upos.sdk.cardslot;

import android.os.Bundle;

import com.ums.upos.sdk.exception.CallServiceException;
import com.ums.upos.sdk.exception.SdkException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import standin.Terminal;

public class CardSlotManager {
    public static final int CARD_OK = 0;
    /** Not a UMS terminal: no UPOS card reader. */
    public static final int CARD_NO_DEVICE = -1;
    /** No card came (none on the reader, or not in the slots / types asked for). */
    public static final int CARD_NONE = -2;

    private final Map<CardSlotTypeEnum, Bundle> config = new HashMap<CardSlotTypeEnum, Bundle>();

    /** Keeps per-slot settings (e.g. swipe lrc_check); no simulated slot depends on them. */
    public void setConfig(Map<CardSlotTypeEnum, Bundle> slotConfig) throws SdkException, CallServiceException {
        if (slotConfig != null) {
            config.putAll(slotConfig);
        }
    }

    /**
     * Looks for a card and calls listener.onCardInfo at once on this thread (no waiting for the
     * timeout): 0 and an M1CARD entity whose cardNo is the UID hex when RF and M1CARD are asked
     * for and the card is on the reader; otherwise CARD_NO_DEVICE or CARD_NONE with a null entity.
     */
    public void readCard(Set<CardSlotTypeEnum> slots, Set<CardTypeEnum> cardTypes, int timeout,
                         OnCardInfoListener listener, Bundle extra) throws SdkException, CallServiceException {
        if (listener == null) {
            throw new SdkException("no card listener");
        }
        if (!Terminal.is("upos")) {
            listener.onCardInfo(CARD_NO_DEVICE, null);
            return;
        }
        Terminal.Card card = Terminal.card();
        if (card == null || slots == null || !slots.contains(CardSlotTypeEnum.RF)
                || cardTypes == null || !cardTypes.contains(CardTypeEnum.M1CARD)) {
            listener.onCardInfo(CARD_NONE, null);
            return;
        }
        byte[] uid = card.uid();
        listener.onCardInfo(CARD_OK, new CardInfoEntity(CardTypeEnum.M1CARD, Terminal.hex(uid, 0, uid.length)));
    }

    /** Stops looking for a card; a read has always ended by the time readCard returns. */
    public void stopRead() throws SdkException, CallServiceException {
    }
}
