/*
 * Stand-in for the Landi EPT SDK (not vendor code): DeviceService, the session with the terminal's
 * device service. It simulates the login that the printer and the RF card reader need: login only
 * succeeds on a Landi terminal (standin.Terminal.is("landi")).
 */
package com.landicorp.android.eptapi;

import android.content.Context;

import standin.Terminal;

public final class DeviceService {
    private static volatile boolean loggedIn;

    private DeviceService() {
    }

    /**
     * Opens the device session. Throws IllegalStateException (unchecked) on any terminal other
     * than Landi. Logging in again while logged in is allowed.
     */
    public static void login(Context context) {
        if (!Terminal.is("landi")) {
            loggedIn = false;
            throw new IllegalStateException("device service not available on terminal " + Terminal.device());
        }
        loggedIn = true;
    }

    /** Closes the session; safe to call when not logged in. */
    public static void logout() {
        loggedIn = false;
    }

    /** Plumbing for the printer and reader stand-ins: true after login on a Landi terminal. */
    public static boolean isLoggedIn() {
        return loggedIn && Terminal.is("landi");
    }
}
