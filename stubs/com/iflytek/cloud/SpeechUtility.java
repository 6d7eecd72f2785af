/*
 * Stand-in for the iFlytek MSC speech SDK (not vendor code): SpeechUtility, the SDK's one-time
 * setup with the application's parameters ("key=value" pairs separated by commas, e.g.
 * "appid=1234abcd"). Simulates the requirement that speech components need it, with an appid.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechUtility {
    private static SpeechUtility utility;

    private final Map<String, String> params = new HashMap<>();

    private SpeechUtility(String params) {
        if (params != null) {
            for (String pair : params.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    this.params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    /** Sets the SDK up (replacing an earlier setup) and returns it. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

    /** Plumbing for SpeechSynthesizer: true once createUtility was called with a non-empty appid. */
    static synchronized boolean hasAppId() {
        if (utility == null) {
            return false;
        }
        String appId = utility.params.get("appid");
        return appId != null && !appId.isEmpty();
    }
}
