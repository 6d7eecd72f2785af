/*
 * Drives the app under Robolectric from the test thread. launch() builds MainActivity and
 * completes its page load by hand, and call() runs newLandPrint actions whose replies land in a
 * queue. pump() is the one place where posted main-thread work runs and where service starts and
 * stops recorded by Robolectric become created or destroyed controllers in services. await() and
 * run() pump in a loop, so work on the main thread only moves forward while one of them runs.
 * background, foreground and restart move the activity through its lifecycle and pump after each
 * step.
 */
package com.velnelio.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnelio.pos.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does Android's part for the app under Robolectric: launches MainActivity (the manifest's
 * Application is already created), runs the services the app starts and stops, runs work posted
 * to the main thread, and calls the page's plugin as cordova.exec does.
 */
public class AppHost {

    /** A plugin reply: ok, and the message as text. */
    public static class Reply {
        /**
         * Names the call that produced the reply, so one queue can collect replies from several
         * calls.
         */
        public final String action;
        public final boolean ok;
        public final String message;

        Reply(String action, boolean ok, String message) {
            this.action = action;
            this.ok = ok;
            this.message = message;
        }

        @Override
        public String toString() {
            return (ok ? "OK " : "ERROR ") + message;
        }
    }

    /**
     * Running services by class name, in start order. isRunning reads this map, not Android's
     * state.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private ActivityController<MainActivity> activity;
    /**
     * Makes each CallbackContext id unique within this host.
     */
    private int callId;

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public MainActivity activity() {
        return activity.get();
    }

    public AppHost launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // anything is pumped.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        try {
            // The page loads as a WebView would load it, so Cordova's load time-out does not fire.
            WebView view = (WebView) webView().getView();
            WebViewClient client = shadowOf(view).getWebViewClient();
            client.onPageStarted(view, view.getUrl(), null);
            client.onPageFinished(view, view.getUrl());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        pump();
        return this;
    }

    /** Runs the main thread's posted work and the services started or stopped meanwhile. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Stops are handled before starts, so a service that is stopped and then started again in
        // one pass is destroyed and then created anew.
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            start(intent);
        }
        // Iterates over a copy of the keys, because destroy removes entries from services.
        for (String name : new ArrayList<>(services.keySet())) {
            // A stopSelf() is seen through the flag on the service's shadow and ends the service
            // here.
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
        // A second idle runs the work that the create, start and destroy calls above posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run for the given time, pumping as it goes. */
    public void run(long millis) {
        // Based on wall-clock time, and at least one pump runs even for 0. run(120) pumps at about
        // 0, 50 and 100 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                // Loads and initializes the class named in the intent.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name, true, getClass().getClassLoader());
                System.out.println("== service " + type.getSimpleName() + " created");
                // create() runs onCreate once. Later starts reuse this controller.
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            }
            // startId is the number of services running, not a per-service counter: with two
            // services running, every start passes 2.
            controller.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void destroy(String name) {
        // Removed first, so an unknown name does nothing.
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            System.out.println("== service " + controller.get().getClass().getSimpleName() + " destroyed");
            controller.destroy();
        }
    }

    public boolean isRunning(Class<? extends Service> service) {
        return services.containsKey(service.getName());
    }

    /** Calls newLandPrint's action with the given arguments (a JSON array's inside); replies go to the queue. */
    public void call(String action, String args, BlockingQueue<Reply> replies) throws Exception {
        CordovaWebView webView = webView();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("newLandPrint");
        // args goes inside brackets, so 1,"a" becomes [1,"a"] and null gives an empty array. A
        // malformed string throws JSONException.
        plugin.execute(action, new JSONArray("[" + (args == null ? "" : args) + "]"), new CallbackContext("newLandPrint" + (++callId), webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // String results keep their raw text. Other types use getMessage, their encoded
                // form.
                String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
                // ok is true only for Status.OK. NO_RESULT and every error status count as not ok.
                replies.add(new Reply(action, result.getStatus() == PluginResult.Status.OK.ordinal(), message));
            }
        });
    }

    /** Calls the action and waits, pumping, for its first reply (null if none comes in time). */
    public Reply call(String action, String args, long timeoutMillis) throws Exception {
        BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
        call(action, args, replies);
        return await(replies, timeoutMillis);
    }

    public Reply await(BlockingQueue<Reply> replies, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        Reply reply;
        // Polls every 20 ms and pumps between polls, so main-thread work that sends the reply can
        // run. Returns null once the timeout passes with nothing queued.
        while ((reply = replies.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
            pump();
        }
        return reply;
    }

    public CordovaWebView webView() throws Exception {
        // appView is read by reflection from CordovaActivity's field on the current activity.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity.get());
    }

    public void background() {
        // Takes the activity to stopped, as when the app leaves the screen, then pumps so work
        // posted by lifecycle watchers runs.
        activity.pause().stop();
        pump();
    }

    public void foreground() {
        activity.restart().resume();
        pump();
    }

    /** Closes the app's activity and launches it again; the process, its settings and services stay. */
    public void restart() {
        // Only the activity is destroyed. The Application, its settings and the services in the
        // map stay, and launch() builds a fresh MainActivity.
        activity.pause().stop().destroy();
        pump();
        launch();
    }

    public List<String> notifications() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> lines = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Title and text come from each notification's extras. A missing one prints as null.
            lines.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return lines;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than throwing, so the caller's loop goes on.
            Thread.currentThread().interrupt();
        }
    }
}
