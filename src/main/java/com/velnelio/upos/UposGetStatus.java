/*
 * Queries the payment terminal's transaction-detail service for the order in obj's orderId. When
 * the reply confirms that same order, it pushes the terminal data to the backend according to
 * obj's type and reports success to the callback. execute runs each query on a new thread and
 * retries failed or mismatched replies by calling itself again. It counts attempts in obj's
 * errorTimes field, so the same obj is shared and updated by every retry. executeNew makes one
 * query with no retry, and first copies the amount and fixed payment fields into obj. Both methods
 * build the same request and apply the same reply checks.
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

public class UposGetStatus {

    private static final Logger log = LoggerFactory.getLogger(UposGetStatus.class);

    /**
     * Starts the query on a background thread and returns without waiting for it. The retry count
     * lives in obj under errorTimes and is never reset here. An obj that already carries
     * errorTimes 5 therefore gets no retry: the next failure makes it 6 and ends with an error.
     */
    public static void execute(JSONObject obj, CallBack callBack) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // type chooses the backend push on success: 1 consume, 2 top-up, 3 repeal.
                        // Any other value pushes nothing but still reports success.
                        int type = obj.getIntValue("type");
                        String tradeId = obj.getString("orderId");
                        // The request is built as an org.json object while the reply is parsed
                        // with fastjson. extOrderNo carries the order id to look up, and the
                        // receipt and detail-page flags are sent as the string "false".
                        org.json.JSONObject object = new org.json.JSONObject();
                        object.put("appId", "YOUR_UPOS_APP_ID");
                        object.put("traceNo", "000000");
                        object.put("extOrderNo", tradeId);
                        object.put("isNeedPrintReceipt", "false");
                        object.put("isShowDetailPage", "false");
                        log.info("[{}]{}->{}", type, "\u4ea4\u6613\u660e\u7ec6", object.toString());
                        AppHelper.callTrans(Constant.getContext(), "\u516c\u5171\u8d44\u6e90", "\u4ea4\u6613\u660e\u7ec6", object, new IOnTransEndListener() {
                            @Override
                            public void onEnd(String reply) {
                                try {
                                    log.info("[{}]{}<-{}", type, "\u4ea4\u6613\u660e\u7ec6", reply);
                                    JSONObject result = JSON.parseObject(reply);
                                    // resultCode 0 means the call itself went through. The
                                    // transaction outcome is then read from transData.resCode,
                                    // where only "00" leads on to the order-id check.
                                    if (result.getIntValue("resultCode") == 0) {
                                        JSONObject jsonObject = result.getJSONObject("transData");
                                        if ("00".equals(jsonObject.getString("resCode"))) {
                                            log.info("\u4ea4\u6613\u6d41\u6c34\u53f7\uff1a{}<->{}", tradeId, jsonObject.getString("extOrderNo"));
                                            // A "00" reply for a different extOrderNo is handled
                                            // like a failure and retried, so on this path a result
                                            // for another order is never pushed to the backend.
                                            if (!tradeId.equals(jsonObject.getString("extOrderNo"))) {
                                                // Worked count: with no errorTimes, the first
                                                // failure stores 1 and retries. Failures at counts 1
                                                // through 5 each retry after a one-second pause. The
                                                // failure that makes the count 6 calls error
                                                // instead, so at most six queries run in all.
                                                Integer errorTimes = obj.getInteger("errorTimes");
                                                if (errorTimes == null) {
                                                    errorTimes = 1;
                                                } else {
                                                    errorTimes ++;
                                                }
                                                obj.put("errorTimes", errorTimes);
                                                if (errorTimes > 5) {
                                                    callBack.error("\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u652f\u4ed8");
                                                } else {
                                                    try {
                                                        // The pause comes before the recursive call. An
                                                        // interrupt only prints its stack trace, and the
                                                        // retry still goes ahead.
                                                        Thread.sleep(1000L);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // The recursive call starts a fresh thread with the
                                                    // same obj and callBack, so the updated errorTimes
                                                    // carries over to it.
                                                    execute(obj, callBack);
                                                }
                                            } else {
                                                // Repeal pushes by tradeId only, while consume and
                                                // top-up push the whole obj. All three receive
                                                // transData as a JSON string.
                                                if (type == 1) {
                                                    PosBackendService.getInstance().pushConsumeForUpos(obj, jsonObject.toJSONString());
                                                } else if (type == 2) {
                                                    PosBackendService.getInstance().pushTopupForUpos(obj, jsonObject.toJSONString());
                                                } else if (type == 3) {
                                                    PosBackendService.getInstance().pushRepealForUpos(tradeId, jsonObject.toJSONString());
                                                }
                                                callBack.success(jsonObject.toString());
                                            }
                                        } else {
                                            // A non-"00" resCode follows the same retry counting.
                                            // Once over the limit, the whole transData becomes the
                                            // error text.
                                            Integer errorTimes = obj.getInteger("errorTimes");
                                            if (errorTimes == null) {
                                                errorTimes = 1;
                                            } else {
                                                errorTimes ++;
                                            }
                                            obj.put("errorTimes", errorTimes);
                                            if (errorTimes > 5) {
                                                callBack.error(jsonObject.toString());
                                            } else {
                                                try {
                                                    Thread.sleep(1000L);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                execute(obj, callBack);
                                            }
                                        }
                                    } else {
                                        // A call-level failure (resultCode not 0) also retries.
                                        // Once over the limit, the error carries the reply's
                                        // resultMsg.
                                        Integer errorTimes = obj.getInteger("errorTimes");
                                        if (errorTimes == null) {
                                            errorTimes = 1;
                                        } else {
                                            errorTimes ++;
                                        }
                                        obj.put("errorTimes", errorTimes);
                                        if (errorTimes > 5) {
                                            callBack.error(result.getString("resultMsg"));
                                        } else {
                                            try {
                                                Thread.sleep(1000L);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            execute(obj, callBack);
                                        }
                                    }
                                } catch (Throwable e) {
                                    // A reply that cannot be handled ends the query with an error.
                                    log.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25", e);
                                    callBack.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25");
                                }
                            }
                        });
                    } catch (Throwable e) {
                        // Exceptions while building or sending the request are retried too, but
                        // here the pause grows with the count: 1 s after the first failure, 2 s
                        // after the second, and up to 5 s before the last retry.
                        log.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25", e);
                        Integer errorTimes = obj.getInteger("errorTimes");
                        if (errorTimes == null) {
                            errorTimes = 1;
                        } else {
                            errorTimes ++;
                        }
                        obj.put("errorTimes", errorTimes);
                        if (errorTimes > 5) {
                            callBack.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25");
                        } else {
                            try {
                                Thread.sleep(errorTimes * 1000l);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                            execute(obj, callBack);
                        }
                    }
                }
            }).start();
            // This error call runs as soon as the thread is started, without waiting for the
            // query. The query's own outcome reaches callBack later, through a further success or
            // error call.
            callBack.error("\u7b49\u5f85\u91cd\u65b0\u67e5\u8be2\u4ea4\u6613\u7ed3\u679c");
        } catch (Throwable e) {
            // Only a failure to create or start the thread lands here. It is reported once and not
            // retried.
            log.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25", e);
            callBack.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25");
        }
    }

    /**
     * Single query with the same request and reply checks as execute, but with no retry and no
     * errorTimes bookkeeping. Every failure, including a mismatched extOrderNo, goes straight to
     * callBack.error.
     */
    public static void executeNew(JSONObject obj, CallBack callBack) {
        try {
            int type = obj.getIntValue("type");
            String tradeId = obj.getString("orderId");
            org.json.JSONObject object = new org.json.JSONObject();
            object.put("appId", "YOUR_UPOS_APP_ID");
            object.put("traceNo", "000000");
            object.put("extOrderNo", tradeId);
            object.put("isNeedPrintReceipt", "false");
            object.put("isShowDetailPage", "false");
            log.info("[{}]{}->{}", type, "\u4ea4\u6613\u660e\u7ec6", object.toString());
            AppHelper.callTrans(Constant.getContext(), "\u516c\u5171\u8d44\u6e90", "\u4ea4\u6613\u660e\u7ec6", object, new IOnTransEndListener() {
                @Override
                public void onEnd(String reply) {
                    try {
                        log.info("[{}]{}<-{}", type, "\u4ea4\u6613\u660e\u7ec6", reply);
                        JSONObject result = JSON.parseObject(reply);
                        if (result.getIntValue("resultCode") == 0) {
                            JSONObject jsonObject = result.getJSONObject("transData");
                            if ("00".equals(jsonObject.getString("resCode"))) {
                                log.info("\u4ea4\u6613\u6d41\u6c34\u53f7\uff1a{}<->{}", tradeId, jsonObject.getString("extOrderNo"));
                                if (!tradeId.equals(jsonObject.getString("extOrderNo"))) {
                                    callBack.error("\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u652f\u4ed8");
                                } else {
                                    // The terminal's "amt" (fen) becomes payAmount (yuan) on obj
                                    // before the push. Card type, pay type code and member account type are
                                    // fixed values on this path.
                                    obj.put("payAmount", IntegerUtil.fenToYuan(jsonObject.getLongValue("amt")));
                                    obj.put("cardType", 0);
                                    obj.put("payTypeCode", -1);
                                    obj.put("memberAccountType", 0L);
                                    if (type == 1) {
                                        PosBackendService.getInstance().pushConsumeForUpos(obj, jsonObject.toJSONString());
                                    } else if (type == 2) {
                                        PosBackendService.getInstance().pushTopupForUpos(obj, jsonObject.toJSONString());
                                    } else if (type == 3) {
                                        PosBackendService.getInstance().pushRepealForUpos(tradeId, jsonObject.toJSONString());
                                    }
                                    callBack.success(jsonObject.toString());
                                }
                            } else {
                                // Here a non-"00" resCode returns transData as the error text, and
                                // a call-level failure returns resultMsg, both without retry.
                                callBack.error(jsonObject.toString());
                            }
                        } else {
                            callBack.error(result.getString("resultMsg"));
                        }
                    } catch (Throwable e) {
                        // Covers a reply that is not JSON or that lacks transData, and any
                        // exception thrown by the backend push.
                        log.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25", e);
                        callBack.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25");
                    }
                }
            });
        } catch (Throwable e) {
            // Reached when the request cannot be built or callTrans throws before any reply.
            log.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25", e);
            callBack.error("\u91cd\u65b0\u83b7\u53d6\u652f\u4ed8\u7ed3\u679c\u5931\u8d25");
        }
    }

}
