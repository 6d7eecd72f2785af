/*
 * Stand-in for the Sunmi printer library (not vendor code): InnerPrinterCallback, told by
 * InnerPrinterManager when the built-in printer service connects and disconnects.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
