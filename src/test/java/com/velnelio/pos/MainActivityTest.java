/*
 * Launches the app once to check startup: the newLandPrint plugin resolves to its class, no
 * initialization failure is logged, the default server address and serial number are stored, and
 * the foreground service runs. After a restart, a custom server address saved in
 * cus_pos_server_url must replace pos_server_url.
 */
package com.velnelio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.newLand.newLandPrint;
import com.valbeto.util.SPUtils;
import com.velnelio.run.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndResolvesThePlugin() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Robolectric's Android log is sent to a buffer, so startup failures can be searched for
        // in the text.
        ShadowLog.stream = new PrintStream(log, true, "UTF-8");
        AppHost host = new AppHost().launch();
        assertTrue(host.webView().getPluginManager().getPlugin("newLandPrint") instanceof newLandPrint);
        assertFalse(log.toString("UTF-8"), log.toString("UTF-8").contains("初始化失败"));
        assertEquals("https://pos.example/", SPUtils.getParam(host.app(), "pos_server_url"));
        assertEquals("UPOS0000000001", SPUtils.getParam(host.app(), "velnelio_pos_sn"));
        assertTrue(host.isRunning(ForegroundService.class));

        // The custom address must win over the default on the next launch, so it is saved before
        // restart and read back after.
        SPUtils.saveParam(host.app(), "cus_pos_server_url", "http://127.0.0.1:1/");
        host.restart();
        assertEquals("http://127.0.0.1:1/", SPUtils.getParam(host.app(), "pos_server_url"));
    }
}
