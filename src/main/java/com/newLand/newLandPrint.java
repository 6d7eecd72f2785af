/*
 * Bridges calls from the Cordova JavaScript layer to the terminal's payment, printing, speech and
 * card-reading helpers. execute turns the first argument into a fastjson object, then hands the
 * action name and that object to a background runnable that picks the matching helper by exact
 * string comparison. Every branch replies through the same CallbackContext, so results and most
 * errors reach JavaScript after execute has already returned. execute returns false only when the
 * argument cannot be converted or scheduling throws.
 */
package com.newLand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnelio.common.GetCurrentTrades;
import com.velnelio.common.PosInit;
import com.velnelio.common.PosLogin;
import com.velnelio.common.PosLogout;
import com.velnelio.common.PosVersion;
import com.velnelio.common.SetPosNeedNotice;
import com.velnelio.landi.LandiDeviceNo;
import com.velnelio.landi.LandiReadCard;
import com.velnelio.landi.SunmiReadCard;
import com.velnelio.notice.NoticeClient;
import com.velnelio.pos.ForegroundService;
import com.velnelio.upos.UposGetStatus;
import com.velnelio.upos.UposRepeal;
import com.velnelio.util.Constant;
import com.velnelio.util.SpeakUtil;
import com.valbeto.util.CallBack;
import com.valbeto.util.SPUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class newLandPrint extends CordovaPlugin {
    private static final Logger log = LoggerFactory.getLogger(newLandPrint.class);

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        log.info("终端插件java initialize执行....!");
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            log.info("action={}, 参数={}", action, args);
            final JSONObject obj;
            try {
                // A missing or empty argument array yields an empty object, so handlers see no
                // keys; otherwise only element 0 is used, and it must be a JSON object, which is
                // re-parsed from its org.json text into fastjson. For example, [{"type":3}]
                // becomes {type:3}, and [] becomes {}.
                obj = args == null || args.length() <= 0 ? new JSONObject() : JSON.parseObject(args.getJSONObject(0).toString());
            } catch (Throwable e) {
                log.error("数据格式转换错误", e);
                callbackContext.error("数据格式转换错误");
                // The error has already been sent to JavaScript, and the false return tells
                // Cordova that this call was not handled.
                return false;
            }
            // Holds the plugin's CordovaInterface so the nested runnables can reach the activity
            // and pass it to the card reader.
            final CordovaInterface cordovaFinal = cordova;
            // Handlers run on Cordova's thread pool rather than the calling thread, so slow device
            // or network work does not block the bridge.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if ("initOrFindParam".equals(action)) {
                        PosInit.execute(obj, callbackContext);
                    } else if ("posLogin".equals(action)) {//终端注册
                        PosLogin.execute(obj, callbackContext);
                    } else if ("posLogout".equals(action)) {//注销
                        PosLogout.execute(callbackContext);
                    } else if ("setPosNeedNotice".equals(action)) {//设置终端是否需要通知
                        SetPosNeedNotice.execute(obj, callbackContext);
                    } else if ("getCurrentTrades".equals(action)) {//获取流水
                        GetCurrentTrades.execute(obj, callbackContext);
                    } else if ("doPrint".equals(action)) {//打印票据
                        NoticeClient.getInstance().printTicket(obj, callbackContext);
                    } else if ("speak".equals(action)) {//语音播报
                        // The object is tagged with type 202 before it is queued, and success is
                        // sent as soon as it is queued, before any audio plays.
                        obj.put("type", 202);
                        SpeakUtil.addSpeakQueue(obj);
                        callbackContext.success("成功");
                    } else if ("startManage".equals(action)) {
                        // On the UI thread: the settings screen or its toast needs a looper.
                        cordovaFinal.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ForegroundService.startSysSetting(Constant.getContext());
                                callbackContext.success("成功");
                            }
                        });
                    } else if ("getPhoneNum".equals(action)) {
                        // Only a type of 3 reaches the device-number reader.
                        if (obj.containsKey("type") && (3 == obj.getIntValue("type"))) {
                            LandiDeviceNo.execute(callbackContext);
                        }
                    } else if ("getNum".equals(action)) {
                        if (obj.containsKey("type") && (3 == obj.getIntValue("type"))) {
                            LandiReadCard.execute(callbackContext);
                        }
                    } else if ("stopNum".equals(action)) {
                        // 无需处理
                    } else if ("unionpayReadCard".equals(action)) {//刷卡
                        SunmiReadCard.execute(cordovaFinal, callbackContext);
                    } else if ("startPrintService".equals(action)) {//开启远程打印服务
                        // The remote print switch is saved as the string "1" or "0" under one
                        // preference key; the start and stop actions differ only in that value.
                        SPUtils.saveParam(Constant.getContext(), "velnelio_remote_print", "1");
                        callbackContext.success();
                    } else if ("stopPrintService".equals(action)) {//停止远程打印服务
                        SPUtils.saveParam(Constant.getContext(), "velnelio_remote_print", "0");
                        callbackContext.success();
                    } else if ("consumeByUpos".equals(action)) {//支付消费
                        NoticeClient.getInstance().consumeByUpos(obj, callbackContext);
                    } else if ("cancelByUpos".equals(action)) {//撤销消费
                        UposRepeal.execute(obj, callbackContext);
                    } else if ("consumeGetStatus".equals(action)) {//消费查询
                        // Checks run in order: type present, type equal to "1", "2" or "3", then
                        // orderId present. Because type is read with getString, a numeric 2 passes
                        // as "2". Each failure sends an error, and return only ends this runnable.
                        if (!obj.containsKey("type")) {
                            callbackContext.error("参数错误,请联系管理员[type]");
                            return;
                        }
                        String type = obj.getString("type");
                        if (!"1".equals(type) && !"2".equals(type) && !"3".equals(type)) {
                            callbackContext.error("参数错误,请联系管理员[type]");
                            return;
                        }
                        if (!obj.containsKey("orderId")) {
                            callbackContext.error("参数错误,请联系管理员[orderId]");
                            return;
                        }
                        // executeNew reports through a CallBack, which is adapted here onto the
                        // Cordova callback.
                        UposGetStatus.executeNew(obj, new CallBack() {
                            @Override
                            public void success(String msg) {
                                callbackContext.success(msg);
                            }

                            @Override
                            public void error(String msg) {
                                try {
                                    // An error message that parses as JSON is reduced to its
                                    // resDesc text, so {"resDesc":"timeout"} is sent as "timeout".
                                    // Text that does not parse throws and is forwarded unchanged.
                                    JSONObject errObj = JSON.parseObject(msg);
                                    callbackContext.error(errObj.getString("resDesc"));
                                } catch (Throwable e) {
                                    callbackContext.error(msg);
                                }
                            }
                        });
                    } else if ("getAVersion".equals(action)) {//获取版本号
                        log.error("getVersion", "123");
                        PosVersion.execute(callbackContext);
                    } else {
                        // Unknown actions are rejected here, on the worker thread, after execute
                        // has already returned true.
                        callbackContext.error("不支持的操作");
                        return;
                    }
                }
            });
            // True only means the action was queued; its outcome arrives later through
            // callbackContext.
            return true;
        } catch (Throwable e) {
            log.error("终端插件服务异常", e);
            callbackContext.error(e.getMessage());
            return false;
        }
    }
}
