/*
 * Stand-in for the Yeepay smart-POS SDK (not vendor code): YeepayBankService, the bank-card
 * service that must be initialised before TradeController takes any transaction.
 */
package com.calmeto;

public class YeepayBankService {
    private static final YeepayBankService INSTANCE = new YeepayBankService();

    private volatile boolean initialised;

    private YeepayBankService() {
    }

    public static YeepayBankService getInstance() {
        return INSTANCE;
    }

    /** Makes the service ready; calling it again does nothing more. */
    public void init() {
        initialised = true;
    }

    /** Plumbing for TradeController: true after init(). */
    public boolean isInitialised() {
        return initialised;
    }
}
