/*
 * Ends the terminal session whose token is held under velnelio_pos_token and reports the result to
 * a Cordova page as {ret} or an error message. When no token is stored, it answers success with
 * ret 1 and makes no server call, so a repeated logout does not fail.
 */
package com.velnelio.common;

import android.text.TextUtils;

import com.velnelio.exception.MagicException;
import com.velnelio.net.VelnelioService;
import com.velnelio.service.LoginAposVo;
import com.velnelio.util.Constant;
import com.valbeto.util.SPUtils;
import com.valbeto.util.WrapperRspEntity;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosLogout {
    private final static Logger log = LoggerFactory.getLogger(PosLogout.class);

    public static void execute(CallbackContext callbackContext) {
        try {
            String token = SPUtils.getParam(Constant.getContext(), "velnelio_pos_token");
            // TextUtils.isEmpty treats both null and "" as already logged out.
            if (TextUtils.isEmpty(token)) {
                JSONObject j = new JSONObject();
                j.put("ret", 1);
                callbackContext.success(j);
                return;
            }
            WrapperRspEntity<LoginAposVo> res = VelnelioService.getInstance().posLogout(token);
            if (res == null) {
                callbackContext.error("服务繁忙，请稍后再试");
                return;
            }
            // The token is cleared only when ret is 1 and data is non-null; on any error reply or
            // exception the stored token is kept.
            if (res.getRet() == 1 && res.getData() != null) {
                SPUtils.saveParam(Constant.getContext(), "velnelio_pos_token", null);
                JSONObject j = new JSONObject();
                j.put("ret", res.getRet());
                callbackContext.success(j);
            } else {
                callbackContext.error(res.getMsg());
            }

        } catch (MagicException e) {
            callbackContext.error(e.getMessage());
        } catch (Throwable t) {
            log.error("终端退出登录失败", t);
            callbackContext.error("未知退出登录异常，请联系管理员");
        }

    }
}
