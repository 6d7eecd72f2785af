/*
 * Stand-in for the iFlytek MSC speech SDK (not vendor code): ResourceUtil, which names the
 * offline voice resources given to the "tts_res_path" parameter.
 */
package com.iflytek.cloud.util;

import android.content.Context;

import java.io.File;

public class ResourceUtil {

    public enum RESOURCE_TYPE {
        assets, path
    }

    /**
     * assets: "asset://" + the path inside the app's assets; path: the absolute file path.
     * Throws IllegalArgumentException for a null type or an empty path.
     */
    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        if (type == null || path == null || path.isEmpty()) {
            throw new IllegalArgumentException("resource type and path are required");
        }
        if (type == RESOURCE_TYPE.assets) {
            return "asset://" + (path.startsWith("/") ? path.substring(1) : path);
        }
        return new File(path).getAbsolutePath();
    }
}
