// Stand-in for the UMS UPOS SDK (not vendor code): the checked error an SDK call raises when the
// device service itself fails.
package com.ums.upos.sdk.exception;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
