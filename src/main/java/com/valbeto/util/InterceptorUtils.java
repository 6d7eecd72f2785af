/*
 * Reads an OkHttp response body's text for checks without using it up.
 */
package com.valbeto.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;
import okio.BufferedSource;

public class InterceptorUtils {

    /**
     * The body's text, read from a copy of its buffer so the body can still be read after.
     */
    public static String getRspData(ResponseBody body) throws IOException {
        BufferedSource source = body.source();
        // Buffers the whole body. The clone is then read, so the source's own buffer stays full
        // for the real reader.
        source.request(Long.MAX_VALUE);
        return source.getBuffer().clone().readString(StandardCharsets.UTF_8);
    }
}
