// Stand-in for the UMS UPOS SDK (not vendor code): the checked error an SDK call raises when the
// device service cannot be called (e.g. no such service on this terminal).
package com.ums.upos.sdk.exception;

public class CallServiceException extends Exception {
    public CallServiceException(String message) {
        super(message);
    }
}
