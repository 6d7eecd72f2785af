/*
 * Stores the notice type sent by a Cordova page under pos_need_notice and, when present, a batch
 * number under pos_batchNum, then answers with a fixed success string.
 */
package com.velnelio.common;

import com.alibaba.fastjson.JSONObject;
import com.velnelio.exception.MagicException;
import com.velnelio.util.Constant;
import com.valbeto.util.SPUtils;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetPosNeedNotice {
    private final static Logger log = LoggerFactory.getLogger(SetPosNeedNotice.class);

    public static void execute(JSONObject data, CallbackContext callbackContext) {

        try {
            String type = data.getString("type");
            SPUtils.saveParam(Constant.getContext(), "pos_need_notice", type);
            // batchNum is optional. When supplied, it overwrites the value PosLogin.execute stored
            // from settlementPosBatchNum; when absent, the stored value is left as it is.
            if (data.containsKey("batchNum")) {
                SPUtils.saveParam(Constant.getContext(), "pos_batchNum", data.getString("batchNum"));
            }
            callbackContext.success("成功");
        } catch (MagicException e) {
            callbackContext.error(e.getMessage());
        } catch (Throwable t) {
            log.error("终端登录失败", t);
            callbackContext.error("未知登录异常，请联系管理员");
        }
    }
}
