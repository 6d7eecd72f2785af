/*
 * Stand-in for the Getui push SDK (not vendor code): com.igexin.push.core.f, the SDK's settings
 * that its caller sets before log lines are written (read by com.igexin.push.g.a).
 */
package com.igexin.push.core;

import android.content.Context;

public final class f {
    /** The application context; log files are only written when it is set. */
    public static Context D;
    /** The base name of the log files (name.yyyy-MM-dd.log). */
    public static String e;
    /** The AES key of the log files (16, 24 or 32 bytes). */
    public static byte[] aE;

    private f() {
    }
}
