/*
 * Handles terminal initialization requested from a Cordova page. The payload carries the server
 * address and the fields of InitOrFindParam, and the result goes back through the CallbackContext
 * as a JSON object or an error message. execute calls VelnelioService synchronously and answers
 * before it returns. executeOld enqueues the same request through Retrofit and answers later from
 * a callback. On success both persist the push configuration, terminal and merchant numbers and
 * appId through SPUtils, and PosLogin later overwrites several of the same keys.
 */
package com.velnelio.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnelio.exception.MagicException;
import com.velnelio.net.VelnelioService;
import com.velnelio.service.InitOrFindParam;
import com.velnelio.service.InitOrFindVo;
import com.velnelio.service.PosService;
import com.velnelio.util.Constant;
import com.valbeto.kdxf_sdk.KdxfSdkUtil;
import com.valbeto.util.MyCallback;
import com.valbeto.util.RetrofitManager;
import com.valbeto.util.SPUtils;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class PosInit {
    private final static Logger log = LoggerFactory.getLogger(PosInit.class);

    public static void execute(JSONObject data, CallbackContext callbackContext) {
        try {
            // newServerUrl is written under both keys before the request is made, so the new
            // address stays stored even when initialization then fails.
            String newServerUrl = data.getString("newServerUrl");
            SPUtils.saveParam(Constant.getContext(), "cus_pos_server_url", newServerUrl);
            SPUtils.saveParam(Constant.getContext(), "pos_server_url", newServerUrl);

            // The same payload is mapped onto InitOrFindParam. The posNum and merchantNum stored
            // on success are taken from this request, not from the reply.
            InitOrFindParam param = data.toJavaObject(InitOrFindParam.class);
            InitOrFindVo initOrFindVo = VelnelioService.getInstance().initOrFindParam(param);
            // A null reply is reported as a busy-service error, and nothing beyond the server
            // address is stored.
            if (initOrFindVo == null) {
                callbackContext.error("服务繁忙，请稍后再试");
                return;
            }
            // ret equal to 1 marks success; any other value forwards the server's msg to the page
            // as the error text.
            if (initOrFindVo.getRet() == 1) {
                SPUtils.saveParam(Constant.getContext(), "velnelio_rabbitmq_cfg", initOrFindVo.getRabbitmqCfg());
                SPUtils.saveParam(Constant.getContext(), "pushType", initOrFindVo.getPushType());
                SPUtils.saveParam(Constant.getContext(), "velnelio_pos_num", param.getPosNum());
                SPUtils.saveParam(Constant.getContext(), "velnelio_merchant_num", param.getMerchantNum());
                log.info(SPUtils.getParam(Constant.getContext(), "velnelio_merchant_num"));
                SPUtils.saveParam(Constant.getContext(), "velnelio_kdxf_appId", initOrFindVo.getAppId());
                // The SDK instance is obtained only when appId is neither null nor empty, but the
                // appId value is passed to saveParam above in every success case.
                if (!TextUtils.isEmpty(initOrFindVo.getAppId())) {
                    KdxfSdkUtil.getInstance(Constant.getContext(), initOrFindVo.getAppId());
                }
                // org.json drops a key when put is given a null value, so fields the server leaves
                // out are simply missing from the reply. serverUrl is read back from the
                // cus_pos_server_url preference written at the start.
                org.json.JSONObject j = new org.json.JSONObject();
                j.put("ret", initOrFindVo.getRet());
                j.put("workKey", initOrFindVo.getWorkKey());
                j.put("serverUrl", SPUtils.getParam(Constant.getContext(), "cus_pos_server_url"));
                j.put("appVersion", Constant.getAppVersion(Constant.getContext()));
                j.put("packageName", Constant.getPackageName(Constant.getContext()));
                j.put("style", initOrFindVo.getStyle());

                callbackContext.success(j);
            } else {
                callbackContext.error(initOrFindVo.getMsg());
            }
        } catch (MagicException e) {
            callbackContext.error(e.getMessage());
        } catch (Throwable t) {
            log.error("终端初始化失败", t);
            callbackContext.error("初始化失败，请联系管理员");
        }
    }

    /***
     *  旧的 pos 初始化接口
     */
    @Deprecated
    public static void executeOld(JSONObject data, CallbackContext callbackContext) {
        // This method follows the same flow as execute but asynchronously: it returns as soon as
        // the call is enqueued, and callbackContext is completed later by one of the overrides
        // below. This outer catch covers only failures while reading data or building and
        // enqueueing the request.
        try {
            String newServerUrl = data.getString("newServerUrl");
            InitOrFindParam param = data.toJavaObject(InitOrFindParam.class);
            SPUtils.saveParam(Constant.getContext(), "cus_pos_server_url", newServerUrl);
            SPUtils.saveParam(Constant.getContext(), "pos_server_url", newServerUrl);
            log.info("{}->{}", "pos_server_url", newServerUrl);
            log.info(SPUtils.getParam(Constant.getContext(), "pos_server_url"));
            RetrofitManager.getInstance(Constant.getContext()).createReq(PosService.class).initOrFindParam(param).enqueue(new MyCallback<InitOrFindVo>() {

                @Override
                public void onSuccessful(Call<InitOrFindVo> call, Response<InitOrFindVo> response) {
                    try {

                        log.info("终端初始化响应：{}", JSON.toJSONString(response.body()));
                        // A null body makes getRet throw, and the catch below turns that into the
                        // fixed failure message.
                        if (response.body().getRet() == 1) {

                            InitOrFindVo initOrFindVo = response.body();


                            SPUtils.saveParam(Constant.getContext(), "velnelio_rabbitmq_cfg", initOrFindVo.getRabbitmqCfg());
                            SPUtils.saveParam(Constant.getContext(), "pushType", initOrFindVo.getPushType());
                            // The terminal and merchant numbers come from the captured request
                            // param, not from the reply.
                            SPUtils.saveParam(Constant.getContext(), "velnelio_pos_num", param.getPosNum());
                            SPUtils.saveParam(Constant.getContext(), "velnelio_merchant_num", param.getMerchantNum());
                            log.info(SPUtils.getParam(Constant.getContext(), "velnelio_merchant_num"));
                            SPUtils.saveParam(Constant.getContext(), "velnelio_kdxf_appId", initOrFindVo.getAppId());
                            if (!TextUtils.isEmpty(initOrFindVo.getAppId())) {
                                KdxfSdkUtil.getInstance(Constant.getContext(), initOrFindVo.getAppId());
                            }
                            org.json.JSONObject j = new org.json.JSONObject();
                            j.put("ret", response.body().getRet());
                            j.put("workKey", initOrFindVo.getWorkKey());
                            j.put("serverUrl", SPUtils.getParam(Constant.getContext(), "cus_pos_server_url"));
                            j.put("appVersion", Constant.getAppVersion(Constant.getContext()));
                            j.put("packageName", Constant.getPackageName(Constant.getContext()));
                            j.put("style", initOrFindVo.getStyle());

                            callbackContext.success(j);
                        } else {
                            callbackContext.error(response.body().getMsg());
                        }
                    } catch (Throwable t) {
                        log.error("终端插件", t);
                        callbackContext.error("初始化失败，请联系管理员");
                    }
                }

                @Override
                protected void onFail(Call<InitOrFindVo> call, Throwable t, Response<InitOrFindVo> response) {
                    // The error text is the msg field of the response body.
                    callbackContext.error(response.body().getMsg());
                }

                @Override
                public void onFailure(Call<InitOrFindVo> call, Throwable t) {
                    // The throwable is logged and the same fixed failure message used by the outer
                    // catch is sent.
                    log.error("终端插件", t);
                    callbackContext.error("初始化失败，请联系管理员");
                }
            });

        } catch (Throwable t) {
            log.error("终端插件", t);
            callbackContext.error("初始化失败，请联系管理员");
        }
    }
}
