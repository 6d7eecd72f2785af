/*
 * Bridges a Cordova call to LandiUtil's device-number read: the CallBack passes the reader's
 * success or error message straight to the JavaScript caller.
 */
package com.velnelio.landi;

import com.velnelio.util.LandiUtil;
import com.valbeto.util.CallBack;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取蓝迪设备序号
 */
public class LandiDeviceNo {

    private static final Logger log = LoggerFactory.getLogger(LandiDeviceNo.class);


    public static void execute(final CallbackContext callbackContext) {

        try {
            LandiUtil.getInstance().getDeviceNum(new CallBack() {
                @Override
                public void success(String msg) {
                    callbackContext.success(msg);
                }

                @Override
                public void error(String msg) {
                    callbackContext.error(msg);
                }
            });
        } catch (Throwable e) {
            // Only exceptions thrown while starting the read land here; results arriving later
            // reach the caller through the CallBack instead.
            log.error("【LanDi】读取设备序号失败", e);
            callbackContext.error("读取设备序号失败");
            return;
        }
    }
}
