/*
 * Stand-in for the Sunmi printer library (not vendor code): ICallback, the result callback that
 * SunmiPrinterService calls after each command it was given one for.
 */
package com.sunmi.peripheral.printer;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onPrintResult(int code, String msg) throws RemoteException;
}
