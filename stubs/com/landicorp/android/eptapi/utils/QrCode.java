/*
 * Stand-in for the Landi EPT SDK (not vendor code): QrCode, the QR code that Printer.printQrCode
 * prints. It only holds the content and the error-correction level (0 to 3).
 */
package com.landicorp.android.eptapi.utils;

public class QrCode {
    private final String content;

    /** Throws IllegalArgumentException for empty content or a level outside 0..3. */
    public QrCode(String content, int level) {
        if (content == null || content.isEmpty()) {
            throw new IllegalArgumentException("QR content is empty");
        }
        if (level < 0 || level > 3) {
            throw new IllegalArgumentException("QR error-correction level must be 0..3: " + level);
        }
        // The level is checked, not kept, though real QR encoding depends on it.
        this.content = content;
    }

    /** Plumbing for Printer: the encoded text. */
    public String getContent() {
        return content;
    }
}
