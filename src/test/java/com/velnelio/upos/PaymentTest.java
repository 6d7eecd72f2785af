package com.velnelio.upos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valbeto.util.CallBack;
import com.velnelio.pos.LoadingDialog;
import com.velnelio.run.AppHost;
import com.velnelio.run.TestSupport;
import com.velnelio.service.PosBackendService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PosBackendServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The same body TestSupport.login sends; used to log in again after posLogout.
     */
    private static final String LOGIN = "{\"loginName\":\"cashier01\",\"password\":\"123456\",\"merchantNum\":\"M20240001\",\"posNum\":\"POS0001\"}";
    private PosBackendServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetQueues();
        TestSupport.teeStdout();
        server = PosBackendServer.start(0, "stubs/standin/backend-seed.json");
        host = new AppHost().launch();
        TestSupport.login(host, server);
    }

    @After
    public void tearDown() {
        TestSupport.restoreStdout();
        // Some tests set pos.device, so it is cleared for the next launch. isPrinting is reset
        // because consumeByUpos refuses to pay while it is true.
        System.clearProperty("pos.device");
        UposPrint.isPrinting = false;
        server.stop();
    }

    /**
     * Waits up to 5 s. A null reply means the app never answered, and the test fails with the
     * action and body in the message.
     */
    private AppHost.Reply call(String action, String json) throws Exception {
        AppHost.Reply r = host.call(action, json, 5000);
        assertNotNull(action + " " + json + ": no reply", r);
        return r;
    }

    private String ok(String action, String json) throws Exception {
        AppHost.Reply r = call(action, json);
        assertTrue(action + " " + json + ": " + r, r.ok);
        return r.message;
    }

    private String err(String action, String json) throws Exception {
        AppHost.Reply r = call(action, json);
        assertFalse(action + " " + json + ": " + r, r.ok);
        return r.message;
    }

    /**
     * JSONObject(true) keeps keys in insertion order. fastjson leaves out null values when
     * serializing, so passing null drops the key; this is how tests send a missing type, orderId
     * or tradeId. type is an Object so tests can send either "1" or 1.
     */
    private static String pay(String payType, Object type, String amount, String orderId, String tradeId) {
        JSONObject o = new JSONObject(true);
        o.put("payType", payType);
        o.put("type", type);
        o.put("payAmount", amount);
        o.put("orderId", orderId);
        o.put("tradeId", tradeId);
        return o.toJSONString();
    }

    private String out() {
        return TestSupport.output();
    }

    /**
     * Runs the host loop in 100 ms steps so queued pushes get retried. On timeout the failure
     * lists the keys still queued.
     */
    private void awaitQueueEmpty(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!PosBackendService.queueList.isEmpty() && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertTrue("still queued: " + PosBackendService.queueList.keySet(), PosBackendService.queueList.isEmpty());
    }

    /** The backend's trade with that tradeId or orderId, from the page's getCurrentTrades. */
    private JSONObject trade(String id) throws Exception {
        // Each lookup sets the notice flag first, then scans the whole list the page receives.
        ok("setPosNeedNotice", "{\"type\":\"1\"}");
        JSONArray trades = JSON.parseArray(ok("getCurrentTrades", "{}"));
        for (int i = 0; i < trades.size(); i++) {
            JSONObject t = trades.getJSONObject(i);
            // Matching either id lets a test look up a trade by orderId even when a tradeId was
            // also sent. It also finds trades sent with no tradeId.
            if (id.equals(t.getString("tradeId")) || id.equals(t.getString("orderId"))) {
                return t;
            }
        }
        throw new AssertionError("no trade " + id + " in " + trades);
    }

    /** Counts UposRepeal's loading dialogs only: Cordova shows its own AlertDialog when the page load times out. */
    private void assertLoadingShownAndClosed(int times) {
        // Pumps first so pending dismissals run. getShownDialogs accumulates across the test, so
        // the expected count is cumulative.
        host.pump();
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingDialog) {
                shown++;
                assertFalse("loading dialog still showing", d.isShowing());
            }
        }
        assertEquals(times, shown);
    }

    /**
     * Calls UposGetStatus directly, bypassing AppHost, because the callback can fire several times
     * while it retries. Each call is queued with an OK or ERROR prefix, in order.
     */
    private static BlockingQueue<String> query(JSONObject obj) {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        UposGetStatus.execute(obj, new CallBack() {
            @Override
            public void success(String msg) {
                q.add("OK " + msg);
            }

            @Override
            public void error(String msg) {
                q.add("ERROR " + msg);
            }
        });
        return q;
    }

    /**
     * Collects up to n messages within one shared deadline. When the time is up, poll returns null
     * and the list comes back short.
     */
    private static List<String> take(BlockingQueue<String> q, int n, long ms) throws InterruptedException {
        List<String> got = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        String m;
        while (got.size() < n && (m = q.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            got.add(m);
        }
        return got;
    }

    @Test
    public void consumeByUposPaysWithEachPayType() throws Exception {
        JSONObject card = JSON.parseObject(ok("consumeByUpos", pay("bankCard", "1", "12.34", "O-B14-BC", "T-B14-BC")));
        assertEquals(0, card.getIntValue("resultCode"));
        assertEquals("T-B14-BC", card.getString("customerOrderNumber"));
        assertTrue(out().contains("[Yeepay] sale order=T-B14-BC amount=12.34 result=00 approved"));

        JSONObject pin = JSON.parseObject(ok("consumeByUpos", pay("bankCardPsw", 1, "5.00", "O-B14-PW", null)));
        assertEquals("00", pin.getString("resCode"));
        assertEquals("O-B14-PW", pin.getString("extOrderNo"));
        assertTrue(out().contains("[UMS pay] 凭密消费 extOrderNo=O-B14-PW amt=500 approved"));

        JSONObject scan = JSON.parseObject(ok("consumeByUpos", pay("wechat", "1", "3.00", "O-B14-SC", null)));
        assertEquals("O-B14-SC", scan.getString("extOrderNo"));
        assertTrue(out().contains("[UMS pay] 扫码消费 extOrderNo=O-B14-SC amt=300 approved"));

        // consumeGetStatus as a payType routes a status lookup through consumeByUpos; the null
        // amount is left out.
        JSONObject status = JSON.parseObject(ok("consumeByUpos", pay("consumeGetStatus", "1", null, "O-B14-SC", null)));
        assertEquals("O-B14-SC", status.getString("extOrderNo"));
        assertTrue(out().contains("[UMS pay] 交易明细 extOrderNo=O-B14-SC found amt=300"));

        awaitQueueEmpty(3000);
        assertEquals("12.34", trade("O-B14-BC").getString("amount"));
        assertEquals("5.00", trade("O-B14-PW").getString("amount"));
        assertEquals("paid", trade("O-B14-SC").getString("status"));
    }

    @Test
    public void cancelByUposVoidsAPaidTradeAndPushesTheRepeal() throws Exception {
        // Pays and pushes first, so the backend holds the trade that the void fetches through
        // getForUposData.
        ok("consumeByUpos", pay("bankCard", "1", "200.00", "O202406010001", "T202406010001"));
        awaitQueueEmpty(3000);
        String ids = "{\"tradeId\":\"T202406010001\",\"orderId\":\"O202406010001\"}";
        JSONObject voided = JSON.parseObject(ok("cancelByUpos", ids));
        assertEquals("4", voided.getString("businessType"));
        assertEquals("T202406010001", voided.getString("customerOrderNumber"));
        assertLoadingShownAndClosed(1);
        assertTrue(out().contains("[backend] api/pos/common/getForUposData -> ret 1"));
        assertTrue(out().contains("[Yeepay] void order=T202406010001 amount=200.00 result=00 approved"));
        awaitQueueEmpty(3000);
        assertEquals("voided", trade("T202406010001").getString("status"));

        // A repeated void is refused by the terminal, and an unknown tradeId is refused by the
        // backend lookup. Each still shows and closes a loading dialog: 1 + 2 = 3.
        assertEquals("order already voided: T202406010001[E06]", err("cancelByUpos", ids));
        assertEquals("交易不存在: T-NONE", err("cancelByUpos", "{\"tradeId\":\"T-NONE\",\"orderId\":\"O-NONE\"}"));
        assertLoadingShownAndClosed(3);
        // Parameter errors are numbered: [1] for a blank tradeId, [2] for a missing orderId.
        assertEquals("撤销参数错误[1]", err("cancelByUpos", "{\"tradeId\":\" \",\"orderId\":\"O1\"}"));
        assertEquals("撤销参数错误[2]", err("cancelByUpos", "{\"tradeId\":\"T1\"}"));
    }

    @Test
    public void consumeGetStatusAnswersTheTerminalRecord() throws Exception {
        ok("consumeByUpos", pay("scan", "1", "8.00", "O-B16", null));
        awaitQueueEmpty(3000);
        JSONObject found = JSON.parseObject(ok("consumeGetStatus", "{\"type\":\"1\",\"orderId\":\"O-B16\"}"));
        assertEquals("00", found.getString("resCode"));
        assertEquals("O-B16", found.getString("extOrderNo"));
        assertEquals("交易不存在", err("consumeGetStatus", "{\"type\":\"1\",\"orderId\":\"O-B16-NONE\"}"));
        // A missing type and an out-of-range type of 4 give the same [type] error. A missing
        // orderId is reported even when the type is the number 2.
        assertEquals("参数错误,请联系管理员[type]", err("consumeGetStatus", "{\"orderId\":\"O-B16\"}"));
        assertEquals("参数错误,请联系管理员[type]", err("consumeGetStatus", "{\"type\":\"4\",\"orderId\":\"O-B16\"}"));
        assertEquals("参数错误,请联系管理员[orderId]", err("consumeGetStatus", "{\"type\":2}"));
        // the query's consume push must keep the amount paid (8.00 yuan)
        awaitQueueEmpty(3000);
        assertEquals("8.00", trade("O-B16").getString("amount"));
    }

    @Test
    public void uposSignInAndRetryingStatusQuery() throws Exception {
        // Sign-in success is visible only in the log, so the test scans ShadowLog for the success
        // line.
        UposLogin.exexute();
        boolean signedIn = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            signedIn |= item.msg != null && item.msg.contains("公共资源<-") && item.msg.contains("签到成功");
        }
        assertTrue(signedIn);

        ok("consumeByUpos", pay("scan", "1", "6.00", "O-C3", null));
        JSONObject paid = new JSONObject();
        paid.put("orderId", "O-C3");
        // For a paid order, the first answer is the retry error and a later one is OK with the
        // order's extOrderNo.
        List<String> got = take(query(paid), 2, 3000);
        assertTrue(got.toString(), got.contains("ERROR 等待重新查询交易结果"));
        assertTrue(got.toString(), got.stream().anyMatch(m -> m.startsWith("OK ") && m.contains("\"extOrderNo\":\"O-C3\"")));

        JSONObject unpaid = new JSONObject();
        unpaid.put("orderId", "O-C3-NONE");
        // For an unknown order, the query retries six times, then gives a final ERROR whose JSON
        // says the trade does not exist: 6 + 1 = 7 messages. It writes the retry count back into
        // the caller's object as errorTimes.
        got = take(query(unpaid), 7, 9000);
        assertEquals(got.toString(), 6, got.stream().filter("ERROR 等待重新查询交易结果"::equals).count());
        assertTrue(got.toString(), got.stream().anyMatch(m -> m.startsWith("ERROR {") && m.contains("交易不存在")));
        assertEquals(6, unpaid.getIntValue("errorTimes"));
    }

    private boolean refused(String op) {
        return out().contains("[backend] api/pos/common/" + op + " -> ret 3");
    }

    @Test
    public void backendPushesStayQueuedUntilTheBackendAccepts() throws Exception {
        // After logout, every push is refused and stays queued. Queue keys join the action and the
        // id: the orderId for consume and topup, the tradeId for the repeal. A type of "2" makes a
        // topup.
        ok("posLogout", "{}");
        ok("consumeByUpos", pay("bankCard", "1", "7.00", "O-A9-C", "T-A9-C"));
        ok("consumeByUpos", pay("bankCard", "2", "50.00", "O-A9-T", "T-A9-T"));
        PosBackendService.getInstance().pushRepealForUpos("T202406010002", "{\"responseCode\":\"00\"}");
        for (String op : new String[]{"consume", "topup", "repealForUpos"}) {
            for (long end = System.currentTimeMillis() + 3000; !refused(op) && System.currentTimeMillis() < end; ) {
                host.run(100);
            }
            assertTrue(op, refused(op));
        }
        // Extra time so any retry in flight settles before the key set is compared.
        host.run(300);
        assertEquals(new TreeSet<>(Arrays.asList("consumeForUpos_O-A9-C", "topupForUpos_O-A9-T", "repealForUpos_T202406010002")),
                new TreeSet<>(PosBackendService.queueList.keySet()));
        // Logging in again lets the queued pushes through, and the queue drains within 4.5 s.
        ok("posLogin", LOGIN);
        awaitQueueEmpty(4500);
        assertEquals("7.00", trade("O-A9-C").getString("amount"));
        assertEquals("topup", trade("O-A9-T").getString("type"));
        assertEquals("voided", trade("T202406010002").getString("status"));
    }

    @Test
    public void consumeByUposRefusalsAndErrorText() throws Exception {
        UposPrint.isPrinting = true;
        assertEquals("正在打印小票~，请稍后进行支付", err("consumeByUpos", pay("scan", "1", "1.00", "O-R1", null)));
        UposPrint.isPrinting = false;
        assertEquals("支付参数错误,请联系管理员[type]", err("consumeByUpos", pay("scan", null, "1.00", "O-R1", null)));
        assertEquals("支付参数错误,请联系管理员[type]", err("consumeByUpos", pay("bankCard", "4", "1.00", "O-R1", "T-R1")));
        // Refused requests never reach the terminal, so no output mentions the order.
        assertFalse(out().contains("O-R1"));
        ok("consumeByUpos", pay("scan", "1", "1.00", "O-R2", null));
        // Reusing an orderId is refused as a duplicate even under another payType.
        assertEquals("重复交易", err("consumeByUpos", pay("bankCardPsw", "1", "1.00", "O-R2", null)));
    }

    @Test
    public void bankCardChecks() throws Exception {
        // The bank-card checks are numbered in order: [1] blank tradeId, [2] missing orderId, [3]
        // type 3, [4] negative amount.
        assertEquals("支付参数错误[1]", err("consumeByUpos", pay("bankCard", "1", "1.00", "O-K", " ")));
        assertEquals("支付参数错误[2]", err("consumeByUpos", pay("bankCard", "1", "1.00", null, "T-K")));
        assertEquals("支付参数错误[3]", err("consumeByUpos", pay("bankCard", "3", "1.00", "O-K", "T-K")));
        assertEquals("支付金额错误[4]", err("consumeByUpos", pay("bankCard", "1", "-1.00", "O-K", "T-K")));
        // A zero amount answers resultCode 0 without contacting the terminal, so no terminal line
        // appears.
        assertEquals("{\"resultCode\":0}", ok("consumeByUpos", pay("bankCard", "1", "0", "O-K", "T-K")));
        assertFalse(out().contains("[Yeepay]"));
        ok("consumeByUpos", pay("bankCard", "1", "1.00", "O-K", "T-K"));
        // a sale the terminal refuses (order already paid) must still answer the page
        AppHost.Reply again = host.call("consumeByUpos", pay("bankCard", "1", "1.00", "O-K", "T-K"), 3000);
        assertNotNull("no reply to a refused sale", again);
        assertFalse(again.ok);
    }

    @Test
    public void passwordCardChecksAndResultCodes() throws Exception {
        // The PIN-card numbering differs: [1] blank orderId, [2] type 3. Unlike bank card, a zero
        // amount is refused, here on the scan path as [3].
        assertEquals("支付参数错误[1]", err("consumeByUpos", pay("bankCardPsw", "1", "1.00", " ", null)));
        assertEquals("支付参数错误[2]", err("consumeByUpos", pay("bankCardPsw", "3", "1.00", "O-P", null)));
        assertEquals("支付金额错误[3]", err("consumeByUpos", pay("scan", "1", "0.00", "O-P", null)));
        assertFalse(out().contains("[UMS pay]"));
        // On this device without the payment app installed, both payment and status lookup fail
        // with the same text, and nothing is queued for the backend.
        System.setProperty("pos.device", "landi");
        String notInstalled = "UMS支付应用未安装 (payment app not installed)";
        assertEquals(notInstalled, err("consumeByUpos", pay("bankCardPsw", "1", "1.00", "O-P", null)));
        assertEquals(notInstalled, err("consumeGetStatus", "{\"type\":\"1\",\"orderId\":\"O-P\"}"));
        assertTrue(PosBackendService.queueList.isEmpty());
    }
}
