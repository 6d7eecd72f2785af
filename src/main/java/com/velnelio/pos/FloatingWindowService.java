/*
 * Shows a small draggable overlay window while the service runs and keeps the POS and merchant
 * numbers in a shared JSON object. onStartCommand inflates and adds the view only on the first
 * start, because floatView stays non-null after that, and it writes posNum and merchantNum into
 * the static response on every start. initUi sizes the window from the screen, attaches a touch
 * listener that moves it, and starts a single-thread scheduler. onDestroy shuts that scheduler
 * down and removes the view.
 */
package com.velnelio.pos;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.velnelio.util.Constant;
import com.velnelio.util.NamedThreadFactory;
import com.valbeto.util.SPUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 悬浮窗口Demo通过Service服务管理悬浮窗口内容
 */
public class FloatingWindowService extends Service {

    // 悬浮窗口视图
    private View floatView;
    private WindowManager windowManager;
    /**
     * Static initializers run once, when the class is first loaded. These two values therefore
     * come from preferences at that moment, and later changes to those preferences are not seen
     * here.
     */
    private static String posNum=SPUtils.getParam(Constant.getContext(), "velnelio_pos_num");
    private static String merchatNum=SPUtils.getParam(Constant.getContext(), "velnelio_merchant_num");
    private static JSONObject response=new JSONObject();
    private ScheduledExecutorService executorService;
    private long mLastTime = 0;
    private long mCurTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is driven only by start and stop
        // calls.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.d("FloatingWindowService","onStartCommand "+startId);
        if(floatView==null){
            Log.d("FloatingWindowService","onStartCommand: 创建悬浮窗");
            initUi();
        }
        response.put("posNum",posNum);
        response.put("merchantNum",merchatNum);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("FloatingWindowService", "onDestroy");
        if(executorService!=null){
            // After shutdown no further periodic runs start, so the scheduled task ends together
            // with the service.
            executorService.shutdown();
        }
        stopSelf();
        windowManager.removeView(floatView);
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initUi(){
        Context context=getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidthPixels = metrics.widthPixels;
        int screenHeightPixels = metrics.heightPixels;
        windowManager=(WindowManager)getSystemService(Service.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        floatView = inflater.inflate(R.layout.floating_window, null);
        int type ;
        // From API 26 on, an overlay needs TYPE_APPLICATION_OVERLAY. Older releases use
        // TYPE_PHONE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            type= WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ;
        }else {
            type=WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Width and height are fractions of the screen size, so a 1080 x 1920 display gives a 324
        // x 192 pixel window. FLAG_NOT_FOCUSABLE leaves key input with the window underneath.
        final WindowManager.LayoutParams floatLp = new WindowManager.LayoutParams((int)(screenWidthPixels * 0.3F), (int)(screenHeightPixels * 0.1F), type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);//禁止键盘输入
        // With TOP|START gravity, x and y are offsets from the top-left corner, which is what the
        // drag arithmetic below assumes.
        floatLp.gravity = Gravity.TOP | Gravity.START;
        floatLp.x = 0;
        floatLp.y = 0;
        windowManager.addView(floatView, floatLp);
        floatView.setOnTouchListener(new View.OnTouchListener() {
            double x;
            double y;
            double px;
            double py;
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    // Records the window position and the finger's raw screen position at
                    // touch-down. Raw coordinates are used because the view itself moves during
                    // the drag, so view-relative positions would shift under the finger.
                    case MotionEvent.ACTION_DOWN:{
                        x=floatLp.x;
                        y=floatLp.y;
                        px=event.getRawX();
                        py=event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        // The new position is the start position plus the finger's travel. A
                        // window at (0, 0) with the finger down at (100, 300) and now at (160,
                        // 350) moves to (60, 50).
                        floatLp.x= (int) (x+event.getRawX()-px);
                        floatLp.y= (int) (y+event.getRawY()-py);
                        windowManager.updateViewLayout(floatView,floatLp);
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
        // The task first runs after 5 seconds and then every 5 seconds after each run ends.
        executorService= Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("float-window-service-starter"));
        executorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                View view = floatView;
            }
        }, 5, 5, TimeUnit.SECONDS);
    }
}
