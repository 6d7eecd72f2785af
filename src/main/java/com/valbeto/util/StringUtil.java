/*
 * Hex and padding helpers for card and printer data.
 */
package com.valbeto.util;

public class StringUtil {

    /**
     * "0A1B" gives {0x0A, 0x1B}.
     */
    public static byte[] hexStrToBytes(String hex) {
        // An odd-length string drops its last digit: "ABC" gives one byte, 0xAB. Non-hex digits
        // throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0 to 255. The cast maps 128 to 255 onto negative bytes, so "FF"
            // becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * len bytes from offset as upper-case hex, two digits a byte.
     */
    public static String bytesToHexStr(byte[] bytes, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + len; i++) {
            // & 0xff turns a negative byte back into 0 to 255, so -1 prints as FF.
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Pads str with fill up to len characters, on the right when right is true, else on the left:
     * ("4", 2, '0', false) gives "04".
     */
    public static String lengthFix(String str, int len, char fill, boolean right) {
        StringBuilder sb = new StringBuilder(str);
        // A string already len or longer comes back unchanged and is never cut.
        while (sb.length() < len) {
            if (right) {
                sb.append(fill);
            } else {
                sb.insert(0, fill);
            }
        }
        return sb.toString();
    }
}
