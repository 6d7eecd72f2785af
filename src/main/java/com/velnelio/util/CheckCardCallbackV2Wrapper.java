/*
 * Empty bodies for the RF-card-found and error events, both delivered as Bundles. A subclass
 * overrides only what it handles.
 */
package com.velnelio.util;

import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;

/**
 * Empty CheckCardCallbackV2, so a caller overrides only the results it handles.
 */
public class CheckCardCallbackV2Wrapper implements CheckCardCallbackV2 {

    @Override
    public void findRFCardEx(Bundle bundle) throws RemoteException {
    }

    @Override
    public void onErrorEx(Bundle bundle) throws RemoteException {
    }
}
