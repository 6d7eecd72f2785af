/*
 * Converts between ints, packed BCD, big-endian byte arrays and hex strings, and between yuan and
 * fen amounts.
 */
package com.valbeto.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class IntegerUtil {
    /**
     * Turns a packed BCD byte into an int: 0x25 gives 2*10 + 5 = 25. Nibbles above 9 are not
     * checked.
     */
    public static int bcdByte2int(byte data) {
        int temp = data & 0xff;
        int temp1 = (temp/16)*10;
        int temp2 = temp&0x0f;

        return temp1+temp2;

    }
    public static int bytesToInt(byte[] b) {
        return bytesToInt(b, 0, b.length);
    }

    /**
     * Reads the bytes big-endian: {0x01, 0x02} gives 258. Beyond four bytes, the high bytes are
     * shifted out.
     */
    public static int bytesToInt(byte[] b, int offset, int len) {
        int r = 0;
        for (int i = offset; i < offset + len; i++) {
            r <<= 8;
            r ^= b[i] & 0xff;
        }
        return r;
    }

    /**
     * 37 gives 3*16 + 7 = 0x37. The result only holds two decimal digits for values below 100.
     */
    public static byte int2BCDByte(int data) {
        if (data > 256) {
            data = data % 256;
        }

        return (byte) ((data / 10 * 16 + data % 10) & 0xFF);

    }

    public static byte[] intToBytes(long v) {
        byte[] ret = new byte[4];
        intToBytes(v, ret, 0, 4);
        return ret;
    }

    public static byte[] intToBytes(long v, int len) {
        byte[] ret = new byte[len];
        intToBytes(v, ret, 0, len);
        return ret;
    }

    /**
     * Writes the low len bytes of v, most significant first: v = 258 with len 2 gives {0x01,
     * 0x02}. A longer len fills the leading bytes from the sign, since >>= is arithmetic.
     */
    public static void intToBytes(long v, byte[] data, int offset, int len) {
        for (int i = offset + len - 1; i >= offset; i--, v >>= 8) {
            data[i] = (byte) v;
        }
    }

    /**
     * An odd-length string gets a leading zero: "ABC" becomes "0ABC", which gives {0x0A, 0xBC}.
     */
    public static byte[] hexStrToBytes(String str) {
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        byte[] s = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            s[i / 2] = (byte) (Byte.parseByte(str.substring(i, i + 1), 16) * 16 + Byte.parseByte(
                str.substring(i + 1, i + 2), 16));
        }
        return s;
    }

    /**
     * 元转分
     *
     * @param m
     * @return 单位 分
     */
    public static long yuanToFen(String m) {
        // longValue drops fractions of a fen: "12.345" gives 1234.5, then 1234.
        BigDecimal asp = new BigDecimal(m).multiply(BigDecimal.valueOf(100));
        return asp.longValue();
    }

    /**
     * 分转元
     *
     * @param m
     * @return 单位 元
     */
    public static String fenToYuan(long m) {
        // 1234 gives 12.34. The scale is forced to two digits, so 100 gives "1.00".
        BigDecimal asp = BigDecimal.valueOf(m).divide(BigDecimal.valueOf(100.0))
            .setScale(2, RoundingMode.HALF_UP);
        return asp.toString();
    }
}
