// Stand-in for the UMS UPOS SDK (not vendor code): hex <-> byte conversions (upper-case hex).
package com.ums.upos.sdk.utils.common;

import standin.Terminal;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** "ffffffffffff" -> 6 bytes; case-insensitive; null gives null, odd length is an error. */
    public static byte[] hexString2ByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        return Terminal.bytes(hex);
    }

    /** Bytes as upper-case hex, two digits a byte; null gives null. */
    public static String byteArray2HexString(byte[] data) {
        return data == null ? null : Terminal.hex(data, 0, data.length);
    }
}
