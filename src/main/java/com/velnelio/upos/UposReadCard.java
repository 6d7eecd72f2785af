/*
 * Reads a card through UposMifareCardService, using the merchant number, POS number and card key
 * from the request. It returns the card data to Cordova on ret 0, and the service's message
 * otherwise. Exceptions thrown while starting the read are logged and answered with a fixed error.
 */
package com.velnelio.upos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velnelio.util.Constant;
import com.valbeto.upos.CardInfoVo;
import com.valbeto.upos.OnReadCardListener;
import com.valbeto.upos.UposMifareCardService;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UposReadCard {

    private static final Logger log = LoggerFactory.getLogger(UposReadCard.class);

    public static void execute(JSONObject object, CallbackContext callbackContext) {
        try {
            String merchantNum = object.getString("merchantNum");
            String posNum = object.getString("posNum");
            String mifareCardKey = object.getString("mifareCardKey");
            // 卡密钥不写入日志，只记录是否存在
            log.info("mifareCardKey-777888888->{}", Constant.isBlank(mifareCardKey) ? "" : "******");

            UposMifareCardService.readCardInfo(Constant.getCurrentActivity(), merchantNum, posNum, mifareCardKey, new OnReadCardListener() {
                @Override
                public void callback(CardInfoVo cardInfo) {
                    log.info("\u8bfb\u5361\u7ed3\u679c: {}", JSON.toJSONString(cardInfo));
                    // ret 0 is the only success case; getData is passed back as the success value.
                    if (cardInfo.getRet() == 0) {
                        callbackContext.success(cardInfo.getData());
                    } else {
                        callbackContext.error(cardInfo.getMsg());
                    }
                }
            });
        } catch (Throwable e) {
            log.error("\u8bfb\u5361\u5931\u8d25", e);
            callbackContext.error("\u8bfb\u5361\u5931\u8d25,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458");
        }
    }

}
