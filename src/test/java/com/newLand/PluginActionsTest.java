/*
 * Tests the Cordova plugin actions end to end. Each test starts a local backend server from a seed
 * file and launches the app host, calls actions through the host, and checks the JSON replies, the
 * values saved with SPUtils and the state of the backend. Helpers wrap the usual init and login
 * requests, build extra servers from edited seed text, and parse the reply text. A few tests call
 * plugin classes directly with a CallbackContext that collects results and pumps the host while
 * waiting.
 */
package com.newLand;

import static com.velnelio.run.TestSupport.TERMINAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valbeto.util.DesUtil;
import com.valbeto.util.SPUtils;
import com.valbeto.util.WrapperRspEntity;
import com.velnelio.common.PosInit;
import com.velnelio.common.PosLogin;
import com.velnelio.net.VelnelioService;
import com.velnelio.service.PosConsumeParam;
import com.velnelio.service.PosTopupParam;
import com.velnelio.service.TradesParam;
import com.velnelio.run.AppHost;
import com.velnelio.run.AppHost.Reply;
import com.velnelio.util.PermisionUtil;
import com.velnelio.util.SpeakUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PosBackendServer;

@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    private static final String SEED = "stubs/standin/backend-seed.json";
    private AppHost host;
    /**
     * other is a second server that a test builds from edited seed text; tearDown stops it when it
     * is set.
     */
    private PosBackendServer server, other;

    @Before
    public void setUp() {
        // SpeakUtil keeps static state that outlives a test, so its queue, flag and start time are
        // reset before each test.
        SpeakUtil.voiceLists.clear();
        SpeakUtil.speaking = false;
        SpeakUtil.startTime = 0;
        // Port 0 is passed, and every request uses baseUrl rather than a fixed port.
        server = PosBackendServer.start(0, SEED);
        host = new AppHost().launch();
    }

    @After
    public void tearDown() {
        server.stop();
        if (other != null) other.stop();
        SpeakUtil.speaking = false;
    }

    private Reply call(String action, String args) throws Exception {
        // Every action gets up to 15000 ms; a reply that never comes shows up as null, as
        // smallActionsAndArgumentChecks relies on.
        return host.call(action, args, 15000);
    }

    private String sp(String key) {
        return SPUtils.getParam(host.app(), key);
    }

    private static String text(Reply r) {
        // Fails, showing the reply, when there is no reply or when the reply is an error;
        // otherwise returns the payload text.
        assertTrue(String.valueOf(r), r != null && r.ok);
        return r.message;
    }

    private static JSONObject ok(Reply r) {
        return JSON.parseObject(text(r));
    }

    /**
     * Requires an error reply whose message is exactly the one given.
     */
    private static void assertError(String message, Reply r) {
        assertNotNull(r);
        assertFalse(r.message, r.ok);
        assertEquals(message, r.message);
    }

    private Reply init(PosBackendServer s, String posNum) throws Exception {
        // The merchant number is fixed and only posNum varies, so POS9999 tests a terminal that is
        // not registered.
        return call("initOrFindParam", "{\"newServerUrl\":\"" + s.baseUrl() + "\",\"merchantNum\":\"M20240001\",\"posNum\":\"" + posNum + "\"}");
    }

    private Reply login(String password) throws Exception {
        // TERMINAL is a JSON fragment from TestSupport, added after the password.
        return call("posLogin", "{\"loginName\":\"cashier01\",\"password\":\"" + password + "\"," + TERMINAL + "}");
    }

    private JSONObject initAndLogin(PosBackendServer s) throws Exception {
        ok(init(s, "POS0001"));
        return ok(login("123456"));
    }

    /**
     * Takes pairs of from/to strings and applies them in order as plain text replacements on the
     * seed, then writes the result to a temp file; an empty "to" deletes every match. An odd
     * number of arguments throws when the last "from" has no partner.
     */
    private PosBackendServer seeded(String... fromTo) throws Exception {
        File f = File.createTempFile("seed", ".json");
        f.deleteOnExit();
        String seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        for (int i = 0; i < fromTo.length; i += 2) seed = seed.replace(fromTo[i], fromTo[i + 1]);
        Files.write(f.toPath(), seed.getBytes(StandardCharsets.UTF_8));
        return PosBackendServer.start(0, f.getPath());
    }

    /**
     * The reply text is a JSON array of trades; an error reply fails inside text.
     */
    private JSONArray trades() throws Exception {
        return JSON.parseArray(text(call("getCurrentTrades", "{}")));
    }

    /**
     * Collects results from plugin code called directly rather than through host.call;
     * sendPluginResult is overridden so every outcome lands in the queue.
     */
    private class Results extends CallbackContext {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Results() throws Exception {
            super("direct", host.webView());
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Polls every 20 ms for up to 15 s, pumping the host between polls so work on the main
         * thread can deliver the result. It then requires an OK status and parses the message as
         * JSON.
         */
        JSONObject okJson() throws Exception {
            long end = System.currentTimeMillis() + 15000;
            PluginResult r;
            while ((r = results.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) host.pump();
            assertNotNull(r);
            // Status is compared by ordinal because getStatus returns an int; the message is shown
            // when it differs.
            assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
            return JSON.parseObject(r.getMessage());
        }
    }

    @Test
    public void initAndLoginStoreTheTerminalSettings() throws Exception {
        JSONObject init = ok(init(server, "POS0001"));
        assertEquals(1, init.getIntValue("ret"));
        assertEquals("8A1F0C3D5E7B92A4C6D8E0F13579BDF2", init.getString("workKey"));
        assertEquals("1", init.getString("style"));
        assertEquals("1.0.16", init.getString("appVersion"));
        assertEquals(server.baseUrl(), init.getString("serverUrl"));
        assertEquals(server.baseUrl(), sp("pos_server_url"));
        assertEquals(server.baseUrl(), sp("cus_pos_server_url"));
        assertEquals("127.0.0.1,5672,guest,guest,/,amq.direct,pos.terminal.queue.,pos.terminal.key.", sp("velnelio_rabbitmq_cfg"));
        assertEquals("7", sp("pushType"));
        assertEquals("POS0001", sp("velnelio_pos_num"));
        assertEquals("M20240001", sp("velnelio_merchant_num"));
        assertEquals("5f8e2c1a", sp("velnelio_kdxf_appId"));

        // Login stores the token, and stores the card key encrypted: decoding it with the merchant
        // number followed by the pos number must give the plain key.
        JSONObject login = ok(login("123456"));
        assertEquals(1, login.getIntValue("ret"));
        assertEquals(2, login.getIntValue("settlementStyle"));
        assertEquals("星河能源", login.getString("merchantName"));
        assertEquals(3, JSON.parseArray(login.getString("oilList")).size());
        assertEquals(login.getString("token"), sp("velnelio_pos_token"));
        assertEquals("061684EC5B8", DesUtil.decode("M20240001POS0001", sp("velnelio_mifareCardKey")));
        assertEquals("false", sp("isCloudPrint"));
        assertEquals("12", sp("pos_batchNum"));
        assertEquals("C000123", sp("pos_custId"));
        assertEquals("1", sp("pos_max_voice"));
        assertEquals("2", sp("pos_settlement_style"));
    }

    @Test
    public void loginDefaultsWhenTheBackendLeavesOutMaxVoiceOrSettlementStyle() throws Exception {
        // With these two keys cut from the seed text the backend leaves them out, and login falls
        // back to settlement style 1 and max voice 1.
        other = seeded("\"settlementStyle\": 2,", "", "\"maxVoice\": true,", "");
        JSONObject login = initAndLogin(other);
        assertEquals(1, login.getIntValue("settlementStyle"));
        assertFalse(login.containsKey("maxVoice"));
        assertEquals("1", sp("pos_settlement_style"));
        assertEquals("1", sp("pos_max_voice"));
        other.stop();
        // An explicit false is stored as 0, which shows that the 1 above comes from the default
        // and not from the seed.
        other = seeded("\"maxVoice\": true", "\"maxVoice\": false");
        initAndLogin(other);
        assertEquals("0", sp("pos_max_voice"));
    }

    @Test
    public void initAndLoginAnswerTheBackendsMessage() throws Exception {
        // A rejected init still stores the server URL but leaves the pos number empty.
        assertError("终端未登记: 商户号或终端号错误", init(server, "POS9999"));
        assertEquals(server.baseUrl(), sp("pos_server_url"));
        assertEquals("", sp("velnelio_pos_num"));
        ok(init(server, "POS0001"));
        assertError("用户名或密码错误", login("654321"));
        // A failed login stores no token.
        assertEquals("", sp("velnelio_pos_token"));
        // With merchantNum M1 in the arguments, login is refused with the unregistered-terminal
        // message, even after a good init.
        assertError("终端未登记: 商户号或终端号错误", call("posLogin", "{\"loginName\":\"cashier01\",\"password\":\"123456\",\"merchantNum\":\"M1\",\"posNum\":\"POS0001\"}"));
    }

    @Test
    public void logoutWithoutTokenAnswersAtOnceAndWithTokenEndsTheSession() throws Exception {
        // Before login there is no token, yet logout still answers ret 1.
        assertEquals(1, ok(call("posLogout", null)).getIntValue("ret"));
        String token = initAndLogin(server).getString("token");
        assertEquals(1, ok(call("posLogout", null)).getIntValue("ret"));
        assertEquals("", sp("velnelio_pos_token"));
        // The old token no longer works on the backend, which answers ret 3 for it.
        assertEquals(3, VelnelioService.getInstance().getCurrentTrades(token, new TradesParam()).getRet());
    }

    @Test
    public void setPosNeedNoticeThenGetCurrentTrades() throws Exception {
        initAndLogin(server);
        // Stores the notice type and, since batchNum is given, replaces the batch number saved at
        // login.
        assertEquals("成功", text(call("setPosNeedNotice", "{\"type\":\"1\",\"batchNum\":\"13\"}")));
        assertEquals("1", sp("pos_need_notice"));
        assertEquals("13", sp("pos_batchNum"));
        JSONArray trades = trades();
        assertEquals(2, trades.size());
        assertEquals("T202406010001", trades.getJSONObject(0).getString("tradeId"));
        assertEquals("T202406010002", trades.getJSONObject(1).getString("tradeId"));
        // An expired token and a bad server URL both give an empty list rather than an error
        // reply, because text asserts an ok reply.
        SPUtils.saveParam(host.app(), "velnelio_pos_token", "expired");
        assertEquals(0, trades().size());
        SPUtils.saveParam(host.app(), "pos_server_url", "http://127.0.0.1:1/");
        assertEquals(0, trades().size());
    }

    @Test
    public void topupAndConsumeAreRecordedByTheBackend() throws Exception {
        String token = initAndLogin(server).getString("token");
        call("setPosNeedNotice", "{\"type\":\"1\"}");
        PosTopupParam topup = new PosTopupParam();
        topup.setTradeId("TOPUP-1");
        topup.setAmount(new BigDecimal("50"));
        // Calls the backend service directly with the login token, not through the plugin; ret 1
        // means accepted.
        WrapperRspEntity<?> r = VelnelioService.getInstance().topup(token, topup);
        assertEquals(r.getMsg(), 1, r.getRet());
        PosConsumeParam consume = new PosConsumeParam();
        consume.setOrderId("ORDER-1");
        consume.setAmount(new BigDecimal("12.5"));
        r = VelnelioService.getInstance().consume(token, consume);
        assertEquals(r.getMsg(), 1, r.getRet());
        JSONArray trades = trades();
        // The two seeded trades come first, so the new ones sit at indexes 2 and 3; amounts come
        // back with two decimals, so 12.5 reads as 12.50.
        assertEquals(4, trades.size());
        assertEquals("topup 50.00 TOPUP-1", line(trades.getJSONObject(2)));
        assertEquals("consume 12.50 ORDER-1", line(trades.getJSONObject(3)));
    }

    private static String line(JSONObject t) {
        return t.getString("type") + " " + t.getString("amount") + " " + t.getString("orderId");
    }

    @Test
    public void oldInitAndLoginWorkOverRetrofit() throws Exception {
        // The old entry points answer through the CallbackContext, so Results collects their
        // answers and waits for them.
        Results init = new Results();
        PosInit.executeOld(JSON.parseObject("{\"newServerUrl\":\"" + server.baseUrl() + "\"," + TERMINAL + "}"), init);
        JSONObject i = init.okJson();
        assertEquals("8A1F0C3D5E7B92A4C6D8E0F13579BDF2", i.getString("workKey"));
        assertEquals(server.baseUrl(), i.getString("serverUrl"));
        assertEquals(server.baseUrl(), sp("pos_server_url"));
        assertEquals("7", sp("pushType"));
        Results login = new Results();
        PosLogin.executeOld(JSON.parseObject("{\"loginName\":\"cashier01\",\"password\":\"123456\"," + TERMINAL + "}"), login);
        JSONObject j = login.okJson();
        assertEquals(j.getString("token"), sp("velnelio_pos_token"));
        // Here the encrypted key is taken from the reply instead of from storage.
        assertEquals("061684EC5B8", DesUtil.decode("M20240001POS0001", j.getString("mifareCardKey")));
        assertEquals("POS0001", sp("velnelio_pos_num"));
    }

    @Test
    public void speakQueuesTheTextAsType202() throws Exception {
        // With speaking already set, the item stays in the queue for peek to find; it is queued
        // with type 202 although the caller sent 5.
        SpeakUtil.speaking = true;
        assertEquals("成功", text(call("speak", "{\"content\":\"加油到账\",\"type\":5}")));
        JSONObject item = SpeakUtil.voiceLists.peek();
        assertEquals("加油到账", item.getString("content"));
        assertEquals(202, item.getIntValue("type"));
    }

    @Test
    public void startManageOpensTheSystemSettingsOrSaysItCannot() throws Exception {
        // The action answers success either way; either a started activity or a toast counts.
        assertEquals("成功", text(call("startManage", "{}")));
        Intent started = shadowOf(host.app()).getNextStartedActivity();
        assertTrue(started != null || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void smallActionsAndArgumentChecks() throws Exception {
        // stopNum sends no reply, so the call returns null after 1000 ms.
        assertNull(host.call("stopNum", "{}", 1000));
        assertEquals("1.0.16", ok(call("getAVersion", null)).getString("appVersion"));
        text(call("startPrintService", null));
        assertEquals("1", sp("velnelio_remote_print"));
        text(call("stopPrintService", null));
        assertEquals("0", sp("velnelio_remote_print"));
        // Unknown actions and the consumeGetStatus argument checks answer errors that name the bad
        // field: type must be present and valid (4 is refused), and orderId is required.
        assertError("不支持的操作", call("noSuchAction", "{}"));
        assertError("参数错误,请联系管理员[type]", call("consumeGetStatus", "{\"orderId\":\"O1\"}"));
        assertError("参数错误,请联系管理员[type]", call("consumeGetStatus", "{\"type\":\"4\",\"orderId\":\"O1\"}"));
        assertError("参数错误,请联系管理员[orderId]", call("consumeGetStatus", "{\"type\":\"2\"}"));
        Results r = new Results();
        // A JSON array holding a plain string instead of an object makes execute return false. The
        // error result is already queued without any wait, so it is sent on this thread.
        assertFalse(host.webView().getPluginManager().getPlugin("newLandPrint").execute("speak", new org.json.JSONArray("[\"text\"]"), r));
        PluginResult error = r.results.poll();
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("数据格式转换错误", error.getStrMessage());
    }

    @Test
    public void storagePermissionAndBatteryExemptionAreRequested() throws Exception {
        // No request has been made before hasPermission. Called without the grant, it returns
        // false and also asks for storage with code 1111.
        assertNull(shadowOf(host.activity()).getLastRequestedPermission());
        assertFalse(PermisionUtil.hasPermission());
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(1111, asked.requestCode);
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermisionUtil.hasPermission());
        while (shadowOf(host.app()).getNextStartedActivity() != null) ;
        host.activity().requestIgnoreBatteryOptimizations();
        Intent intent = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:" + host.app().getPackageName(), intent.getDataString());
    }
}
