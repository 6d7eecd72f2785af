/*
 * Stand-in for the Sunmi printer library (not vendor code): InnerPrinterManager, which binds the
 * built-in printer service. Simulates the binding: only a Sunmi terminal has the service.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;

import java.util.IdentityHashMap;
import java.util.Map;

import standin.Terminal;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    /** Bound callbacks and the service each one was given. */
    private final Map<InnerPrinterCallback, SunmiPrinterService> bound = new IdentityHashMap<>();

    private InnerPrinterManager() {
    }

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /**
     * On a Sunmi terminal calls callback.onConnected(service) on the calling thread (again for
     * each bind). On any other terminal nothing connects and the callback is not called.
     * Throws InnerPrinterException for a null callback.
     */
    public void bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (callback == null) {
            throw new InnerPrinterException("callback is null");
        }
        if (!Terminal.is("sunmi")) {
            return;
        }
        // The context is unused here; the real manager binds the printer service through it.
        SunmiPrinterService service = new SunmiPrinterService();
        SunmiPrinterService old;
        synchronized (bound) {
            old = bound.put(callback, service);
        }
        if (old != null) {
            old.disconnect();
        }
        callback.onConnected(service);
    }

    /**
     * For a bound callback: the service it was given stops working (its calls throw
     * RemoteException) and callback.onDisconnected() is called. Nothing for an unbound one.
     * Throws InnerPrinterException for a null callback.
     */
    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (callback == null) {
            throw new InnerPrinterException("callback is null");
        }
        SunmiPrinterService service;
        synchronized (bound) {
            service = bound.remove(callback);
        }
        if (service != null) {
            service.disconnect();
            callback.onDisconnected();
        }
    }
}
