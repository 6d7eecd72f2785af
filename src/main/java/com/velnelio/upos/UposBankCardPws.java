/*
 * Runs a bank card payment or top-up through AppHelper.callTrans and turns the asynchronous result
 * into a CallBack answer. The public entry fixes the transaction name, while the package-private
 * overload lets other classes in this package reuse the same flow with another name. On a
 * successful and matching result, the backend push runs before callBack.success. A resultCode of
 * -3 hands the same order and CallBack to UposGetStatus, which answers instead.
 */
package com.velnelio.upos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnelio.service.PosBackendService;
import com.velnelio.util.Constant;
import com.valbeto.util.CallBack;
import com.valbeto.util.IntegerUtil;
import com.ums.AppHelper;
import com.ums.anypay.service.IOnTransEndListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 银行卡凭密支付
 *
 */
public class UposBankCardPws {

    private static final Logger log = LoggerFactory.getLogger(UposBankCardPws.class);

    public static void execute(JSONObject obj, CallBack callBack) {
        execute(obj, callBack, "凭密消费");
    }

    static void execute(JSONObject obj, CallBack callBack, String transName) {
        try {
            int type = obj.getIntValue("type");
            long payAmount = IntegerUtil.yuanToFen(obj.getString("payAmount"));
            String thirdId = obj.getString("orderId");
            if (Constant.isBlank(thirdId)) {
                callBack.error("支付参数错误[1]");
                return;
            }
            //type=1是消费，type=2是充值
            if (type != 1 && type != 2) {
                callBack.error("支付参数错误[2]");
                return;
            }
            // Unlike UposBankCard, zero is rejected here as well as negative amounts. There is no
            // tradeId either, so orderId alone identifies the order.
            if (payAmount <= 0) {
                callBack.error("支付金额错误[3]");
                return;
            }

            {
                String transAppName = obj.getString("transAppName");
                org.json.JSONObject json = new org.json.JSONObject();
                // amt carries the converted amount, and orderId is sent as both extOrderNo and
                // billOrderNo; extOrderNo is checked against the reply.
                json.put("amt", payAmount);
                json.put("appId", "YOUR_APP_ID");
                json.put("extOrderNo", thirdId);
                json.put("billOrderNo", thirdId);
                log.info("[{}]{}->{}", type, transAppName, json.toString());
                AppHelper.callTrans(Constant.getContext(), transAppName, transName, json, new IOnTransEndListener() {
                    @Override
                    public void onEnd(String result) {
                        log.info("[{}]{}<-{}", type, transAppName, result);
                        JSONObject resultJson = JSON.parseObject(result);
                        // resultCode 0 alone is not success: transData.resCode must also be "00",
                        // and transData.extOrderNo must equal orderId.
                        if (resultJson.getIntValue("resultCode") == 0) {
                            JSONObject transData = resultJson.getJSONObject("transData");
                            transData.put("resultCode", 0);
                            if ("00".equals(transData.getString("resCode"))) {
                                log.info("[UposBankCardPws]交易流水号：{}<->{}", thirdId, transData.getString("extOrderNo"));
                                if (!thirdId.equals(transData.getString("extOrderNo"))) {
                                    callBack.error("支付失败，请重新支付");
                                    return;
                                }

                                if (type == 1) {
                                    PosBackendService.getInstance().pushConsumeForUpos(obj, transData.toJSONString());
                                } else if (type == 2) {
                                    PosBackendService.getInstance().pushTopupForUpos(obj, transData.toJSONString());
                                }
                                callBack.success(transData.toJSONString());
                            } else {
                                // A resCode other than "00" returns the whole transData JSON as
                                // the error text, not a message.
                                callBack.error(transData.toJSONString());
                            }
                        } else if (resultJson.getIntValue("resultCode") == -3) {
                            // -3 is not treated as a failure; UposGetStatus gets the original
                            // order and CallBack and answers the caller instead.
                            UposGetStatus.execute(obj, callBack);
                        } else {
                            callBack.error(resultJson.getString("resultMsg"));
                        }
                    }
                });
            }
        } catch (Throwable e) {
            log.error("UPOS凭密支付失败", e);
            callBack.error("凭密支付失败,请联系管理员");
        }
    }

}
