/*
 * Stand-in for the Landi EPT SDK (not vendor code): SystemInfomation (spelling as used by the
 * app). It simulates the terminal's device information; the serial number comes from the system
 * property pos.sn (default LANDI00000001), and there is none on a non-Landi terminal.
 */
package com.landicorp.android.eptapi.utils;

import standin.Terminal;

public final class SystemInfomation {

    private SystemInfomation() {
    }

    /** The device information on a Landi terminal, null on any other terminal. */
    public static DeviceInfo getDeviceInfo() {
        if (!Terminal.is("landi")) {
            return null;
        }
        return new DeviceInfo(System.getProperty("pos.sn", "LANDI00000001"));
    }

    public static class DeviceInfo {
        private final String serialNo;

        DeviceInfo(String serialNo) {
            this.serialNo = serialNo;
        }

        public String getSerialNo() {
            return serialNo;
        }
    }
}
