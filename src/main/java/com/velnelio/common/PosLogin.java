/*
 * Signs a terminal in to the server for a Cordova page and returns the session data the page
 * needs. The payload is mapped to LoginAposParam, completed with the app version and the serial
 * number stored under velnelio_pos_sn, and then sent. On success the token, push configuration,
 * terminal and merchant numbers and several settings are persisted through SPUtils, and a flat
 * JSON object of flags and values goes back to the page. execute does this synchronously through
 * VelnelioService. executeOld enqueues a Retrofit call, answers from its callbacks, stores fewer
 * keys and returns fewer fields.
 */
package com.velnelio.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnelio.exception.MagicException;
import com.velnelio.net.VelnelioService;
import com.velnelio.service.LoginAposParam;
import com.velnelio.service.LoginAposVo;
import com.velnelio.service.PosService;
import com.velnelio.util.Constant;
import com.valbeto.util.MyCallback;
import com.valbeto.util.RetrofitManager;
import com.valbeto.util.SPUtils;
import com.valbeto.util.WrapperRspEntity;

import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class PosLogin {
    private final static Logger log = LoggerFactory.getLogger(PosLogin.class);

    public static void execute(JSONObject data, CallbackContext callbackContext) {

        try {
            // Fields of data that match LoginAposParam are copied first. appVersion and serialNum
            // are then overwritten from the device and from stored state, so any values the page
            // sends for them are replaced.
            LoginAposParam loginAposParam = data.toJavaObject(LoginAposParam.class);
            loginAposParam.setAppVersion(Constant.getAppVersion(Constant.getContext()));
            loginAposParam.setSerialNum(SPUtils.getParam(Constant.getContext(), "velnelio_pos_sn"));
            WrapperRspEntity<LoginAposVo> res = VelnelioService.getInstance().posLogin(loginAposParam);
            // A null result yields the busy-service error, and no stored state changes.
            if (res == null) {
                callbackContext.error("服务繁忙，请稍后再试");
                return;
            }
            // Success needs both ret equal to 1 and non-null data. A reply with ret 1 but no data
            // is reported as an error carrying res.getMsg().
            if (res.getRet() == 1 && res.getData() != null) {
                LoginAposVo loginAposVo = res.getData();


                SPUtils.saveParam(Constant.getContext(), "velnelio_rabbitmq_cfg", loginAposVo.getRabbitmqCfg());
                SPUtils.saveParam(Constant.getContext(), "velnelio_pos_num", loginAposVo.getPosNum());
                SPUtils.saveParam(Constant.getContext(), "velnelio_merchant_num", loginAposVo.getMerchantNum());
                // PosLogout reads the token stored here, sends it to the server, and clears it
                // after a successful logout.
                SPUtils.saveParam(Constant.getContext(), "velnelio_pos_token", loginAposVo.getToken());
                // mifareCardKey is only persisted and is not included in the reply to the page.
                SPUtils.saveParam(Constant.getContext(), "velnelio_mifareCardKey", loginAposVo.getMifareCardKey());
                SPUtils.saveParam(Constant.getContext(), "isCloudPrint", loginAposVo.getIsCloudPrint());
                // Objects.toString with a null default keeps a missing batch number as null rather
                // than the text "null"; for example, 42 is stored as "42". SetPosNeedNotice can
                // later overwrite this key.
                SPUtils.saveParam(Constant.getContext(), "pos_batchNum", Objects.toString(loginAposVo.getSettlementPosBatchNum(), null));
                SPUtils.saveParam(Constant.getContext(), "pos_custId", loginAposVo.getCustId());
                // A missing maxVoice counts as enabled: null or true stores "1", and only an
                // explicit false stores "0".
                if (loginAposVo.getMaxVoice() == null || loginAposVo.getMaxVoice()) {
                    SPUtils.saveParam(Constant.getContext(), "pos_max_voice", "1");
                } else {
                    SPUtils.saveParam(Constant.getContext(), "pos_max_voice", "0");
                }
                // The default of 1 is set on the object itself, so the stored value "1" and the
                // settlementStyle field in the reply both carry it.
                if (loginAposVo.getSettlementStyle() == null) {
                    loginAposVo.setSettlementStyle(1);
                }
                SPUtils.saveParam(Constant.getContext(), "pos_settlement_style", String.valueOf(loginAposVo.getSettlementStyle()));


                // org.json drops any key whose value is null, so absent settings do not appear in
                // the reply. maxVoice is sent as its raw value, not as the "1" or "0" stored
                // above, so a null maxVoice is missing here even though it was stored as enabled.
                org.json.JSONObject j = new org.json.JSONObject();
                j.put("ret", res.getRet());
                j.put("token", loginAposVo.getToken());
                j.put("canCancel", loginAposVo.getCanCancel());
                j.put("batchNum", loginAposVo.getBatchNum());
                j.put("hasGun", loginAposVo.getHasGun());
                j.put("isSettlement", loginAposVo.getIsSettlement());
                j.put("hasSaleCard", loginAposVo.getHasSaleCard());
                j.put("pickupStatus", loginAposVo.getPickupStatus());
                j.put("canModifyPrice", loginAposVo.getCanModifyPrice());
                j.put("hasGroup", loginAposVo.getHasGroup());
                j.put("hasCoupon", loginAposVo.getHasCoupon());
                j.put("maxVoice",loginAposVo.getMaxVoice());
                j.put("settlementPosBatchNum", loginAposVo.getSettlementPosBatchNum());
                j.put("posNum", loginAposVo.getPosNum());
                j.put("merchantNum", loginAposVo.getMerchantNum());
                j.put("merchantName", loginAposVo.getMerchantName());
                j.put("startSettlementTime", loginAposVo.getStartSettlementTime());
                // fastjson serializes oilList into a string, so the page receives JSON text to
                // parse, not a nested array.
                j.put("oilList", JSON.toJSONString(loginAposVo.getOilList()));
                j.put("admin", loginAposVo.getAdmin());
                j.put("searchTrades", loginAposVo.getSearchTrades());
                j.put("isCompanyCarMerchant", loginAposVo.getIsCompanyCarMerchant());
                j.put("isCarNumberMerchant", loginAposVo.getIsCarNumberMerchant());
                j.put("showRechargeDetails", loginAposVo.getShowRechargeDetails());
                j.put("showOilPriceChange", loginAposVo.getShowOilPriceChange());
                j.put("showCashier", loginAposVo.getShowCashier());
                j.put("isScanPay", loginAposVo.getIsScanPay());
                j.put("oilThenGun", loginAposVo.getOilThenGun());
                j.put("mutiTradeConsume", loginAposVo.getMutiTradeConsume());
                j.put("consumeType", loginAposVo.getConsumeType());
                j.put("isCloudPrint", loginAposVo.getIsCloudPrint());
                j.put("stationAccessType", loginAposVo.getStationAccessType());
                j.put("name", loginAposVo.getName());
                j.put("custId", loginAposVo.getCustId());
                j.put("roleName", loginAposVo.getRoleName());
                j.put("role", loginAposVo.getRole());
                j.put("settlementStyle", loginAposVo.getSettlementStyle());


                callbackContext.success(j);
            } else {
                callbackContext.error(res.getMsg());
            }
        } catch (MagicException e) {
            // A MagicException's message is passed through unchanged; any other throwable is
            // logged and replaced by a fixed login-failure message.
            callbackContext.error(e.getMessage());
        } catch (Throwable t) {
            log.error("终端登录失败", t);
            callbackContext.error("未知登录异常，请联系管理员");
        }
    }

    /***
     *  旧的 pos 登录接口
     */
    @Deprecated
    public static void executeOld(JSONObject data, CallbackContext callbackContext) {
        // The method returns once the call is enqueued, and the outcome reaches callbackContext
        // from the overrides below. This outer catch covers only errors while mapping data or
        // enqueueing the call.
        try {
            LoginAposParam loginAposParam = data.toJavaObject(LoginAposParam.class);
            loginAposParam.setAppVersion(Constant.getAppVersion(Constant.getContext()));
            loginAposParam.setSerialNum(SPUtils.getParam(Constant.getContext(), "velnelio_pos_sn"));
            RetrofitManager.getInstance(Constant.getContext()).createReq(PosService.class).posLogin(loginAposParam).enqueue(new MyCallback<WrapperRspEntity<LoginAposVo>>() {

                @Override
                public void onSuccessful(Call<WrapperRspEntity<LoginAposVo>> call, Response<WrapperRspEntity<LoginAposVo>> response) {
                    try {

                        log.info("终端签到响应：{}", JSON.toJSONString(response.body()));
                        // Only ret is checked here. If data is null, the first getter below
                        // throws, and the catch reports the fixed failure message.
                        if (response.body().getRet() == 1) {

                            LoginAposVo loginAposVo = response.body().getData();


                            // Only the token, push configuration, terminal and merchant numbers
                            // and isCloudPrint are persisted on this path.
                            SPUtils.saveParam(Constant.getContext(), "velnelio_rabbitmq_cfg", loginAposVo.getRabbitmqCfg());
                            SPUtils.saveParam(Constant.getContext(), "velnelio_pos_num", loginAposVo.getPosNum());
                            SPUtils.saveParam(Constant.getContext(), "velnelio_merchant_num", loginAposVo.getMerchantNum());
                            SPUtils.saveParam(Constant.getContext(), "velnelio_pos_token", loginAposVo.getToken());
                            SPUtils.saveParam(Constant.getContext(), "isCloudPrint", loginAposVo.getIsCloudPrint());

                            org.json.JSONObject j = new org.json.JSONObject();
                            j.put("ret", response.body().getRet());
                            j.put("token", loginAposVo.getToken());
                            j.put("batchNum", loginAposVo.getBatchNum());
                            j.put("isSettlement", loginAposVo.getIsSettlement());
                            j.put("settlementPosBatchNum", loginAposVo.getSettlementPosBatchNum());
                            j.put("posNum", loginAposVo.getPosNum());
                            j.put("merchantNum", loginAposVo.getMerchantNum());
                            j.put("merchantName", loginAposVo.getMerchantName());
                            j.put("startSettlementTime", loginAposVo.getStartSettlementTime());
                            j.put("oilList", JSON.toJSONString(loginAposVo.getOilList()));
                            j.put("admin", loginAposVo.getAdmin());
                            j.put("searchTrades", loginAposVo.getSearchTrades());
                            j.put("isCompanyCarMerchant", loginAposVo.getIsCompanyCarMerchant());
                            j.put("isCarNumberMerchant", loginAposVo.getIsCarNumberMerchant());
                            j.put("showRechargeDetails", loginAposVo.getShowRechargeDetails());
                            j.put("showOilPriceChange", loginAposVo.getShowOilPriceChange());
                            j.put("showCashier", loginAposVo.getShowCashier());
                            j.put("isScanPay", loginAposVo.getIsScanPay());
                            j.put("oilThenGun", loginAposVo.getOilThenGun());
                            j.put("mutiTradeConsume", loginAposVo.getMutiTradeConsume());
                            // On this path mifareCardKey goes to the page in the reply instead of
                            // into storage.
                            j.put("mifareCardKey", loginAposVo.getMifareCardKey());
                            j.put("consumeType", loginAposVo.getConsumeType());
                            j.put("isCloudPrint", loginAposVo.getIsCloudPrint());
                            j.put("stationAccessType", loginAposVo.getStationAccessType());

                            callbackContext.success(j);


                        } else {
                            callbackContext.error(response.body().getMsg());
                        }
                    } catch (Throwable t) {
                        log.error("终端插件", t);
                        callbackContext.error("未知登录异常，请联系管理员");
                    }
                }

                @Override
                protected void onFail(Call<WrapperRspEntity<LoginAposVo>> call, Throwable t ,Response<WrapperRspEntity<LoginAposVo>> response) {
                    // The error text is the msg field of the response body.
                    callbackContext.error(response.body().getMsg());
                }

                @Override
                public void onFailure(Call<WrapperRspEntity<LoginAposVo>> call, Throwable t) {
                    // The throwable is logged and the fixed login-failure message is sent.
                    log.error("终端插件", t);
                    callbackContext.error("未知登录异常，请联系管理员");
                }
            });

        } catch (Throwable t) {
            log.error("终端插件", t);
            callbackContext.error("未知登录异常，请联系管理员");
        }
    }

}
