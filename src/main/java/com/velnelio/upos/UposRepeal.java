/*
 * Voids a bank-card transaction in two steps. It first asks the backend, with the stored pos
 * token, for data on the tradeId, and proceeds only when ret is 1. It then has TradeController run
 * the void for that tradeId. A completed void is pushed to the backend with pushRepealForUpos and
 * returned to Cordova, and every failure ends in callbackContext.error. A loading dialog covers
 * the backend call.
 */
package com.velnelio.upos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnelio.service.GetTradeInfoParam;
import com.velnelio.service.PosBackendService;
import com.velnelio.service.PosService;
import com.velnelio.service.UposDataDto;
import com.velnelio.util.Constant;
import com.velnelio.util.DialogUtils;
import com.valbeto.util.MyCallback;
import com.valbeto.util.RetrofitManager;
import com.valbeto.util.SPUtils;
import com.valbeto.util.WrapperRspEntity;
import com.calmeto.smartpos.TradeController;
import com.calmeto.smartpos.TransCallback;
import com.calmeto.smartpos.service.RequestBean;
import com.calmeto.smartpos.service.ResponseBean;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class UposRepeal {

    private static final Logger log = LoggerFactory.getLogger(UposRepeal.class);

    public static void execute(JSONObject object, CallbackContext callbackContext) {
        try {
            log.info("\u5237\u94f6\u884c\u5361\u64a4\u9500\u53c2\u6570\uff1a{}", object.toJSONString());
            String tradeId = object.getString("tradeId");
            String orderId = object.getString("orderId");
            // Both ids are required before the dialog opens, so these early returns need no dialog
            // cleanup.
            if (Constant.isBlank(tradeId)) {
                callbackContext.error("\u64a4\u9500\u53c2\u6570\u9519\u8bef[1]");
                return;
            }
            if (Constant.isBlank(orderId)) {
                callbackContext.error("\u64a4\u9500\u53c2\u6570\u9519\u8bef[2]");
                return;
            }

            GetTradeInfoParam param = new GetTradeInfoParam();
            param.setTradeId(tradeId);

            // runOnUiThread posts the dialog to the UI thread. The request below is enqueued
            // without waiting for the dialog to appear.
            Constant.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showLoadingDialog(Constant.getContext());
                }
            });
            // 获取后台信息
            RetrofitManager.getInstance(Constant.getContext()).createReq(PosService.class).getForUposData(SPUtils.getParam(Constant.getContext(), "velnelio_pos_token"), param).enqueue(new MyCallback<WrapperRspEntity<UposDataDto>>() {
                @Override
                public void onFailure(Call<WrapperRspEntity<UposDataDto>> call, Throwable t) {
                    // Each backend callback closes the dialog before reporting, so it stays open
                    // only while the request is pending.
                    super.onFailure(call, t);
                    DialogUtils.closeLoadingDialog();
                    callbackContext.error("\u64a4\u9500\u4ea4\u6613\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458");
                }

                @Override
                protected void onFail(Call<WrapperRspEntity<UposDataDto>> call, Throwable t, Response<WrapperRspEntity<UposDataDto>> body) {
                    super.onFail(call, t, body);
                    DialogUtils.closeLoadingDialog();
                    callbackContext.error("\u64a4\u9500\u4ea4\u6613\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458");
                }

                @Override
                public void onSuccessful(Call<WrapperRspEntity<UposDataDto>> call, Response<WrapperRspEntity<UposDataDto>> response) {
                    DialogUtils.closeLoadingDialog();
                    log.info("\u6d88\u8d39\u901a\u77e5\u540e\u53f0\u54cd\u5e94: {}", JSON.toJSONString(response.body()));
                    // Only ret 1 lets the void go ahead. A body with another ret returns its own
                    // msg, and a missing body returns the fixed message.
                    if (response.body() == null || response.body().getRet() != 1) {
                        callbackContext.error(response.body() != null ? response.body().getMsg() : "\u64a4\u9500\u4ea4\u6613\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458");
                        return;
                    }

                    // The request carries business mode "1", business type "4" and tradeId as the
                    // purchase-void order number.
                    RequestBean mRequest = new RequestBean();
                    mRequest.setBusinessMode("1");
                    mRequest.setBusinessType("4");
                    mRequest.setPurchaseVoidOrderNo(tradeId);

                    TradeController.getInstance().doBusiness(mRequest, new TransCallback() {
                        @Override
                        public void onSuccess(ResponseBean responseBean) {
                            // onSuccess only logs. The Cordova callback is answered only from
                            // onTransSuccess or onError.
                            log.info("\u9000\u8d27\u6210\u529f\u5904\u7406\u903b\u8f91: {}", JSON.toJSONString(responseBean));
                        }

                        @Override
                        public void onTransSuccess(ResponseBean responseBean) {
                            // 交易成功时的处理逻辑
                            log.info("\u9000\u8d27\u4e0a\u9001\u6210\u529f\u5904\u7406\u903b\u8f91: {}", JSON.toJSONString(responseBean));
                            // The response is converted once, so the backend and Cordova receive
                            // the same JSON string.
                            JSONObject obj = (JSONObject)JSON.toJSON(responseBean);
                            PosBackendService.getInstance().pushRepealForUpos(tradeId, obj.toJSONString());
                            callbackContext.success(obj.toJSONString());
                        }

                        @Override
                        public void onError(String errorCode, String errorMsg) {
                            // 交易失败时的处理逻辑
                            log.info("\u9000\u8d27\u5931\u8d25\u5904\u7406\u903b\u8f91: errorCode=" + errorCode + ", errorMsg=" + errorMsg);
                            // The error text joins message and code, e.g. "X" with code "E1"
                            // becomes "X[E1]".
                            callbackContext.error(errorMsg + "[" + errorCode + "]");
                        }
                    });


                }
            });
        } catch (Throwable e) {
            // Catches exceptions thrown while setting up the dialog or the request. Failures
            // inside the asynchronous callbacks are reported there instead.
            log.error("\u94f6\u884c\u5361\u64a4\u9500\u5931\u8d25", e);
            callbackContext.error("\u94f6\u884c\u5361\u64a4\u9500\u5931\u8d25,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458");
        }
    }

}
