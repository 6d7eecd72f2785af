/*
 * Stand-in for the Yeepay smart-POS SDK (not vendor code): TransCallback, the answer to
 * TradeController.doBusiness: onSuccess then onTransSuccess for an approved transaction, or
 * onError alone.
 */
package com.calmeto.smartpos;

import com.calmeto.smartpos.service.ResponseBean;

public interface TransCallback {

    void onSuccess(ResponseBean responseBean);

    void onTransSuccess(ResponseBean responseBean);

    void onError(String errorCode, String errorMsg);
}
