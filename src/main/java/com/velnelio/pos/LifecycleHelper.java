/*
 * Tracks whether any activity of the app is started and switches between two modes. When the first
 * activity starts, it stops FloatingWindowService and starts a 3-second task that reloads the POS
 * and merchant numbers from preferences while posNum is still blank. When the last activity stops,
 * it shuts that task down and starts FloatingWindowService again. getInstance returns one shared
 * instance, and register must be called with the Application to install the callbacks.
 */
package com.velnelio.pos;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.velnelio.util.Constant;
import com.velnelio.util.NamedThreadFactory;
import com.valbeto.util.SPUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 利用生命周期判断当前app在前台还是后台
 */
public class LifecycleHelper {

    private static LifecycleHelper lifecycleHelper;
    /**
     * Counts started activities, and 0 means the app is in the background. Counting in
     * onActivityStarted and onActivityStopped means that moving between two of the app's
     * activities passes through 2 and never reaches 0.
     */
    private int rusumeActivityCount = 0;
    /**
     * These values are read once when the class loads, so Constant's context must already be set
     * before this class is first used.
     */
    private static String posNum=SPUtils.getParam(Constant.getContext(), "velnelio_pos_num");
    private static String merchatNum=SPUtils.getParam(Constant.getContext(), "velnelio_merchant_num");
    private static String pushType=SPUtils.getParam(Constant.getContext(), "pushType");
    private ScheduledExecutorService executorLiveService;
    private static JSONObject response=new JSONObject();
    public static LifecycleHelper getInstance(){
        if (lifecycleHelper == null){
            lifecycleHelper = new LifecycleHelper();
        }
        return lifecycleHelper;
    }

    public void register(final Application application){
        // response first gets whatever values were read at class load, possibly blank. The
        // scheduled task overwrites them once preferences hold a posNum.
        response.put("posNum",posNum);
        response.put("merchantNum",merchatNum);
        if (application != null) {
            application.registerActivityLifecycleCallbacks(
                    new ActivityLifecycleCallbacksAdapter(){
                        @Override
                        public void onActivityStarted(Activity activity) {
                            // The post-increment compares the old value, so only the change from 0
                            // to 1 enters this branch.
                            if (rusumeActivityCount++ == 0){
                                Log.d("LifecycleHelper", "后台 --> 前台");
                                activity.stopService(new Intent(application, FloatingWindowService.class));
                                // A new executor is created each time the app comes to the
                                // foreground. The previous one was shut down when the count last
                                // fell to 0.
                                executorLiveService=Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("float-live-window-service-starter"));
                                executorLiveService.scheduleWithFixedDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("executorService", "前台");
                                        // Once posNum is non-blank the task does nothing more,
                                        // though it keeps running every 3 seconds until it is shut
                                        // down.
                                        if(Constant.isBlank(posNum)){
                                            posNum=SPUtils.getParam(Constant.getContext(), "velnelio_pos_num");
                                            merchatNum=SPUtils.getParam(Constant.getContext(), "velnelio_merchant_num");
                                            response.put("posNum",posNum);
                                            response.put("merchantNum",merchatNum);
                                        }
                                    }
                                }, 0, 3, TimeUnit.SECONDS);
                            }
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                            // The pre-decrement means this branch runs only when the count falls
                            // from 1 to 0.
                            if (--rusumeActivityCount == 0){
                                Log.d("LifecycleHelper", "前台 --> 后台");
                                if(executorLiveService!=null){
                                    executorLiveService.shutdown();
                                }
                                activity.startService(new Intent(application, FloatingWindowService.class));
                            }
                        }
                    }
            );
        }
    }
}
