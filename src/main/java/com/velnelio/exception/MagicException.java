/*
 * Unchecked exception that carries a numeric code along with its message.
 */
package com.velnelio.exception;

/**
 * A failure whose message is meant for the caller. The code is one of MagicExceptionCode.
 */
public class MagicException extends RuntimeException {

    private final int code;

    public MagicException(String msg) {
        // Without a code, FAILED is used.
        this(MagicExceptionCode.FAILED, msg);
    }

    public MagicException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
