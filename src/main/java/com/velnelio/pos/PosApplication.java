/*
 * Application start-up. Stores the context first, then sets up INFO-level logging under external
 * storage, then registers the lifecycle watch.
 */
package com.velnelio.pos;

import android.app.Application;
import android.os.Environment;

import com.velnelio.log.LogConfigurator;
import com.velnelio.util.Constant;

import org.apache.log4j.Level;

/**
 * The app's start: context, client log under external storage, and the foreground/background
 * watch that shows the floating window.
 */
public class PosApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Done first, so Constant.getContext() is set for everything that follows in start-up.
        Constant.setContext(this);
        LogConfigurator.configLog(Environment.getExternalStorageDirectory(), false, Level.INFO);
        LifecycleHelper.getInstance().register(this);
    }
}
