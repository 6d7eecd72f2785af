/*
 * Starts a bank card payment or top-up on the smart POS terminal from a JSON order: execute
 * validates the fields, builds a RequestBean with the amount, trade id and notification URLs, and
 * hands it to TradeController.doBusiness. The caller's CallBack is answered from the
 * TransCallback. onTransSuccess reports success after pushing the result to PosBackendService,
 * failed responses and onError report errors, and onSuccess only logs. A zero amount succeeds at
 * once without touching the terminal, and an exception thrown while execute runs is reported as a
 * generic error.
 */
package com.velnelio.upos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnelio.service.PosBackendService;
import com.velnelio.util.Constant;
import com.valbeto.util.CallBack;
import com.valbeto.util.IntegerUtil;
import com.valbeto.util.SPUtils;
import com.calmeto.smartpos.TradeController;
import com.calmeto.smartpos.TransCallback;
import com.calmeto.smartpos.service.RequestBean;
import com.calmeto.smartpos.service.ResponseBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 银行卡支付
 *
 */
public class UposBankCard {

    private static final Logger log = LoggerFactory.getLogger(UposBankCard.class);

    public static void execute(JSONObject obj, CallBack callBack) {
        try {
            log.info("刷银行卡参数：{}", obj.toJSONString());
            // getIntValue yields 0 when type is absent, which then fails the type check with code
            // [3].
            int type = obj.getIntValue("type");
            long payAmount = IntegerUtil.yuanToFen(obj.getString("payAmount"));
            String thirdId = obj.getString("orderId");
            String tradeId = obj.getString("tradeId");
            // The checks run in a fixed order and each stops at the first failure, so the
            // bracketed suffix [1] to [4] tells which field was rejected.
            if (Constant.isBlank(tradeId)) {
                callBack.error("支付参数错误[1]");
                return;
            }
            if (Constant.isBlank(thirdId)) {
                callBack.error("支付参数错误[2]");
                return;
            }
            //type=1是消费，type=2是充值
            if (type != 1 && type != 2) {
                callBack.error("支付参数错误[3]");
                return;
            }
            if (payAmount < 0) {
                callBack.error("支付金额错误[4]");
                return;
            }
            // A zero amount is answered with {"resultCode":0} at once, the same success marker a
            // real payment gets, but no card transaction takes place.
            if (payAmount == 0) {
                JSONObject data = new JSONObject();
                data.put("resultCode", 0);
                callBack.success(data.toJSONString());
                return;
            }

            //进行交易的请求对象
            RequestBean requestBean = new RequestBean();
            //设置请求交易金额
            requestBean.setTransAmount(IntegerUtil.fenToYuan(payAmount));
            //设置三方订单号
            requestBean.setThirdPartyTransOrderNum(tradeId);
            //设置商户经营类别
            requestBean.setBusinessType("1");
            //业务类型
            requestBean.setBusinessMode("1");
            //交易结果异步通知回调地址
            String url = SPUtils.getParam(Constant.getContext(), "pos_server_url");
            String merchantNum = SPUtils.getParam(Constant.getContext(), "velnelio_merchant_num");
            {
                // Both URLs are built as pos_server_url + "yop/notice/v2_1/" + merchant number +
                // suffix with no separator added, so a stored server URL without a trailing slash
                // runs straight into the path; settlement always uses /cs/notify.
                requestBean.setSettleCallbackUrl(url + "yop/notice/v2_1/" + merchantNum + "/cs/notify");
                log.info("SettleCallbackUrl========>>>{}", requestBean.getSettleCallbackUrl());
            }
            {
                // type can only be 1 or 2 here, so exactly one pay callback is set: /pay/notify
                // for consumption, /recharge/notify for top-up.
                if (type == 1) {
                    //消费
                    requestBean.setPayCallbackUrl(url + "yop/notice/v2_1/" + merchantNum + "/pay/notify");
                    log.info("[消费]PayCallbackUrl========>>>{}", requestBean.getPayCallbackUrl());
                } else if (type == 2) {
                    //充值
                    requestBean.setPayCallbackUrl(url + "yop/notice/v2_1/" + merchantNum + "/recharge/notify");
                    log.info("[充值]PayCallbackUrl========>>>{}", requestBean.getPayCallbackUrl());
                }
            }

            //交易的入口
            TradeController.getInstance().doBusiness(requestBean, new TransCallback() {
                @Override
                public void onSuccess(ResponseBean responseBean) {
                    log.info("交易成功处理逻辑: {}", JSON.toJSONString(responseBean));
                }

                @Override
                public void onTransSuccess(ResponseBean responseBean) {
                    log.info("交易上送成功处理逻辑: {}", JSON.toJSONString(responseBean));
                    // Success needs response code "00" and a customer order number equal to
                    // tradeId; a mismatch is reported as a failure, so a result carrying another
                    // order number is not accepted.
                    if (responseBean != null && "00".equals(responseBean.getResponseCode())) {
                        if (!tradeId.equals(responseBean.getCustomerOrderNumber())) {
                            callBack.error("支付失败，请重新支付");
                            return;
                        }

                        // The response is turned into JSON and tagged resultCode 0. The backend
                        // push then happens before callBack.success, and both receive the same
                        // payload.
                        JSONObject jsonObject = (JSONObject) JSON.toJSON(responseBean);
                        jsonObject.put("resultCode", 0);
                        if (type == 1) {
                            //消费
                            PosBackendService.getInstance().pushConsumeForUpos(obj, jsonObject.toJSONString());
                        } else if (type == 2) {
                            //充值
                            PosBackendService.getInstance().pushTopupForUpos(obj, jsonObject.toJSONString());
                        }
                        callBack.success(jsonObject.toJSONString());
                    } else {
                        //失败处理
                        if (responseBean != null) {
                            // Failures are reported as the response message followed by the
                            // response code in brackets.
                            callBack.error(responseBean.getResponsMsg() + "[" + responseBean.getResponseCode() + "]");
                        } else {
                            callBack.error("银行卡支付失败,请联系管理员");
                        }
                    }
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    log.info("交易失败处理逻辑: errorCode=" + errorCode + ", errorMsg=" + errorMsg);
                    callBack.error(errorMsg + "[" + errorCode + "]");
                }
            });

        } catch (Throwable e) {
            log.error("银行卡支付失败", e);
            callBack.error("银行卡支付失败,请联系管理员");
        }
    }

}
