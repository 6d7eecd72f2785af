/*
 * Stand-in for the Yeepay smart-POS SDK (not vendor code): TradeController, the entry point of
 * bank-card transactions. Simulates an acquirer that approves sales (businessType "1") and voids
 * of them (businessType "4"), keeping the sales in an in-memory ledger by order number.
 */
package com.calmeto.smartpos;

import com.calmeto.YeepayBankService;
import com.calmeto.smartpos.service.RequestBean;
import com.calmeto.smartpos.service.ResponseBean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import standin.Terminal;

public class TradeController {
    private static final String TAG = "Yeepay";
    private static final String SALE = "1";
    private static final String VOID = "4";

    private static final String ERROR_NOT_INITIALISED = "E01";
    private static final String ERROR_BAD_REQUEST = "E02";
    private static final String ERROR_UNSUPPORTED = "E03";
    private static final String ERROR_DUPLICATE_ORDER = "E04";
    private static final String ERROR_NO_SUCH_ORDER = "E05";
    private static final String ERROR_ALREADY_VOIDED = "E06";

    private static final TradeController INSTANCE = new TradeController();

    private final Map<String, Sale> ledger = new HashMap<>();
    private long referenceCounter;

    private TradeController() {
    }

    public static TradeController getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the transaction and answers on the calling thread: onSuccess(rb) then
     * onTransSuccess(rb) with responseCode "00", or onError(code, message) alone.
     * Sale: needs thirdPartyTransOrderNum not yet in the ledger and transAmount (yuan, at most 2
     * decimals) above 0. Void: needs purchaseVoidOrderNo of a sale in the ledger not yet voided.
     */
    public void doBusiness(RequestBean request, TransCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        if (!YeepayBankService.getInstance().isInitialised()) {
            callback.onError(ERROR_NOT_INITIALISED, "not initialised");
            return;
        }
        if (request == null) {
            callback.onError(ERROR_BAD_REQUEST, "no request");
            return;
        }
        if (SALE.equals(request.getBusinessType())) {
            sale(request, callback);
        } else if (VOID.equals(request.getBusinessType())) {
            voidSale(request, callback);
        } else {
            callback.onError(ERROR_UNSUPPORTED, "unsupported business type: " + request.getBusinessType());
        }
    }

    private void sale(RequestBean request, TransCallback callback) {
        String order = request.getThirdPartyTransOrderNum();
        String amountText = request.getTransAmount();
        ResponseBean rb = null;
        String code = null;
        String error = null;
        synchronized (this) {
            BigDecimal amount = parseAmount(amountText);
            if (order == null || order.trim().isEmpty()) {
                code = ERROR_BAD_REQUEST;
                error = "no order number";
            } else if (amount == null) {
                code = ERROR_BAD_REQUEST;
                error = "bad amount: " + amountText;
            } else if (ledger.containsKey(order)) {
                code = ERROR_DUPLICATE_ORDER;
                error = "order already paid: " + order;
            } else {
                String ref = nextReference();
                ledger.put(order, new Sale(amount.toPlainString(), ref));
                rb = approved(order, amount.toPlainString(), SALE, ref);
            }
            Terminal.out(TAG, "sale order=" + order + " amount=" + (rb != null ? rb.getAmount() : amountText)
                    + " result=" + (rb != null ? "00 approved ref=" + rb.getReferenceNo() : code + " " + error));
        }
        if (rb == null) {
            callback.onError(code, error);
            return;
        }
        callback.onSuccess(rb);
        callback.onTransSuccess(rb);
    }

    private void voidSale(RequestBean request, TransCallback callback) {
        String order = request.getPurchaseVoidOrderNo();
        ResponseBean rb = null;
        String code = null;
        String error = null;
        synchronized (this) {
            Sale sale = order == null ? null : ledger.get(order);
            if (sale == null) {
                code = ERROR_NO_SUCH_ORDER;
                error = "original order not found: " + order;
                Terminal.out(TAG, "void order=" + order + " result=" + code + " " + error);
            } else if (sale.voided) {
                code = ERROR_ALREADY_VOIDED;
                error = "order already voided: " + order;
                Terminal.out(TAG, "void order=" + order + " amount=" + sale.amount + " result=" + code + " " + error);
            } else {
                sale.voided = true;
                String ref = nextReference();
                rb = approved(order, sale.amount, VOID, ref);
                Terminal.out(TAG, "void order=" + order + " amount=" + sale.amount + " result=00 approved ref=" + ref
                        + " (sale ref=" + sale.reference + ")");
            }
        }
        if (rb == null) {
            callback.onError(code, error);
            return;
        }
        callback.onSuccess(rb);
        callback.onTransSuccess(rb);
    }

    /** The amount in yuan with 2 decimals, or null when missing, malformed, <= 0 or finer than 0.01. */
    private static BigDecimal parseAmount(String text) {
        if (text == null) {
            return null;
        }
        try {
            BigDecimal amount = new BigDecimal(text.trim()).setScale(2);
            return amount.signum() > 0 ? amount : null;
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }

    private String nextReference() {
        return String.format("%012d", ++referenceCounter);
    }

    private static ResponseBean approved(String order, String amount, String businessType, String ref) {
        ResponseBean rb = new ResponseBean();
        rb.setResponseCode("00");
        rb.setResponsMsg("approved");
        rb.setCustomerOrderNumber(order);
        rb.setAmount(amount);
        rb.setBusinessType(businessType);
        rb.setReferenceNo(ref);
        return rb;
    }

    private static final class Sale {
        final String amount;
        final String reference;
        boolean voided;

        Sale(String amount, String reference) {
            this.amount = amount;
            this.reference = reference;
        }
    }
}
