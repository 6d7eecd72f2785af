/*
 * Explicit intents, each naming a maker's package and activity. A screen that is absent on a
 * device will not resolve, so the list is tried entry by entry.
 */
package com.velnelio.util;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * The phone makers' auto-start and battery settings screens, tried in order by
 * ForegroundService.startSysSetting.
 */
public class AutoStartAppUtil {

    /**
     * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException.
     * The Intent objects are shared, so flags added by one caller stay on them for later callers.
     */
    public static final List<Intent> POWERMANAGER_INTENTS = Arrays.asList(
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));

    private static Intent component(String packageName, String className) {
        // setComponent returns the Intent itself, so one expression builds it.
        return new Intent().setComponent(new ComponentName(packageName, className));
    }
}
