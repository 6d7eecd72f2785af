/*
 * Stand-in for the Sunmi PaySDK (not vendor code): CheckCardCallbackV2, the answer to
 * ReadCardOptV2.checkCard: findRFCardEx when a contactless card was found, onErrorEx otherwise.
 */
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Bundle;
import android.os.RemoteException;

public interface CheckCardCallbackV2 {

    /** bundle: "uuid" (String, the card UID in hex) and "cardType" (int, AidlConstants.CardType value). */
    void findRFCardEx(Bundle bundle) throws RemoteException;

    /** bundle: "code" (int, negative) and "message" (String). */
    void onErrorEx(Bundle bundle) throws RemoteException;
}
