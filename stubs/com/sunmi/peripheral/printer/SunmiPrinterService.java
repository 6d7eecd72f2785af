/*
 * Stand-in for the Sunmi printer library (not vendor code): SunmiPrinterService, the built-in
 * printer service. Simulates printing: each printed text line goes out as
 * standin.Terminal.out("Sunmi printer", line) and each QR code as "QR: <content>".
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

import standin.Terminal;

public class SunmiPrinterService {
    private static final String TAG = "Sunmi printer";
    private static final int ERROR_BAD_ARGUMENT = -1;

    private boolean connected = true;
    private int alignment;
    private float fontSize = 24f;

    SunmiPrinterService() {
    }

    synchronized void disconnect() {
        connected = false;
    }

    /** Accepts ESC/POS bytes (non-null); nothing of them is rendered. */
    public synchronized void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        checkConnected();
        if (data == null) {
            fail(callback, "raw data is null");
            return;
        }
        done(callback);
    }

    /** 0 left, 1 center, 2 right. */
    public synchronized void setAlignment(int alignment, ICallback callback) throws RemoteException {
        checkConnected();
        if (alignment < 0 || alignment > 2) {
            fail(callback, "alignment must be 0, 1 or 2: " + alignment);
            return;
        }
        this.alignment = alignment;
        done(callback);
    }

    public synchronized void setFontSize(float fontSize, ICallback callback) throws RemoteException {
        checkConnected();
        if (!(fontSize > 0)) {
            fail(callback, "font size must be positive: " + fontSize);
            return;
        }
        this.fontSize = fontSize;
        done(callback);
    }

    /** Writes the text line by line (split on \r\n or \n, empty lines skipped). */
    public synchronized void printText(String text, ICallback callback) throws RemoteException {
        checkConnected();
        if (text == null) {
            fail(callback, "text is null");
            return;
        }
        // The stored alignment and fontSize are not applied here, unlike the real service, which
        // prints with them.
        for (String line : text.split("\r?\n")) {
            if (!line.isEmpty()) {
                Terminal.out(TAG, line);
            }
        }
        done(callback);
    }

    /** moduleSize 1..16, errorLevel 0..3. */
    public synchronized void printQRCode(String content, int moduleSize, int errorLevel, ICallback callback)
            throws RemoteException {
        checkConnected();
        if (content == null || content.isEmpty() || moduleSize < 1 || moduleSize > 16
                || errorLevel < 0 || errorLevel > 3) {
            fail(callback, "bad QR code arguments");
            return;
        }
        // moduleSize and errorLevel are only checked; the real service draws the code with them.
        Terminal.out(TAG, "QR: " + content);
        done(callback);
    }

    private void checkConnected() throws RemoteException {
        if (!connected) {
            throw new RemoteException("printer service disconnected");
        }
    }

    /** Success: onRunResult(true) then onPrintResult(0, ...). */
    private static void done(ICallback callback) throws RemoteException {
        if (callback != null) {
            callback.onRunResult(true);
            callback.onPrintResult(0, "success");
        }
    }

    /** Rejected command: onRaiseException(-1, reason), nothing printed. */
    private static void fail(ICallback callback, String reason) throws RemoteException {
        if (callback != null) {
            callback.onRaiseException(ERROR_BAD_ARGUMENT, reason);
        }
    }
}
