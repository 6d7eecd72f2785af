// Stand-in for the UMS UPOS SDK (not vendor code): the device-service session and device
// identity of a simulated UMS terminal (standin.Terminal decides whether this is one).
package com.ums.upos.sdk.system;

import android.content.Context;
import android.os.Bundle;

import com.ums.upos.sdk.exception.CallServiceException;
import com.ums.upos.sdk.exception.SdkException;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Terminal;

public class BaseSystemManager {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_SERVICE = -1;

    private static final BaseSystemManager INSTANCE = new BaseSystemManager();

    private BaseSystemManager() {
    }

    public static BaseSystemManager getInstance() {
        return INSTANCE;
    }

    /** Calls listener.onStatus at once on this thread: 0 on a UMS terminal, -1 elsewhere. */
    public void deviceServiceLogin(Context context, Bundle bundle, String operatorId,
                                   OnServiceStatusListener listener) throws SdkException {
        if (listener == null) {
            throw new SdkException("no status listener");
        }
        listener.onStatus(Terminal.is("upos") ? STATUS_OK : STATUS_NO_SERVICE);
    }

    /** Ends the session; the simulated service holds nothing, so this always succeeds. */
    public void deviceServiceLogout() throws SdkException {
    }

    /** sn, model and vendor of the terminal. */
    public Map<String, String> getDeviceInfo() throws SdkException, CallServiceException {
        requireService();
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("sn", readSN());
        info.put("model", System.getProperty("pos.model", "UPOS-SIM"));
        info.put("vendor", "UMS");
        return info;
    }

    /** System property pos.sn, default UPOS0000000001. */
    public String readSN() throws SdkException, CallServiceException {
        requireService();
        return System.getProperty("pos.sn", "UPOS0000000001");
    }

    private static void requireService() throws CallServiceException {
        if (!Terminal.is("upos")) {
            throw new CallServiceException("UPOS device service not available on " + Terminal.device());
        }
    }
}
