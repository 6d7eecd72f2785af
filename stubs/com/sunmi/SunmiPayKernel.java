/*
 * Stand-in for the Sunmi PaySDK (not vendor code): SunmiPayKernel, the connection to the pay
 * service. Simulates the service binding (only a Sunmi terminal connects) and provides the card
 * reader (ReadCardOptV2) working on standin.Terminal.card().
 */
package com.sunmi;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

import standin.Terminal;

public class SunmiPayKernel {
    private static final SunmiPayKernel INSTANCE = new SunmiPayKernel();

    /** The card reader; set when connected (before onConnectPaySDK), null otherwise. */
    public ReadCardOptV2 mReadCardOptV2;

    private ConnectCallback callback;

    private SunmiPayKernel() {
    }

    public static SunmiPayKernel getInstance() {
        return INSTANCE;
    }

    /**
     * On a Sunmi terminal: sets mReadCardOptV2 and calls callback.onConnectPaySDK() on the calling
     * thread. On any other terminal nothing connects and the callback is never called.
     */
    public synchronized void initPaySDK(Context context, ConnectCallback callback) {
        if (!Terminal.is("sunmi")) {
            return;
        }
        // The context is not used here, unlike the real kernel, which binds the pay service
        // through it.
        if (mReadCardOptV2 == null) {
            mReadCardOptV2 = new CardReader();
        }
        this.callback = callback;
        if (callback != null) {
            callback.onConnectPaySDK();
        }
    }

    /** When connected: clears mReadCardOptV2 and calls onDisconnectPaySDK(); otherwise nothing. */
    public synchronized void destroyPaySDK() {
        if (mReadCardOptV2 == null) {
            return;
        }
        mReadCardOptV2 = null;
        ConnectCallback cb = callback;
        callback = null;
        if (cb != null) {
            cb.onDisconnectPaySDK();
        }
    }

    public interface ConnectCallback {
        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }

    private static final class CardReader implements ReadCardOptV2 {
        private static final int NO_CARD = -1;
        private static final int BAD_ARGUMENT = -4;

        /** The card found by the last checkCard, null when none. */
        private Terminal.Card detected;

        @Override
        public void checkCard(int cardType, CheckCardCallbackV2 cb, int timeoutSeconds) throws RemoteException {
            // timeoutSeconds is ignored: this stub checks the current card once instead of waiting
            // up to the timeout for one to be presented.
            Terminal.Card card = Terminal.card();
            boolean wanted = (cardType & AidlConstants.CardType.MIFARE.getValue()) != 0;
            synchronized (this) {
                detected = wanted ? card : null;
            }
            if (wanted && card != null) {
                byte[] uid = card.uid();
                Bundle b = new Bundle();
                b.putString("uuid", Terminal.hex(uid, 0, uid.length));
                b.putInt("cardType", AidlConstants.CardType.MIFARE.getValue());
                cb.findRFCardEx(b);
            } else {
                Bundle b = new Bundle();
                b.putInt("code", NO_CARD);
                b.putString("message", wanted ? "no card found" : "card type not supported: " + cardType);
                cb.onErrorEx(b);
            }
        }

        @Override
        public synchronized void cancelCheckCard() {
            detected = null;
        }

        @Override
        public synchronized int mifareAuth(int keyType, int block, byte[] key) {
            Terminal.Card card = present();
            if (card == null) {
                return NO_CARD;
            }
            if ((keyType != 0 && keyType != 1) || block < 0 || block > 63) {
                return BAD_ARGUMENT;
            }
            return card.auth(block / 4, keyType == 0, key);
        }

        @Override
        public synchronized int mifareReadBlock(int block, byte[] out) {
            Terminal.Card card = present();
            if (card == null) {
                return NO_CARD;
            }
            if (out == null || out.length < 16) {
                return BAD_ARGUMENT;
            }
            int code = card.read(block, out);
            return code == Terminal.Card.OK ? 16 : code;
        }

        /** The detected card if it is still on the reader. */
        private Terminal.Card present() {
            if (detected != null && detected != Terminal.card()) {
                detected = null;
            }
            return detected;
        }
    }
}
