/*
 * Stand-in for the iFlytek MSC speech SDK (not vendor code): SpeechError, a failed speech
 * operation with its error code.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    SpeechError(int code, String description) {
        super(description);
        this.code = code;
    }

    /** The description, followed by the error code when withCode is true. */
    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (error code " + code + ")" : getMessage();
    }
}
