/*
 * Formats dates with a SimpleDateFormat that is cached per pattern and per thread, because
 * SimpleDateFormat instances are not thread-safe.
 */
package com.valbeto.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtils {
    public static final String DATE_FULL_STR = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_SMALL_STR = "yyyy-MM-dd";
    public static final String DATE_KEY_STR = "yyMMddHHmmss";
    public static final String DATE_JFP_STR = "yyyyMM";

    /**
     * Maps a pattern to its ThreadLocal. Access is guarded by the class-level lock of
     * getDateFormatter.
     */
    private static Map<String, ThreadLocal<SimpleDateFormat>> dateFormats = new HashMap<String, ThreadLocal<SimpleDateFormat>>();

    /**
     * Creates the ThreadLocal for a new pattern once. Each thread then builds its own formatter
     * lazily in initialValue.
     */
    private static synchronized SimpleDateFormat getDateFormatter(final String format) {
        ThreadLocal<SimpleDateFormat> df = dateFormats.get(format);
        if (df == null) {
            df = new ThreadLocal<SimpleDateFormat>() {
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(format);
                }
            };
            dateFormats.put(format, df);
        }
        return df.get();
    }

    public static String formatDate(String format, Date d) {
        // A null date yields null rather than an exception.
        return d == null ? null : getDateFormatter(format).format(d);
    }
}
