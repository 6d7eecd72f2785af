/*
 * Sends the terminal's payment app a callTrans request that carries only the appId. The reply is
 * logged and not checked, and exexute returns nothing, so callers learn of neither success nor
 * failure.
 */
package com.velnelio.upos;

import com.velnelio.util.Constant;
import com.ums.AppHelper;
import com.ums.anypay.service.IOnTransEndListener;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UposLogin {

    private static final Logger log = LoggerFactory.getLogger(UposLogin.class);

    public static void exexute() {
        try {
            JSONObject object = new JSONObject();
            object.put("appId", "YOUR_UPOS_APP_ID");
            log.info("\u516c\u5171\u8d44\u6e90->" + object.toString());
            AppHelper.callTrans(Constant.getContext(), "\u516c\u5171\u8d44\u6e90", "\u7b7e\u5230", object, new IOnTransEndListener() {
                @Override
                public void onEnd(String reply) {
                    log.info("\u516c\u5171\u8d44\u6e90" + "<-" + reply);
                }
            });
        } catch (Throwable e) {
            log.error("\u94f6\u8054\u7ec8\u7aef\u7b7e\u5230\u5931\u8d25", e);
        }
    }

}
