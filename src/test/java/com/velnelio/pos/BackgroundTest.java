package com.velnelio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.valbeto.util.SPUtils;
import com.velnelio.common.GetCurrentBoardcast;
import com.velnelio.common.GetCurrentEmptyGun;
import com.velnelio.run.AppHost;
import com.velnelio.run.TestSupport;
import com.velnelio.upos.UposPrint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;

import standin.PosBackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Default wait in milliseconds for backend calls and output.
     */
    private static final long T = 20000;
    private static final String TTS1 = "[iFlytek TTS] 今日92号汽油降价0.10元", TTS2 = "[iFlytek TTS] 收款300.00元";
    private PosBackendServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetQueues();
        set(LifecycleHelper.getInstance(), "rusumeActivityCount", 0);
        // stdout is teed so the TTS, printer and backend lines can be counted; tearDown restores
        // it.
        TestSupport.teeStdout();
        host = new AppHost().launch();
    }

    @After
    public void tearDown() {
        TestSupport.restoreStdout();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void floatingWindowShowsInBackgroundIsDraggableAndGoesInForeground() throws Exception {
        assertFalse(host.isRunning(FloatingWindowService.class));
        host.background();
        assertTrue(host.isRunning(FloatingWindowService.class));
        Service service = service(FloatingWindowService.class);
        View view = (View) get(service, "floatView");
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(wm.getViews().contains(view));
        // Dragging from (10,10) to (40,70) must move the window by the difference, so x becomes 30
        // and y 60.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 70, 0));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(30, lp.x);
        assertEquals(60, lp.y);
        // Returning to the foreground must stop the service and remove its view from the window
        // manager.
        host.foreground();
        assertFalse(host.isRunning(FloatingWindowService.class));
        assertFalse(wm.getViews().contains(view));
    }

    @Test
    public void keepAliveServiceHoldsLocksAndAnnouncesEachBroadcastOnce() throws Exception {
        assertTrue(host.isRunning(ForegroundService.class));
        assertEquals(1, shadowOf(service(ForegroundService.class)).getLastForegroundNotificationId());
        assertNotNull(shadowOf(nm()).getNotification(1));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf((WifiManager) host.app().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        Intent started, battery = null;
        // Drains every started activity so the battery-optimization request is found whatever else
        // was launched first; its data must be package: plus the app's package name.
        while ((started = shadowOf(host.app()).getNextStartedActivity()) != null) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(started.getAction())) {
                battery = started;
            }
        }
        assertEquals("package:" + host.app().getPackageName(), battery.getDataString());
        // Notice type "1" turns on the broadcast poller, whose two announcements must be both
        // spoken and printed.
        login("1");
        assertTrue(awaitOut(T, TTS1, TTS2, "[UPOS printer] 今日92号汽油降价0.10元", "[UPOS printer] 收款300.00元"));
        // Running on for another 3.5 s, so further polls happen, must leave each line at exactly
        // one occurrence.
        host.run(3500);
        for (String line : new String[]{TTS1, TTS2, "[UPOS printer] 今日92号汽油降价0.10元", "[UPOS printer] 收款300.00元"}) {
            assertEquals(line, 1, count(line));
        }
    }

    @Test
    public void emptyGunNotificationsOpenMainActivity() throws Exception {
        assertNotNull(nm().getNotificationChannel("channel_current_empty_gun"));
        login("1");
        GetCurrentEmptyGun.execute();
        // notification finds the posted notification by the end of its text; a miss throws and
        // lists everything posted.
        Notification gun = notification("1,3油枪空闲");
        assertEquals("绑定油枪通知", gun.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("channel_current_empty_gun", gun.getChannelId());
        assertTrue(shadowOf(gun.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(gun.contentIntent).getSavedIntent().getComponent().getClassName());
        // The tap intent must open MainActivity with action bindEmptyGun.
        assertEquals("bindEmptyGun", shadowOf(gun.contentIntent).getSavedIntent().getStringExtra("action"));
        GetCurrentEmptyGun.execute1();
        assertNotNull(notification("1/2/3油枪空闲"));
    }

    @Test
    public void pollersNeedTokenNoticeAndSettlementStyleAndCloudPrintOnlySpeaks() throws Exception {
        init();
        JSONObject p = new JSONObject().fluentPut("posNum", "POS0001").fluentPut("merchantNum", "M20240001");
        // First round with no login at all, second after a login with notice "0": neither may
        // start a poll or answer getCurrentTrades within 1000 ms.
        for (int i = 0; i < 2; i++) {
            GetCurrentBoardcast.execute(p, "false");
            GetCurrentEmptyGun.execute();
            assertNull(host.call("getCurrentTrades", "{}", 1000));
            if (i == 0) {
                login("0");
            }
        }
        // The prefix also matches longer paths such as getCurrentEmptyGun, so zero means none of
        // those endpoints was hit.
        assertEquals(0, count("[backend] api/pos/common/getCurrent"));
        // With settlement style "1" the empty-gun poll must stay silent even with notice on, and
        // with cloud print on, broadcasts are spoken but never printed.
        SPUtils.saveParam(host.app(), "pos_settlement_style", "1");
        SPUtils.saveParam(host.app(), "isCloudPrint", "true");
        assertTrue(host.call("setPosNeedNotice", "{\"type\":\"1\"}", T).ok);
        GetCurrentEmptyGun.execute();
        assertEquals(0, count("[backend] api/pos/common/getCurrentEmptyGun"));
        assertTrue(host.call("getCurrentTrades", "{}", T).message.contains("T202406010002"));
        assertTrue(awaitOut(T, TTS1, TTS2));
        host.run(2500);
        // Waits 2.5 s after the speech before checking that no printer line and no queued print
        // job appeared.
        assertEquals(0, count("[UPOS printer]"));
        assertTrue(UposPrint.messagelist.isEmpty());
    }

    /**
     * Starts the backend on a free port seeded from the JSON stub and points the app at it through
     * initOrFindParam.
     */
    private void init() throws Exception {
        server = PosBackendServer.start(0, "stubs/standin/backend-seed.json");
        assertTrue(host.call("initOrFindParam", "{\"newServerUrl\":\"" + server.baseUrl() + "\"," + TestSupport.TERMINAL + "}", T).ok);
    }

    /**
     * Starts the backend on first use, then logs in as cashier01 and sets the notice type, each
     * call checked for success.
     */
    private void login(String notice) throws Exception {
        if (server == null) {
            init();
        }
        assertTrue(host.call("posLogin", "{\"loginName\":\"cashier01\",\"password\":\"123456\"," + TestSupport.TERMINAL + "}", T).ok);
        assertTrue(host.call("setPosNeedNotice", "{\"type\":\"" + notice + "\"}", T).ok);
    }

    private NotificationManager nm() {
        return (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(String textEnd) {
        for (Notification n : shadowOf(nm()).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null && text.toString().endsWith(textEnd)) {
                return n;
            }
        }
        throw new AssertionError(textEnd + " not in " + host.notifications());
    }

    private String out() {
        return TestSupport.output();
    }

    /**
     * Counts non-overlapping occurrences: limit -1 keeps trailing empty pieces, so "ab ab" split
     * on "ab" gives three pieces and a count of 2.
     */
    private int count(String s) {
        return out().split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    /**
     * Advances the app 200 ms at a time until every line has appeared or ms has passed; returns
     * false on timeout.
     */
    private boolean awaitOut(long ms, String... lines) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            host.run(200);
            boolean all = true;
            for (String l : lines) {
                all &= out().contains(l);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Service service(Class<? extends Service> type) throws Exception {
        return ((Map<String, ServiceController<?>>) get(host, "services")).get(type.getName()).get();
    }

    /**
     * getDeclaredField searches only the object's own class, so the field must be declared there
     * and not in a superclass.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }
}
