/*
 * Stand-in for the Landi EPT SDK (not vendor code): RFCardReader, the contactless card reader. It
 * simulates searching for and activating the one MIFARE Classic 1K (S50) card of
 * standin.Terminal.card(); it needs a DeviceService session on a Landi terminal.
 */
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.DeviceService;

import standin.Terminal;

public class RFCardReader {
    public static final int S50_CARD = 0x37;
    public static final int S70_CARD = 0x38;
    public static final int CPU_CARD = 0x41;

    public static final int ERROR_TIMEOUT = 0xA7;
    public static final int ERROR_DEVICE = 0xA2;
    public static final int ERROR_DRIVER = 0xA5;
    public static final int ERROR_NO_CARD = 0xA6;

    private static final String TAG = "Landi reader";
    private static final RFCardReader INSTANCE = new RFCardReader();

    private final Object lock = new Object();
    /** Id of the search that may still answer; any other id is stale. */
    private long currentSearch;

    private RFCardReader() {
    }

    public static RFCardReader getInstance() {
        return INSTANCE;
    }

    /**
     * Card on the reader: onCardPass(S50_CARD) at once on the calling thread. No card: a new
     * thread watches the reader for timeoutSeconds and answers onCardPass if a card arrives, else
     * onFail(ERROR_TIMEOUT). No session on a Landi terminal: onFail(ERROR_DEVICE) at once.
     * A new search or stopSearch() silences a pending one.
     */
    public void searchCard(int timeoutSeconds, final OnSearchListener listener) {
        final long id;
        synchronized (lock) {
            id = ++currentSearch;
            lock.notifyAll();
        }
        if (!DeviceService.isLoggedIn()) {
            listener.onFail(ERROR_DEVICE);
            return;
        }
        if (Terminal.card() != null) {
            Terminal.out(TAG, "card found: S50");
            listener.onCardPass(S50_CARD);
            return;
        }
        final long deadline = System.currentTimeMillis() + Math.max(0, timeoutSeconds) * 1000L;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean found;
                synchronized (lock) {
                    while (true) {
                        if (currentSearch != id) {
                            return;
                        }
                        found = Terminal.card() != null;
                        long left = deadline - System.currentTimeMillis();
                        if (found || left <= 0) {
                            currentSearch++;
                            break;
                        }
                        try {
                            lock.wait(Math.min(left, 200));
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (found) {
                    Terminal.out(TAG, "card found: S50");
                    listener.onCardPass(S50_CARD);
                } else {
                    listener.onFail(ERROR_TIMEOUT);
                }
            }
        }, "landi-rf-search");
        t.start();
    }

    /** Ends a pending search; it then answers nothing. */
    public void stopSearch() {
        synchronized (lock) {
            currentSearch++;
            lock.notifyAll();
        }
    }

    /**
     * Driver "S50" with the card on the reader: onCardActivate(uid). Otherwise onFail with
     * ERROR_DEVICE (no session on a Landi terminal), ERROR_DRIVER (another driver) or
     * ERROR_NO_CARD, in that order of checks.
     */
    public void activate(String driverName, OnActiveListener listener) {
        if (!DeviceService.isLoggedIn()) {
            listener.onFail(ERROR_DEVICE);
            return;
        }
        if (!"S50".equals(driverName)) {
            listener.onFail(ERROR_DRIVER);
            return;
        }
        Terminal.Card card = Terminal.card();
        if (card == null) {
            listener.onFail(ERROR_NO_CARD);
            return;
        }
        byte[] uid = card.uid();
        Terminal.out(TAG, "card activated: uid " + Terminal.hex(uid, 0, uid.length));
        listener.onCardActivate(uid);
    }

    public interface OnSearchListener {
        void onCardPass(int cardType);

        void onFail(int error);
    }

    public interface OnActiveListener {
        void onCardActivate(byte[] uid);

        void onFail(int error);
    }
}
