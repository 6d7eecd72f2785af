/*
 * Tests card reading and device serial lookups against readers chosen by system properties.
 * pos.device picks the device type and pos.card names a text file whose lines are the card's 64
 * blocks in hex, which the reader both reads and writes. Helpers write such files, reset the
 * device singletons before each test and clear the properties after it, so a test can switch
 * device or remove the card partway through. Card operations are driven through host actions,
 * through callbacks gathered into a queue, or directly with listeners that answer on the calling
 * thread.
 */
package com.valbeto.upos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import com.alibaba.fastjson.JSONObject;
import com.velnelio.pos.SwingCardHintDialog;
import com.velnelio.run.AppHost;
import com.velnelio.run.TestSupport;
import com.velnelio.upos.UposReadCard;
import com.velnelio.util.LandiUtil;
import com.velnelio.util.NewlandUtil;
import com.velnelio.util.SunmiCardUtil;
import com.valbeto.util.CallBack;
import com.valbeto.util.SPUtils;

import org.apache.cordova.CallbackContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.PosBackendServer;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
    /**
     * 32 hex digits, one full block, used to pad block 40 to its length.
     */
    private static final String F32 = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    /**
     * The plain card key that the key stored at login decrypts to; keyedCard builds the sector
     * trailers from it.
     */
    private static final String KEY_A = "061684EC5B8";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PosBackendServer server;

    @Before
    public void resetDevices() throws Exception {
        // LandiUtil keeps its instance in a private static field, which is cleared by reflection
        // so each test starts without one; the Sunmi connection is dropped for the same purpose.
        Field f = LandiUtil.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SunmiCardUtil.getInstance().disconnectPaySDKService();
    }

    @After
    public void tearDown() {
        // These properties belong to the whole JVM, so leaving them set would change the device
        // and card that later tests see.
        System.clearProperty("pos.device");
        System.clearProperty("pos.card");
        if (server != null) {
            server.stop();
        }
    }

    private static void device(String d) {
        System.setProperty("pos.device", d);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts a card on the reader; blocks: "index=hex" pairs (a missing file is a blank card). */
    private File card(String... blocks) throws Exception {
        // nanoTime gives each call a new name, so earlier card files stay as they were.
        File file = new File(tmp.getRoot(), "card" + System.nanoTime());
        if (blocks.length > 0) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < 64; i++) {
                // Block 0 is fixed, every sector trailer (i % 4 == 3, so blocks 3, 7 and on up to
                // 63) gets the same default pattern, and all other blocks are 32 zeros.
                lines.add(i == 0 ? "5A3C19E7880804006263646566676869" : i % 4 == 3 ? "FFFFFFFFFFFFFF078069FFFFFFFFFFFF" : "0".repeat(32));
            }
            for (String b : blocks) {
                // Each "index=hex" pair replaces one 0-based line, so "8=..." sets block 8.
                lines.set(Integer.parseInt(b.split("=")[0]), b.split("=")[1]);
            }
            Files.write(file.toPath(), lines);
        }
        // The property is set even when no file was written, and that is what makes a blank card.
        System.setProperty("pos.card", file.getPath());
        return file;
    }

    /** A card with sectors 10..15 keyed as initCard keys them (key A prefix given) and block 40. */
    private File keyedCard(String keyA, String block40) throws Exception {
        // Slot 0 holds block 40 and slots 1 to 6 hold the trailers of sectors 10 to 15.
        String[] b = new String[7];
        // block40 is padded with F and cut to 32 digits, so "041234" becomes 041234 followed by 26
        // F digits.
        b[0] = "40=" + (block40 + F32).substring(0, 32);
        for (int s = 1; s <= 6; s++) {
            // For s = 1 the index is 43 and for s = 6 it is 63; both the key A part and the last
            // digit end in s, which matches the trailers initCardBlock40Layout reads back.
            b[s] = (39 + 4 * s) + "=" + keyA + s + "7F078869D382C1B54C2" + s;
        }
        return card(b);
    }

    private static String line(File card, int block) throws Exception {
        return Files.readAllLines(card.toPath()).get(block);
    }

    /** Runs a card operation that answers on this thread; its one result as data or "ERR msg". */
    private static String m1(Consumer<OnReadCardListener> op) {
        List<CardInfoVo> r = new ArrayList<>();
        // The listener is the list's add, so only results given before accept returns are counted,
        // and exactly one must come.
        op.accept(r::add);
        assertEquals(1, r.size());
        // ret 0 means success and gives the data; any other ret gives ERR and the message.
        return r.get(0).getRet() == 0 ? r.get(0).getData() : "ERR " + r.get(0).getMsg();
    }

    private static String text(AppHost.Reply r) {
        // A timed-out call stays null; error replies get the same ERR prefix that m1 and Answers
        // use.
        return r == null ? null : (r.ok ? "" : "ERR ") + r.message;
    }

    /**
     * Serves both as a Cordova CallbackContext and as the app's CallBack; successes are queued as
     * they are, errors with an ERR prefix.
     */
    private static class Answers extends CallbackContext implements CallBack {
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();

        Answers() {
            // "t4" is only the callback id, and no web view is passed.
            super("t4", null);
        }

        @Override
        public void success(String s) {
            q.add(s);
        }

        @Override
        public void error(String s) {
            q.add("ERR " + s);
        }

        /**
         * Returns null if nothing arrives within ms.
         */
        String next(long ms) throws InterruptedException {
            return q.poll(ms, TimeUnit.MILLISECONDS);
        }
    }

    private AppHost login(AppHost host) throws Exception {
        // Starts the backend from the seed; tearDown stops it.
        server = PosBackendServer.start(0, "stubs/standin/backend-seed.json");
        TestSupport.login(host, server);
        return host;
    }

    private static String stored(String key) {
        return SPUtils.getParam(app(), key);
    }

    @Test
    public void getPhoneNumType3AnswersTheLandiSerial() throws Exception {
        device("landi");
        AppHost host = new AppHost().launch();
        // Type 3 asks the Landi reader; another type, or no type, gets no reply within 300 ms.
        assertEquals("LANDI00000001", text(host.call("getPhoneNum", "{\"type\":3}", 5000)));
        assertNull(host.call("getPhoneNum", "{\"type\":2}", 300));
        assertNull(host.call("getPhoneNum", "{}", 300));
        // After the devices are reset and the device becomes upos, the same call answers an error.
        resetDevices();
        device("upos");
        assertEquals("ERR 获取设备编号失败", text(host.call("getPhoneNum", "{\"type\":3}", 5000)));
    }

    @Test
    public void getNumType3AnswersTheLandiCardUid() throws Exception {
        device("landi");
        // A blank card is present, since the file is never written.
        card();
        AppHost host = new AppHost().launch();
        assertEquals("5A3C19E7", text(host.call("getNum", "{\"type\":3}", 5000)));
        assertNull(host.call("getNum", "{\"type\":1}", 300));
        // With the card removed, activate must answer a timeout error, and within 3 s.
        System.clearProperty("pos.card");
        Answers a = new Answers();
        long t0 = System.currentTimeMillis();
        LandiUtil.getInstance().activate(a, 1);
        assertEquals("ERR 读卡超时", a.next(5000));
        assertTrue(System.currentTimeMillis() - t0 < 3000);
        device("upos");
        card();
        // Under upos this action answers an error even with a card present.
        assertEquals("ERR 读卡失败,可能该设备不支持读卡", text(host.call("getNum", "{\"type\":3}", 1000)));
    }

    @Test
    public void unionpayReadCardReadsTheSunmiM1Card() throws Exception {
        keyedCard(KEY_A, "0812345678");
        device("upos");
        AppHost host = new AppHost().launch();
        // upos cannot serve this action; the app is then restarted under sunmi and logged in, so a
        // stored card key exists.
        assertEquals("ERR 设备不支持读卡", text(host.call("unionpayReadCard", "{}", 5000)));
        device("sunmi");
        host.restart();
        login(host);
        // The first two digits of block 40 give, in decimal, how many digits follow: 08 yields the
        // eight digits 12345678.
        assertEquals("12345678", text(host.call("unionpayReadCard", "{}", 10000)));
        host.pump();
        // The hint dialog shown during the read must be dismissed once the host is pumped.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d instanceof SwingCardHintDialog);
        assertFalse(d.isShowing());
        // Another merchant number breaks the key derivation, so the read fails with a key error
        // and no new hint dialog is shown.
        SPUtils.saveParam(app(), "velnelio_merchant_num", "M20260001");
        assertEquals("ERR 设备密钥错误", text(host.call("unionpayReadCard", "{}", 5000)));
        host.pump();
        assertTrue(ShadowDialog.getLatestDialog() == d);
    }

    @Test
    public void m1CardInitReadResetRoundTrip() throws Exception {
        device("upos");
        card();
        Application c = app();
        // A blank card has no data in block 40, which gives error 6. Init writes the number, and a
        // second init on the same card then fails to authenticate sector 10 because its trailer
        // has been rewritten.
        assertEquals("ERR 读卡失败[6]", m1(l -> M1CardService.readCardInfo(c, l)));
        assertEquals("[智慧加油]储值卡初始化成功", m1(l -> M1CardService.initCard(c, "1234", l)));
        assertEquals("1234", m1(l -> M1CardService.readCardInfo(c, l)));
        assertEquals("ERR 【10】卡片认证失败: -2", m1(l -> M1CardService.initCard(c, "1234", l)));
        // Reset makes the card blank again (error 6), so it can be initialised with a new number.
        assertEquals("[智慧加油]储值卡重置成功", m1(l -> M1CardService.resetCard(c, l)));
        assertEquals("ERR 读卡失败[6]", m1(l -> M1CardService.readCardInfo(c, l)));
        assertEquals("[智慧加油]储值卡初始化成功", m1(l -> M1CardService.initCard(c, "5678", l)));
        assertEquals("5678", m1(l -> M1CardService.readCardInfo(c, l)));
        System.clearProperty("pos.card");
        // With no card property the read fails with error 4; a landi device cannot init and
        // answers error 1.
        assertEquals("ERR 读卡失败[4]", m1(l -> M1CardService.readCardInfo(c, l)));
        card();
        device("landi");
        assertEquals("ERR 读卡失败[1]", m1(l -> M1CardService.initCard(c, "1234", l)));
    }

    @Test
    public void uposReadCardReadsWithTheLoginKey() throws Exception {
        device("upos");
        keyedCard(KEY_A, "041234");
        login(new AppHost().launch());
        String key = stored("velnelio_mifareCardKey");
        // The stored key decrypts to KEY_A under this merchant and pos number.
        assertEquals(KEY_A, M1CardService.getMifareCardKey("M20240001", "POS0001", key));
        JSONObject o = new JSONObject().fluentPut("merchantNum", stored("velnelio_merchant_num"))
                .fluentPut("posNum", stored("velnelio_pos_num")).fluentPut("mifareCardKey", key);
        Answers a = new Answers();
        UposReadCard.execute(o, a);
        assertEquals("1234", a.next(5000));
        // fluentPut changes o in place, so this call uses merchant M20260001 and fails with error
        // 8.
        UposReadCard.execute(o.fluentPut("merchantNum", "M20260001"), a);
        assertEquals("ERR 读卡失败[8]", a.next(5000));
    }

    @Test
    public void newlandUtilSerialAndBlock8() throws Exception {
        device("upos");
        AppHost host = new AppHost().launch();
        // NewlandUtil takes the cordova interface of the registered newLandPrint plugin.
        NewlandUtil nu = new NewlandUtil(host.webView().getPluginManager().getPlugin("newLandPrint").cordova);
        Answers a = new Answers();
        nu.setCallback(a);
        nu.getPhoneNum();
        assertEquals("UPOS0000000001", a.next(1000));
        card();
        nu.getCardNum();
        // getCardNum answers 0 for a blank card and also when only block 8 is set; it gives block
        // 8 back only once block 11 is changed as well.
        assertEquals("0", a.next(1000));
        card("8=00112233445566778899AABBCCDDEEFF");
        nu.getCardNum();
        assertEquals("0", a.next(1000));
        card("8=00112233445566778899AABBCCDDEEFF", "11=123456789058FF078069FFFFFFFFFFFF");
        nu.getCardNum();
        assertEquals("00112233445566778899AABBCCDDEEFF", a.next(1000));
        // After stopReadCard nothing more arrives, even after the host is pumped.
        nu.stopReadCard();
        host.pump();
        assertNull(a.next(100));
    }

    @Test
    public void m1KeyDerivation() throws Exception {
        // The stored key is the plain key encrypted under merchant number followed by pos number;
        // getMifareCardKey answers null when either number differs.
        String key = com.valbeto.util.DesUtil.encode("M20240001POS0001", KEY_A);
        assertEquals(KEY_A, M1CardService.getMifareCardKey("M20240001", "POS0001", key));
        assertNull(M1CardService.getMifareCardKey("M20260001", "POS0001", key));
        assertNull(M1CardService.getMifareCardKey("N20240001", "POS0001", key));
    }

    @Test
    public void initCardBlock40Layout() throws Exception {
        device("upos");
        File card = card();
        Application c = app();
        assertEquals("[智慧加油]储值卡初始化成功", m1(l -> M1CardService.initCard(c, "1234567890", l)));
        // Block 40 holds a two-digit decimal length, then the digits, padded with F: ten digits
        // start the block with 10. Block 41 stays zero, and the trailers of sectors 10 and 15 end
        // in 1 and 6.
        assertEquals("101234567890FFFFFFFFFFFFFFFFFFFF", line(card, 40));
        assertEquals("0".repeat(32), line(card, 41));
        assertEquals("061684EC5B817F078869D382C1B54C21", line(card, 43));
        assertEquals("061684EC5B867F078869D382C1B54C26", line(card, 63));
        assertEquals("1234567890", m1(l -> M1CardService.readCardInfo(c, l)));
    }

    @Test
    public void sunmiBlock40LengthRule() throws Exception {
        device("sunmi");
        SunmiCardUtil u = SunmiCardUtil.getInstance();
        u.connectPaySDKService(app());
        keyedCard(KEY_A, "12123456789012");
        // A length of 12 reads twelve digits, 0A is not a decimal length and fails with error 8,
        // and a wrong key fails with error 9.
        assertEquals("123456789012", m1(l -> read(u, KEY_A, l)));
        keyedCard(KEY_A, "0A12345678");
        assertEquals("ERR 读卡失败[8]", m1(l -> read(u, KEY_A, l)));
        keyedCard(KEY_A, "0812345678");
        assertEquals("ERR 读卡失败[9]", m1(l -> read(u, "D382C1B54C2", l)));
    }

    /**
     * Wraps the checked exception so the call fits a Consumer; a throw turns into a test failure.
     */
    private static void read(SunmiCardUtil u, String key, OnReadCardListener l) {
        try {
            u.readCardInfo(key, l);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
