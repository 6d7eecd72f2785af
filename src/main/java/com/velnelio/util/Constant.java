/*
 * Static holder for app-wide state that start-up code sets, plus string and package helpers.
 */
package com.velnelio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Application-wide state: the context and current activity, the terminal's print type, and small
 * string helpers.
 */
public class Constant {

    /**
     * Which printer prints tickets: 1 UPOS (default), 2 Landi, 3 Sunmi, 4 none.
     */
    public static volatile int PRINT_TYPE = 1;

    /**
     * Holds whatever setContext last received. PosApplication passes the Application, which lives
     * as long as the process.
     */
    private static Context context;
    /**
     * Changes only when setContext gets an Activity, so it stays set after that activity finishes.
     * It is null until one is passed.
     */
    private static Activity currentActivity;

    public static void setContext(Context context) {
        Constant.context = context;
        // Passing an Application context leaves currentActivity as it was.
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setPrintType(int printType) {
        PRINT_TYPE = printType;
    }

    public static boolean isBlank(String str) {
        // Whitespace-only text counts as blank: "  " is blank, " a " is not.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static String join(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        // The separator is added only once sb has text, so leading empty items vanish: ["", "a"]
        // joined with "," gives "a". A null list throws.
        for (String item : list) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package is not found.
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
