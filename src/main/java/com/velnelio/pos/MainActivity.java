/*
 * Cordova entry activity that loads the web start page and then starts the POS app's native
 * services. onCreate stores the server URL, registers this activity as the shared context, and
 * starts the polling and update tasks. It then connects the device SDK services, starts the
 * foreground keep-alive service and starts the empty-gun poller. onDestroy disconnects the print
 * and card services, and getResources applies a default configuration on every call.
 */
package com.velnelio.pos;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.velnelio.common.GetCurrentEmptyGun;
import com.velnelio.rabbitmq.RabbitmqService;
import com.velnelio.service.PosBackendService;
import com.velnelio.upos.UposDeviceNo;
import com.velnelio.util.Constant;
import com.velnelio.util.LandiUtil;
import com.velnelio.util.ScheduleManager;
import com.velnelio.util.SunmiCardUtil;
import com.velnelio.util.SunmiUtil;
import com.valbeto.kdxf_sdk.KdxfSdkUtil;
import com.valbeto.util.SPUtils;
import com.calmeto.YeepayBankService;

import org.apache.cordova.CordovaActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends CordovaActivity {
    private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

    private KdxfSdkUtil kdxfSdkUtil;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // When the extras set cdvStartInBackground, the task moves behind other apps, but all of
        // the setup below still runs.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        //利用WebView加载页面 首页
        log.info(launchUrl);
        loadUrl(launchUrl);

        try {
            log.info("https://pos.example/");
            // A non-empty custom URL wins; otherwise the default server address is stored. Either
            // way pos_server_url is rewritten on every launch.
            if (SPUtils.getParam(this, "cus_pos_server_url").isEmpty()) {
                SPUtils.saveParam(this, "pos_server_url", "https://pos.example/");
            } else {
                SPUtils.saveParam(this, "pos_server_url", SPUtils.getParam(this, "cus_pos_server_url"));
            }

            String appId=SPUtils.getParam(this,"velnelio_kdxf_appId");
            // The KdxfSdkUtil instance exists only when an appId has been saved, which is why
            // onDestroy checks it for null.
            if(!TextUtils.isEmpty(appId)){
                kdxfSdkUtil=KdxfSdkUtil.getInstance(this,appId);
            }
            // Code that reads Constant.getContext() sees this activity only after this line runs.
            // That includes the static initializers of FloatingWindowService and LifecycleHelper,
            // which read it when those classes load.
            Constant.setContext(this);//上下文关联
            UposDeviceNo.execute();// 启动轮询查询通道设备参数
            ScheduleManager.start();//版本更新任务
            // This inner try means a failure in any device SDK step skips the remaining SDK steps
            // but still lets the keep-alive service and the empty-gun poller start.
            try {
                PosBackendService.getInstance(this);
                startService(new Intent(this, RabbitmqService.class));
                SunmiUtil.getInstance().connectPrintService(this);//连接商米打印服务
                SunmiCardUtil.getInstance().connectPaySDKService(this);//启动商米银行卡服务
                YeepayBankService.getInstance().init();//初始化易宝服务
                LandiUtil.getInstance().getDeviceNum();//打印启动时联迪的设备
            } catch (Throwable e) {
                log.error("初始化失败", e);
            }
            //开启保活服务
            startService();
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            //启动轮询服务检测空枪状态
            GetCurrentEmptyGun.init(notificationManager);
        } catch (Throwable e) {
            log.error("初始化失败", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.info("========切换前台显示========"+launchUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.info("========切换后台服务========");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(kdxfSdkUtil!=null){
            kdxfSdkUtil.onDestroy();
        }
        try {
            // Both disconnects share one try, so if the print disconnect throws, the card service
            // is not disconnected.
            SunmiUtil.getInstance().disconnectPrintService(this);
            SunmiCardUtil.getInstance().disconnectPaySDKService();//断开银行卡启动服务
        } catch (Throwable e) {
            log.error("断开商米打印服务失败");
        }

    }

    /**
     * 使字体大小不受系统设置影响
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        // setToDefaults resets every field, including fontScale. updateConfiguration then applies
        // that default to the shared Resources each time they are requested.
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    //申请权限保活服务
    public void requestIgnoreBatteryOptimizations() {
        try {
            @SuppressLint("BatteryLife") Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName())); // 获取包名
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getMobileType() {
        return Build.MANUFACTURER;//手机品牌
    }
    //开始保活服务
    private void startService() {
        // 判断当前Build.VERSION.SDK_INT 如果SDK版本>=26；那么使用startForegroundService
        // 如果Android版本大于等于8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, startForegroundService is used, and ForegroundService.onCreate then
            // calls startForeground.
            startForegroundService(new Intent(this, ForegroundService.class));
        } else {
            startService(new Intent(this, ForegroundService.class));
        }
    }

    /**
     * 检查是否开启了悬浮窗权限
     */
    private boolean checkOverlayDisplayPermission(Context context) {
        boolean result = true;
        // The test is strictly greater than M, so on API 23 itself the method returns true without
        // calling Settings.canDrawOverlays.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            //SDK在23以上，可以使用Settings.canDrawOverlays?检查悬浮窗的开启情况
            result = Settings.canDrawOverlays(context);
        } else {
            return true;
        }
        return result;
    }


}
