/*
 * Returns the app version to a Cordova page as {"appVersion": ...}; if building the reply throws,
 * the error is logged and no result is sent.
 */
package com.velnelio.common;

import com.velnelio.util.Constant;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosVersion {
    private final static Logger log = LoggerFactory.getLogger(PosVersion.class);

    public static void execute(CallbackContext callbackContext) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("appVersion", Constant.getAppVersion(Constant.getContext()));
            callbackContext.success(jo);
        } catch (Throwable t) {
            log.error("获取app版本号失败", t);
        }
    }
}
