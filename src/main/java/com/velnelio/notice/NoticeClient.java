/*
 * Bridges Cordova requests to printing and UPOS payments, reporting each result through the
 * request's CallbackContext. printTicket chooses a printer backend by Constant.PRINT_TYPE, while
 * addPrintQueue only appends the job to UposPrint.messagelist. consumeByUpos refuses to start
 * while UposPrint.isPrinting is set and validates the type field. It then sets a shared
 * in-progress flag and dispatches by payType to one of four UPOS handlers. Every handler callback
 * clears that flag, and the error callbacks replace error JSON with its resDesc text.
 */
package com.velnelio.notice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnelio.upos.UposBankCard;
import com.velnelio.upos.UposBankCardPws;
import com.velnelio.upos.UposGetStatus;
import com.velnelio.upos.UposPrint;
import com.velnelio.upos.UposScan;
import com.velnelio.util.Constant;
import com.velnelio.util.LandiUtil;
import com.velnelio.util.SunmiUtil;
import com.valbeto.util.CallBack;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoticeClient {
    private static final Logger log = LoggerFactory.getLogger(NoticeClient.class);
    private static NoticeClient instance = null;

    /**
     * Set to true just before a payment is dispatched and cleared in every success and error
     * callback; the print methods include it in their log lines.
     */
    private static Boolean ifconsumeByUpos = false;//是否正在消费

    private NoticeClient() {
    }

    /**
     * Creates the single instance on first use; the class keeps its state in static fields.
     */
    public static NoticeClient getInstance() {
        if (instance == null) {
            instance = new NoticeClient();
        }
        return instance;
    }

    public void addPrintQueue(JSONObject params) {
        log.info("[{}-{}]-[printGt]打印小票开始：{}", ifconsumeByUpos, UposPrint.isPrinting, params == null ? "null" : params.toJSONString());
        // A null job is dropped silently here, with no callback, unlike printTicket, which reports
        // an error.
        if (params == null) {
            return;
        }
        
        // Only queues the job; nothing in this method starts printing.
        UposPrint.messagelist.add(params);
    }

    public void printTicket(final JSONObject params, final CallbackContext callbackContext) {
        log.info("[{}-{}]-[printGt]打印小票开始：{}", ifconsumeByUpos, UposPrint.isPrinting, params == null ? "null" : params.toJSONString());
        if (params == null) {
            callbackContext.error("打印参数错误");
            return;
        }

        // 2 goes to LandiUtil, 3 goes to SunmiUtil, and 4 is refused; any other value, including 0
        // or 1, uses UposPrint.
        if (Constant.PRINT_TYPE == 2) {
            LandiUtil.getInstance().startProgressPrint(params, callbackContext);
        } else if (Constant.PRINT_TYPE == 3) {
            SunmiUtil.startPrint(params, callbackContext);
        } else if (Constant.PRINT_TYPE == 4) {
            callbackContext.error("不支持打印");
        } else {
            UposPrint.startPrint(params, callbackContext);
        }
    }

    public void consumeByUpos(final JSONObject params, final CallbackContext callbackContext) {
        // params must be non-null, because this call runs before any check; a missing payType
        // yields null, which matches none of the names below and so falls to the scan branch.
        String payType = params.getString("payType");

        // Checked before validation, so a payment requested while a print job is running is
        // rejected even if its parameters are bad.
        if (UposPrint.isPrinting) {
            callbackContext.error("正在打印小票~，请稍后进行支付");
            return;
        }

        // A key present with a null value passes this check but fails the value check below.
        if (params.containsKey("type") == false) {
            callbackContext.error("支付参数错误,请联系管理员[type]");
            return;
        }

        String type = params.getString("type");
        // getString converts non-string values, so a numeric 2 in the JSON becomes "2" and is
        // accepted.
        if (!"1".equals(type) && !"2".equals(type) && !"3".equals(type)) {
            callbackContext.error("支付参数错误,请联系管理员[type]");
            return;
        }

        // Set only after every early return, so a rejected request never leaves the flag set.
        ifconsumeByUpos = true;

        // Comparison ignores case, for example "BANKCARD" selects the bankCard branch.
        if ("consumeGetStatus".equalsIgnoreCase(payType)) {
            UposGetStatus.executeNew(params, new CallBack() {
                @Override
                public void success(String param) {
                    NoticeClient.ifconsumeByUpos = false;
                    callbackContext.success(param);
                }
                @Override
                public void error(String param) {
                    NoticeClient.ifconsumeByUpos = false;
                    try {
                        // If param is not JSON, or parses to null, the parse or the getString call
                        // throws and the raw text is sent instead; JSON without resDesc sends a
                        // null message.
                        JSONObject object = JSON.parseObject(param);
                        callbackContext.error(object.getString("resDesc"));
                    } catch (Throwable e) {
                        callbackContext.error(param);
                    }
                }
            });
        } else if ("bankCard".equalsIgnoreCase(payType)){
            UposBankCard.execute(params, new CallBack() {
                @Override
                public void success(String param) {
                    NoticeClient.ifconsumeByUpos = false;
                    callbackContext.success(param);
                }
                @Override
                public void error(String param) {
                    NoticeClient.ifconsumeByUpos = false;
                    try {
                        JSONObject object = JSON.parseObject(param);
                        callbackContext.error(object.getString("resDesc"));
                    } catch (Throwable e) {
                        callbackContext.error(param);
                    }
                }
            });
        } else if ("bankCardPsw".equalsIgnoreCase(payType)){
            UposBankCardPws.execute(params, new CallBack() {
                @Override
                public void success(String param) {
                    NoticeClient.ifconsumeByUpos = false;
                    callbackContext.success(param);
                }
                @Override
                public void error(String param) {
                    NoticeClient.ifconsumeByUpos = false;
                    try {
                        JSONObject object = JSON.parseObject(param);
                        callbackContext.error(object.getString("resDesc"));
                    } catch (Throwable e) {
                        callbackContext.error(param);
                    }
                }
            });
        } else {
            //upos 扫码支付
            UposScan.execute(params, new CallBack() {
                @Override
                public void success(String param) {
                    NoticeClient.ifconsumeByUpos = false;
                    callbackContext.success(param);
                }
                @Override
                public void error(String param) {
                    NoticeClient.ifconsumeByUpos = false;
                    try {
                        JSONObject object = JSON.parseObject(param);
                        callbackContext.error(object.getString("resDesc"));
                    } catch (Throwable e) {
                        callbackContext.error(param);
                    }
                }
            });
        }
    }
}
