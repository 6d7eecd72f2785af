/*
 * Turns a Bundle into one line of text for logs.
 */
package com.velnelio.util;

import android.os.Bundle;

public class Utility {

    /**
     * Bundle contents as "key:value" pairs, for logging.
     */
    public static String bundle2String(Bundle bundle) {
        if (bundle == null) {
            // A null bundle gives the text "null" rather than throwing.
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // Values go through StringBuilder.append, so arrays print as type and hash, not
            // contents. The trailing space is trimmed after the loop.
            sb.append(key).append(':').append(bundle.get(key)).append(' ');
        }
        return sb.toString().trim();
    }
}
