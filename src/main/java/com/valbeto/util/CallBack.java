/*
 * Callback pair that reports either a string result or an error string.
 */
package com.valbeto.util;

public interface CallBack {

    void success(String data);

    void error(String error);

}
