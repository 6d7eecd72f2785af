/*
 * Holds integer result codes for failure and timeout; never instantiated.
 */
package com.velnelio.exception;

public class MagicExceptionCode {

    public static final int FAILED = 4444;

    public static final int TIME_OUT = 99999;

    private MagicExceptionCode() {
        throw new UnsupportedOperationException();
    }

}
