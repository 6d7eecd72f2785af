/*
 * Reads a card on a Sunmi terminal for a Cordova caller. It loads the merchant number, POS number
 * and card-key setting from SPUtils, checks that SunmiCardUtil and its ReadCardOptV2 exist, and
 * derives the card key through M1CardService. It then shows the swipe-card hint dialog and starts
 * the read. The listener maps a ret of 0 to success with the card data, and any other ret to an
 * error with the reader's message.
 */
package com.velnelio.landi;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.velnelio.util.Constant;
import com.velnelio.util.DialogUtils;
import com.velnelio.util.SunmiCardUtil;
import com.valbeto.upos.CardInfoVo;
import com.valbeto.upos.M1CardService;
import com.valbeto.upos.OnReadCardListener;
import com.valbeto.util.SPUtils;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 【商米】刷卡设备
 */
public class SunmiReadCard {


    private static final Logger log = LoggerFactory.getLogger(SunmiReadCard.class);

    private static final String TAG = "SunmiReadCard";


    public static void execute(CordovaInterface cordova, final CallbackContext callbackContext) {
        try {
            String merchantNum = SPUtils.getParam(Constant.getContext(), "velnelio_merchant_num");
            String posNum = SPUtils.getParam(Constant.getContext(), "velnelio_pos_num");
            String mifareCardKeyConfig = SPUtils.getParam(Constant.getContext(), "velnelio_mifareCardKey");
            // Only whether the key setting is present is logged; its value is masked.
            log.info("mifareCardKey-777888888->{}", mifareCardKeyConfig == null ? "null" : "***");

            SunmiCardUtil mifareCard = SunmiCardUtil.getInstance();
            if (mifareCard == null) {
                callbackContext.error("设备不支持读卡");
                return;
            }
            //调用sdk接口，验证当前设备是否支持读卡
            ReadCardOptV2 mReadCardOptV2 = mifareCard.getReadCardOptV2();
            if (mReadCardOptV2 == null) {
                callbackContext.error("设备不支持读卡");
                return;
            }
            //获取密钥
            String mifareCardKey = M1CardService.getMifareCardKey(merchantNum, posNum, mifareCardKeyConfig);
            // A null key ends the call before any dialog is shown or any read is started.
            if (mifareCardKey == null) {
                callbackContext.error("设备密钥错误");
                return;
            }
            // The dialog must be built on the UI thread. runOnUiThread may only post it, so the
            // dialog can appear after the read has begun.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showSwingCardHintDialog();
                }
            });
            mifareCard.readCardInfo(mifareCardKey, new OnReadCardListener() {
                @Override
                public void callback(CardInfoVo cardInfo) {
                    log.info("读卡结果: {}", JSON.toJSONString(cardInfo));
                    if (cardInfo.getRet() == 0) {
                        callbackContext.success(cardInfo.getData());
                    } else {
                        callbackContext.error(cardInfo.getMsg());
                    }
                }
            });
        } catch (Throwable e) {
            // Catches failures raised while setting up the read and reports them with a generic
            // message.
            log.error("读卡失败", e);
            Log.e(TAG, "读卡失败", e);
            callbackContext.error("读卡失败,请联系管理员");
        }
    }
}
