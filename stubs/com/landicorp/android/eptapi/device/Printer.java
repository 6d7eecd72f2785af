/*
 * Stand-in for the Landi EPT SDK (not vendor code): Printer, the built-in receipt printer. It
 * simulates printing by writing each printed line as standin.Terminal.out("Landi printer", line)
 * and each QR code as "QR: <content>". Printing needs a DeviceService session on a Landi terminal
 * and runs inside a Printer.Progress job.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.utils.QrCode;

import standin.Terminal;

public class Printer {
    private static final String TAG = "Landi printer";
    /** onFinish code of a job whose doPrint threw. */
    private static final int ERROR_PRINT_FAILED = 0xE1;

    private static final Printer INSTANCE = new Printer();

    private boolean autoTrunc = true;
    private Format format = new Format();

    private Printer() {
    }

    public static Printer getInstance() {
        return INSTANCE;
    }

    public synchronized void setAutoTrunc(boolean autoTrunc) {
        this.autoTrunc = autoTrunc;
    }

    /** The format of the text printed from now on; a copy is kept, so later changes to it need another call. */
    public synchronized void setFormat(Format format) {
        if (format == null) {
            throw new IllegalArgumentException("format is null");
        }
        this.format = format.copy();
    }

    public void printText(String text) {
        printText(Alignment.LEFT, text);
    }

    /** Prints the text line by line (lines split on \r\n or \n; empty lines are not written). */
    public synchronized void printText(Alignment alignment, String text) {
        checkSession();
        if (alignment == null) {
            throw new IllegalArgumentException("alignment is null");
        }
        if (text == null) {
            return;
        }
        for (String line : text.split("\r?\n")) {
            if (!line.isEmpty()) {
                // The alignment argument and the format from setFormat never change what this stub
                // writes, unlike the Landi printer, which lays the text out by them.
                Terminal.out(TAG, line);
            }
        }
    }

    /** Prints the QR code; size is the printed width in dots (1 to 384). */
    public synchronized void printQrCode(Alignment alignment, QrCode qrCode, int size) {
        checkSession();
        if (alignment == null || qrCode == null) {
            throw new IllegalArgumentException("alignment or QR code is null");
        }
        if (size <= 0 || size > 384) {
            throw new IllegalArgumentException("QR size out of range 1..384: " + size);
        }
        // The alignment and size are checked but leave no mark on the output here, whereas the
        // real printer places and scales the QR code by them.
        Terminal.out(TAG, "QR: " + qrCode.getContent());
    }

    private static void checkSession() {
        if (!DeviceService.isLoggedIn()) {
            throw new IllegalStateException("printer not available: no device service session");
        }
    }

    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    /** Character scale and dot size for ASCII (ASC_*) and Chinese (HZ_*) characters. */
    public static class Format {
        public static final int ASC_SC1x1 = 0x00;
        public static final int ASC_SC1x2 = 0x01;
        public static final int ASC_SC2x2 = 0x03;
        public static final int ASC_DOT5x7 = 0x10;
        public static final int ASC_DOT7x7 = 0x11;
        public static final int ASC_DOT24x12 = 0x12;
        public static final int HZ_SC1x1 = 0x20;
        public static final int HZ_SC2x2 = 0x23;
        public static final int HZ_SC3x3 = 0x24;
        public static final int HZ_DOT16x16 = 0x30;
        public static final int HZ_DOT24x24 = 0x31;

        private int ascScale = ASC_SC1x1;
        private int ascSize = ASC_DOT24x12;
        private int hzScale = HZ_SC1x1;
        private int hzSize = HZ_DOT24x24;

        public void setAscScale(int scale) {
            ascScale = check(scale, ASC_SC1x1, ASC_SC1x2, ASC_SC2x2);
        }

        public void setAscSize(int size) {
            ascSize = check(size, ASC_DOT5x7, ASC_DOT7x7, ASC_DOT24x12);
        }

        public void setHzScale(int scale) {
            hzScale = check(scale, HZ_SC1x1, HZ_SC2x2, HZ_SC3x3);
        }

        public void setHzSize(int size) {
            hzSize = check(size, HZ_DOT16x16, HZ_DOT24x24);
        }

        Format copy() {
            Format f = new Format();
            f.ascScale = ascScale;
            f.ascSize = ascSize;
            f.hzScale = hzScale;
            f.hzSize = hzSize;
            return f;
        }

        private static int check(int value, int... allowed) {
            for (int a : allowed) {
                if (a == value) {
                    return value;
                }
            }
            throw new IllegalArgumentException("unsupported format value: " + value);
        }
    }

    /**
     * One print job. start() runs doPrint on the calling thread, then onFinish(0), or
     * onFinish(non-zero) when doPrint throws; onCrash() instead when the device service session
     * was lost (DeviceService.logout) while the job ran.
     */
    public abstract static class Progress {

        public abstract void doPrint(Printer printer) throws Exception;

        public abstract void onFinish(int code);

        public abstract void onCrash();

        /** Throws IllegalStateException (unchecked) unless DeviceService.login succeeded on a Landi terminal. */
        public void start() {
            if (!DeviceService.isLoggedIn()) {
                throw new IllegalStateException("printer not available: call DeviceService.login first");
            }
            int code = 0;
            synchronized (INSTANCE) {
                try {
                    doPrint(INSTANCE);
                } catch (Exception e) {
                    code = ERROR_PRINT_FAILED;
                }
            }
            if (!DeviceService.isLoggedIn()) {
                onCrash();
            } else {
                onFinish(code);
            }
        }
    }
}
