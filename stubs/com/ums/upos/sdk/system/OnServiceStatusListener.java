// Stand-in for the UMS UPOS SDK (not vendor code): receives the device-service login status.
package com.ums.upos.sdk.system;

public interface OnServiceStatusListener {
    /** 0 = logged in; negative = the device service is not available. */
    void onStatus(int status);
}
