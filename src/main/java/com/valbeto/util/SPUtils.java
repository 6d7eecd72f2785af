/*
 * Reads and writes string settings in one SharedPreferences file, NAME, private to the app.
 */
package com.valbeto.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, all strings.
 */
public class SPUtils {

    private static final String NAME = "velnelio_pos";

    /**
     * The stored value, or "" when the key is unset.
     */
    public static String getParam(Context context, String key) {
        // getString throws ClassCastException if something other than a String was stored under
        // the key.
        return prefs(context).getString(key, "");
    }

    /**
     * Stores the value; null removes the key.
     */
    public static void saveParam(Context context, String key, String value) {
        if (value == null) {
            // commit writes synchronously and blocks the calling thread until the file is saved.
            prefs(context).edit().remove(key).commit();
        } else {
            prefs(context).edit().putString(key, value).commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
