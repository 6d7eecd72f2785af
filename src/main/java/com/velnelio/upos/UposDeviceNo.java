/*
 * Reads the device serial number after a device-service login, stores it through SPUtils, and then
 * always calls UposLogout. The serial is read inside the login listener, so it is stored only when
 * the listener reports an accepted status.
 */
package com.velnelio.upos;

import com.alibaba.fastjson.JSON;
import com.velnelio.util.Constant;
import com.valbeto.util.SPUtils;
import com.ums.upos.sdk.system.BaseSystemManager;
import com.ums.upos.sdk.system.OnServiceStatusListener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UposDeviceNo {

    private static final Logger log = LoggerFactory.getLogger(UposDeviceNo.class);

    /**
     * Logs in to the device service, reads the serial number and stores it under velnelio_pos_sn. A
     * blank SN leaves the stored value unchanged.
     */
    public static void execute() {
        try {
            BaseSystemManager.getInstance().deviceServiceLogin(Constant.getContext(), null, "99999998", new OnServiceStatusListener() {
                @Override
                public void onStatus(int status) {
                    // Statuses 0, 2 and UposPrint.LOGIN_SUCCESS_HAS_LOGINED count as logged in;
                    // any other status skips the read entirely.
                    if (status == 0 || 2 == status || UposPrint.LOGIN_SUCCESS_HAS_LOGINED == status) {
                        try {
                            Map deviceInfo = BaseSystemManager.getInstance().getDeviceInfo();
                            log.info("DeviceInfo: {}", JSON.toJSONString(deviceInfo));
                            String sn = BaseSystemManager.getInstance().readSN();
                            log.info("DeviceNum: {}", sn);
                            if (Constant.isNotBlank(sn)) {
                                SPUtils.saveParam(Constant.getContext(), "velnelio_pos_sn", sn);
                            }
                        } catch (Throwable e) {
                            log.error("获取设备SN失败", e);
                        }
                    }
                }
            });
        } catch (Throwable e) {
            log.error("获取设备SN失败", e);
        } finally {
            // Runs once deviceServiceLogin returns or throws, whatever status the listener
            // receives.
            UposLogout.execute();
        }
    }

}
