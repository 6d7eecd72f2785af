/*
 * Stand-in for the Sunmi printer library (not vendor code): InnerPrinterException, thrown by
 * InnerPrinterManager when a bind or unbind request is invalid.
 */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InnerPrinterException(String message) {
        super(message);
    }
}
