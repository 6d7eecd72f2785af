/*
 * Ends the device-service session through BaseSystemManager. A failure is logged with its message
 * only and swallowed, so callers cannot tell whether logout happened.
 */
package com.velnelio.upos;

import com.ums.upos.sdk.system.BaseSystemManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UposLogout {

    private static final Logger log = LoggerFactory.getLogger(UposLogout.class);

    public static void execute() {
        try {
            BaseSystemManager.getInstance().deviceServiceLogout();
        } catch (Throwable e) {
            log.error("UPos\u9000\u51fa\u767b\u5f55\u5931\u8d25\uff1a{}", e.getMessage());
        }
    }
}
