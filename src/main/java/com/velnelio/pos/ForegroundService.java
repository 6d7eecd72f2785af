/*
 * Keeps the app's background work alive as a foreground notification-listener service. onCreate
 * asks for exemption from battery optimization, takes a partial wake lock and a Wi-Fi lock, enters
 * the foreground in a way that depends on the API level, and starts a process-wide scheduler.
 * Every 3 seconds that scheduler reads preferences and passes the POS and merchant numbers to
 * GetCurrentBoardcast when pushType is "7", then runs PosBackendService. onStartCommand only makes
 * sure the scheduler exists and asks to be restarted if killed, and onDestroy releases the locks.
 * startSysSetting is a static helper that tries to open a device power-management screen for the
 * package.
 */
package com.velnelio.pos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.velnelio.common.GetCurrentBoardcast;
import com.velnelio.service.PosBackendService;
import com.velnelio.util.AutoStartAppUtil;
import com.velnelio.util.Constant;
import com.velnelio.util.NamedThreadFactory;
import com.valbeto.util.SPUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForegroundService extends NotificationListenerService {
    private static final Logger log = LoggerFactory.getLogger(ForegroundService.class);
    private static final int SERVICE_ID = 1;
    /**
     * One tag is used for both the wake lock and the Wi-Fi lock. acquireLock may replace it for
     * one manufacturer before either lock is created.
     */
    private String lockTag = "LocationForegroundService";
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * 电池电量优化无限制
     */
    private void checkOptimization() {
        String pkgName = getApplicationContext().getPackageName();
        Context context = getApplicationContext();
        PowerManager pManager = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
        if (pManager != null) {
            try {
                // The system request dialog is opened only when the package is not already exempt.
                // The surrounding catch keeps a launch failure from interrupting onCreate.
                if (!pManager.isIgnoringBatteryOptimizations(pkgName)) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + pkgName));
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an
                    // application context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                }
            } catch (Throwable e) {
                log.info("checkOptimization", "tag:" + e);
            }
        }
    }

    public static void startSysSetting(Context context) {
        Intent intent = null;
        String packageName =Constant.getContext().getPackageName();
        // Takes the first Intent in AutoStartAppUtil.POWERMANAGER_INTENTS that resolves to an
        // activity. The package data and flags are set on the list's own Intent object, so the
        // change stays on that shared entry.
        for (Intent allowIntent : AutoStartAppUtil.POWERMANAGER_INTENTS) {
            if (Constant.getContext().getPackageManager().resolveActivity(allowIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                intent = allowIntent;
                Uri packageURI = Uri.parse("package:" + packageName);
                intent.setData(packageURI);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }
        }
        log.info("手机品牌 device brand："+getDeviceBrand());
        if (intent != null) {
            // For this brand the screen is never opened, even when an Intent resolved, and the
            // user is told to change the setting by hand.
            if(getDeviceBrand().equalsIgnoreCase("Infinix")){
                Toast.makeText(context, "无权打开系统界面, 请手动设置", Toast.LENGTH_SHORT).show();
                return;
            }
            // These brands must have the vendor permission granted to the package before the
            // screen is launched. Either way the method returns here and never reaches the generic
            // fallback below.
            if(getDeviceBrand().equalsIgnoreCase("OPPO")||getDeviceBrand().equalsIgnoreCase("realme")){
                int oppo=Constant.getContext().getPackageManager().checkPermission("oppo.permission.OPPO_COMPONENT_SAFE",packageName);
                if(oppo!= PackageManager.PERMISSION_GRANTED){
                    //此处朝系统提示，无相关权限
                    Toast.makeText(context, "无权打开系统界面, 请手动设置", Toast.LENGTH_SHORT).show();
                }else{
                    Constant.getContext().startActivity(intent);
                }
                return;
            }
            // For other brands, a failure to launch the vendor screen falls back to the general
            // system settings screen.
            try {
                Constant.getContext().startActivity(intent);
            }catch (Throwable e){
                log.info("tag:" + e);
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
            return;
        }
        if (intent == null) {
            //单独处理一加
            if (getDeviceBrand().equalsIgnoreCase("OnePlus")) {
                Intent intent1 = new Intent("com.android.settings.action.BACKGROUND_OPTIMIZE");
                Constant.getContext().startActivity(intent1);
                return;
            }
            Toast.makeText(context, "无权打开系统界面, 请手动设置", Toast.LENGTH_SHORT).show();
        }
    }

    private void acquireLock() {

        // The locks are created once and then reused. Later calls only re-acquire them when the
        // wake lock is not held.
        if (wakeLock == null) {
            PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (pManager != null) {
                if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                    lockTag = "LocationManagerService";
                }
                // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may be off.
                // WIFI_MODE_FULL keeps the Wi-Fi radio active.
                wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag);
                log.info("CPU_POWER_TAG", "tag:" + lockTag);
            }
            if (wManager != null) {
                if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                    lockTag = "LocationManagerService";
                }
                wifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, lockTag);
                log.info("WIFI_TAG", "tag:" + lockTag);
            }
        }
        if (wakeLock != null) {
            // acquire() has no timeout, so the locks stay held until onDestroy releases them. The
            // isHeld check stops repeated calls from stacking extra holds on the reference-counted
            // wake lock.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                wifiLock.acquire();
                log.info("wakeLock_TAG", "wakeLock acquired!");
            }
        }
    }

    private static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Being static, this one JSON object is shared by every run of the scheduled task and outlives
     * service restarts within the process.
     */
    private static JSONObject response=new JSONObject();
    /**
     * Static and created only when null, so repeated onCreate or onStartCommand calls in one
     * process never start a second polling thread.
     */
    private static ScheduledExecutorService scheduledExecutorService;
    @Override
    public void onCreate() {
        super.onCreate();
        //启动服务时的常规操作
        checkOptimization();
        acquireLock();
        // There are three paths. Before API 18 an empty Notification is enough. From API 18 to 25
        // InnerService is also started. From API 26 a channel must exist before the notification
        // can be built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API 18 以下，启动常驻通知
            startForeground(SERVICE_ID, new Notification());
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //API 18 以上，API 25以下，启动常驻通知，并且启动另一个帮助服务，join到当前service的同一个通知下
            startForeground(SERVICE_ID, new Notification());
            Intent innerIntent = new Intent(this, InnerService.class);
            startService(innerIntent);
        }
        else {
            //API 26以上，先创建通知渠道再启动常驻通知
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ONE_ID = "channel";
            String CHANNEL_ONE_NAME = "keep";
            // IMPORTANCE_NONE gives the foreground notification a channel to post into while that
            // channel's notifications are not shown.
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, importance);
            // If no NotificationManager is returned, startForeground is not called on this path.
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
                Notification notification = new Notification.Builder(this, CHANNEL_ONE_ID).build();
                startForeground(SERVICE_ID, notification);
            }
        }
        // The scheduler is created last, after the locks and the foreground state are set up.
        createPool();
    }

    private void createPool(){
        if(scheduledExecutorService==null){
            scheduledExecutorService= Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("ForegroundService-Queue"));
            // With a fixed delay, each run starts 3 seconds after the previous one finishes. A
            // slow run therefore pushes the next one back instead of overlapping it.
            scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // Preferences are re-read on every run, so new values for pushType or the
                    // numbers take effect within a few seconds without restarting the service.
                    try {
                        // 查询服务类型 配置
                        final String pushTypeNew= SPUtils.getParam(Constant.getContext(), "pushType");
                        //POS机编号
                        final String posNum = SPUtils.getParam(Constant.getContext(), "velnelio_pos_num");
                        //商户编号
                        final String merchatNum = SPUtils.getParam(Constant.getContext(), "velnelio_merchant_num");
                        final String isCloudPrint = SPUtils.getParam(Constant.getContext(), "isCloudPrint");
                        log.info("Services====保活服务===数据支持====FloatingWindowService posNum="+pushTypeNew
                                +"FloatingWindowService posNum="+posNum+"Services {}== {}",pushTypeNew,"7".equals(pushTypeNew));
                        // Only pushType "7" triggers the broadcast query. Any other value,
                        // including a missing one, skips it.
                        if("7".equals(pushTypeNew)){
                            response.put("posNum",posNum);
                            response.put("merchantNum",merchatNum);
                            GetCurrentBoardcast.execute(response,isCloudPrint);
                        }
                    } catch (Throwable e) {
                        log.error("保活查询失败",e);
                    }
                    // The two steps have separate try blocks, so a failure in the broadcast step
                    // still lets PosBackendService run. Catching here also keeps the schedule
                    // alive, because a scheduled task that throws is not run again.
                    try{
                        // Uses the no-argument getInstance. MainActivity calls
                        // PosBackendService.getInstance(this) before it starts this service.
                        PosBackendService.getInstance().execute();
                        log.info("ForegroundService-Queue finished");
                    }catch (Exception e){
                        log.error("ForegroundService-Queue err",e);
                    }
                }
            }, 3, 3, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        log.info("sbn.getPackageName: " + sbn.getPackageName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createPool();
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which does not matter because it is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both locks are released together, matching acquireLock, which acquires them together.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wifiLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    public static class InnerService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            log.info("onCreate: ");
            // Enters the foreground with the same SERVICE_ID as the outer service and then stops
            // itself at once, so it lives only for the length of onCreate.
            startForeground(SERVICE_ID, new Notification());
            stopSelf();
        }
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
