package com.velnelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valbeto.kdxf_sdk.KdxfSdkUtil;
import com.valbeto.util.SPUtils;
import com.velnelio.notice.NoticeClient;
import com.velnelio.run.AppHost;
import com.velnelio.run.TestSupport;
import com.velnelio.upos.UposPrint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PrintSpeakTest {
    /**
     * Pairs of ticket JSON and the text the LandiUtil and SunmiUtil paths should pick. With istype
     * 1, content wins over printStr; with no istype, textContent wins; with istype 2, printStr
     * wins over content. For example, row 2 has istype 1 and no content, so it yields P.
     */
    private static final String[][] TEXT_SOURCES = {
            {"{'istype':'1','content':'C','printStr':'P','textContent':'T'}", "C"},
            {"{'istype':'1','printStr':'P','textContent':'T'}", "P"},
            {"{'textContent':'T','printStr':'P','content':'C'}", "T"},
            {"{'istype':'2','printStr':'P','content':'C'}", "P"},
            {"{'istype':'2','content':'C'}", "C"}};

    @Before
    public void setUp() throws Exception {
        TestSupport.teeStdout();
        reset();
        // Cleared only here, so each test starts with no speech engine unless it makes one.
        setStatic(KdxfSdkUtil.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.restoreStdout();
        System.clearProperty("pos.device");
        reset();
    }

    private static void reset() throws Exception {
        TestSupport.resetQueues();
        setStatic(LandiUtil.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static JSONObject j(String json) {
        return JSON.parseObject(json);
    }

    private AppHost launch(String device) throws Exception {
        if (device != null) {
            System.setProperty("pos.device", device);
        }
        // PRINT_TYPE starts at 1 and a new LandiUtil instance is forced, so the launch alone
        // decides the device state.
        Constant.PRINT_TYPE = 1;
        setStatic(LandiUtil.class, "instance", null);
        return new AppHost().launch();
    }

    private String out() {
        return TestSupport.output();
    }

    /** Lines of the tagged device written after the given output length. */
    private List<String> lines(String tag, int from) {
        List<String> list = new ArrayList<>();
        // Splits on LF or CRLF. Removing tag.length() + 3 characters strips the brackets and the
        // space, so "[Landi printer] S" becomes "S".
        for (String line : out().substring(from).split("\r?\n")) {
            if (line.startsWith("[" + tag + "] ")) {
                list.add(line.substring(tag.length() + 3));
            }
        }
        return list;
    }

    /**
     * Runs the host loop in 100 ms steps, or sleeps 50 ms when there is no host and the work
     * happens on other threads. Returns false on timeout instead of failing, so the caller's
     * assertion names the case.
     */
    private static boolean until(AppHost host, long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (host != null) {
                host.run(100);
            } else {
                Thread.sleep(50);
            }
        }
        return true;
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void a5QueuedTicketPrintsOnTheDeviceThePrintTypeNames() throws Exception {
        String[][] devices = {{"upos", "1", "UPOS printer"}, {"landi", "2", "Landi printer"}, {"sunmi", "3", "Sunmi printer"}};
        for (String[] d : devices) {
            AppHost host = launch(d[0]);
            assertEquals(d[0], Integer.parseInt(d[1]), Constant.PRINT_TYPE);
            int from = out().length();
            // The escaped \r\n reaches the content as CRLF, which the print splits into two lines.
            NoticeClient.getInstance().addPrintQueue(j("{'content':'ticket " + d[0] + "\\r\\nline 2'}"));
            assertTrue(d[0], until(host, 9000, () -> lines(d[2], from).contains("line 2")));
            assertEquals(Arrays.asList("ticket " + d[0], "line 2"), lines(d[2], from));
            assertTrue(UposPrint.messagelist.isEmpty());
            // Clears the queue and the LandiUtil singleton before the next device launches.
            reset();
        }
    }

    @Test
    public void a6QueuedAnnouncementsAreSpokenInOrderAtFullVolumeAndAStallIsCleared() throws Exception {
        // Stores an appId so the launch can start the speech engine.
        SPUtils.saveParam(RuntimeEnvironment.getApplication(), "velnelio_kdxf_appId", "5f1e2d3c");
        AppHost host = launch(null);
        AudioManager am = audio(host.activity());
        // Starts low so the check at 524 shows that speaking raised the volume to the maximum.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        SpeakUtil.addSpeakQueue(j("{'content':'请1号油枪加油'}"));
        SpeakUtil.addSpeakQueue(j("{'content':'请3号油枪加油'}"));
        assertTrue(until(host, 9000, () -> lines("iFlytek TTS", 0).size() == 2));
        assertEquals(Arrays.asList("请1号油枪加油", "请3号油枪加油"), lines("iFlytek TTS", 0));
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(SpeakUtil.speaking);
        assertEquals(0, SpeakUtil.startTime);

        // Simulates a stall: speaking stays true with a start 5 s earlier. After a 3 s run, at
        // most 8 s have passed and nothing new is spoken. Moving the start 21 s back lets the
        // queue clear the stall and speak the item, so the limit lies between these.
        SpeakUtil.startTime = System.currentTimeMillis() - 5000;
        SpeakUtil.speaking = true;
        SpeakUtil.addSpeakQueue(j("{'content':'卡住之后'}"));
        host.run(3000);
        assertEquals(2, lines("iFlytek TTS", 0).size());
        SpeakUtil.startTime = System.currentTimeMillis() - 21000;
        assertTrue(until(host, 5000, () -> lines("iFlytek TTS", 0).contains("卡住之后")));
        assertFalse(SpeakUtil.speaking);
    }

    @Test
    public void b6DoPrintAnswersPerDeviceAndPrintType() throws Exception {
        AppHost host = launch(null);
        String ticket = "{'istype':'1','printStr':'油站A\\r\\n合计 100.00','content':'x','posTicketQrcode':'https://q.example/t1'}";
        AppHost.Reply r = host.call("doPrint", ticket, 5000);
        assertTrue(String.valueOf(r), r.ok);
        assertEquals("打印成功", r.message);
        // On this path, istype 1 takes printStr (not content), splits it on CRLF, and appends the
        // QR line.
        assertEquals(Arrays.asList("油站A", "合计 100.00", "QR: https://q.example/t1"), lines("UPOS printer", 0));

        // PRINT_TYPE 4 is answered as unsupported without printing.
        Constant.PRINT_TYPE = 4;
        r = host.call("doPrint", ticket, 5000);
        assertFalse(r.ok);
        assertEquals("不支持打印", r.message);

        Constant.PRINT_TYPE = 1;
        int from = out().length();
        // A null ticket may get no answer within 1.5 s or a failure; either way nothing is
        // printed.
        r = host.call("doPrint", null, 1500);
        assertTrue(String.valueOf(r), r == null || !r.ok);
        assertTrue(lines("UPOS printer", from).isEmpty());

        // On the sunmi device, forcing PRINT_TYPE 1 fails with the same text for a real ticket and
        // for null. The offset taken earlier still applies because the tee is shared.
        host = launch("sunmi");
        assertEquals(3, Constant.PRINT_TYPE);
        Constant.PRINT_TYPE = 1;
        r = host.call("doPrint", ticket, 5000);
        assertFalse(r.ok);
        assertEquals("打印失败--1", r.message);
        r = host.call("doPrint", null, 5000);
        assertEquals("打印失败--1", r.message);
        assertTrue(lines("UPOS printer", from).isEmpty());
    }

    @Test
    public void c2NewlandDoPrintPrintsTheGivenNumberOfCopies() throws Exception {
        AppHost host = launch(null);
        // Uses the cordova of the newLandPrint plugin. The second argument is the number of
        // copies, so 2 prints the lines twice and 0 prints nothing.
        NewlandUtil util = new NewlandUtil(host.webView().getPluginManager().getPlugin("newLandPrint").cordova);
        util.doPrint("加油小票\n92# 5.00L", 2);
        assertEquals(Arrays.asList("加油小票", "92# 5.00L", "加油小票", "92# 5.00L"), lines("UPOS printer", 0));
        util.doPrint("不打印", 0);
        assertEquals(4, lines("UPOS printer", 0).size());
    }

    @Test
    public void printQueueDropsUnknownTypeAtOnceAndFailingTicketAfterRetry() throws Exception {
        AppHost host = launch("sunmi");
        // An unknown PRINT_TYPE drops the ticket without trying, so printTime stays 0.
        Constant.PRINT_TYPE = 9;
        NoticeClient.getInstance().addPrintQueue(j("{'content':'unknown type'}"));
        assertTrue(until(host, 6000, () -> UposPrint.messagelist.isEmpty() && !UposPrint.isPrinting));
        assertNull(UposPrint.currentPrintTicket);
        assertEquals(0, UposPrint.printTime);

        Constant.PRINT_TYPE = 1;
        // The UPOS type on this device starts a print that fails, is retried after at least 10 s,
        // then is dropped with all state cleared. The text never reaches any printer.
        NoticeClient.getInstance().addPrintQueue(j("{'content':'no upos here'}"));
        long start = System.currentTimeMillis();
        assertTrue(until(host, 6000, () -> UposPrint.printTime > 0));
        assertTrue(UposPrint.isPrinting);
        assertEquals("no upos here", UposPrint.currentPrintTicket.getString("content"));
        assertTrue(until(host, 20000, () -> !UposPrint.isPrinting && UposPrint.currentPrintTicket == null));
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertEquals(0, UposPrint.printTime);
        assertEquals(0, UposPrint.printStartTime);
        assertTrue(UposPrint.messagelist.isEmpty());
        assertFalse(out().contains("] no upos here"));

        Constant.PRINT_TYPE = 3;
        int from = out().length();
        // Fakes a ticket stuck for 11 s, past the 10 s seen above, so the queue retries it under
        // PRINT_TYPE 3 and it prints.
        UposPrint.currentPrintTicket = j("{'content':'sunmi retry'}");
        UposPrint.printTime = 1;
        UposPrint.printStartTime = System.currentTimeMillis() - 11000;
        UposPrint.isPrinting = true;
        assertTrue(until(host, 6000, () -> lines("Sunmi printer", from).contains("sunmi retry")));
        reset();

        System.setProperty("pos.device", "upos");
        // An istype 2 ticket with neither printStr nor content is dropped without a print attempt.
        NoticeClient.getInstance().addPrintQueue(j("{'istype':'2'}"));
        assertTrue(until(host, 9000, () -> UposPrint.messagelist.isEmpty() && UposPrint.currentPrintTicket == null && !UposPrint.isPrinting));
        assertEquals(0, UposPrint.printTime);
    }

    @Test
    public void speakQueueSkipsEmptyItemsAndRaisesVolumeUnlessDisabled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No AppHost here, so the context and the speech engine are set up directly.
        Constant.setContext(app);
        KdxfSdkUtil.getInstance(app, "5f1e2d3c");
        SpeakUtil.addSpeakQueue(null);
        assertTrue(SpeakUtil.voiceLists.isEmpty());

        SpeakUtil.speaking = true;
        SpeakUtil.startTime = 123;
        // Only content is spoken, so an item with just text says nothing but still clears speaking
        // and startTime.
        SpeakUtil.speak(j("{'text':'无内容'}"));
        assertFalse(SpeakUtil.speaking);
        assertEquals(0, SpeakUtil.startTime);
        assertTrue(lines("iFlytek TTS", 0).isEmpty());

        AudioManager am = audio(app);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // A pos_max_voice of "0" leaves the volume alone; "1" raises it to the maximum.
        SPUtils.saveParam(app, "pos_max_voice", "0");
        SpeakUtil.speak(j("{'content':'保持音量'}"));
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        SPUtils.saveParam(app, "pos_max_voice", "1");
        SpeakUtil.speak(j("{'content':'最大音量'}"));
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Arrays.asList("保持音量", "最大音量"), lines("iFlytek TTS", 0));
    }

    @Test
    public void uposScriptTakesTextByIstypeSplitsOnCrlfAndAddsQrOnlyWhenSet() {
        // The script starts with a font line, and each CRLF segment becomes one text line. A lone
        // \n stays inside its segment, so C1\nC2 stays one text line. A blank QR is skipped; a set
        // one adds the size and qrcode lines.
        assertEquals("!font n n\n*text l A\n*text l B\n",
                UposPrint.buildText(j("{'istype':'1','printStr':'A\\r\\nB','content':'C'}")));
        assertEquals("!font n n\n*text l C1\nC2\n*text l C3\n",
                UposPrint.buildText(j("{'istype':'2','printStr':'P','content':'C1\\nC2\\r\\nC3','posTicketQrcode':' '}")));
        assertEquals("!font n n\n*text l C\n!qrsize 180\n*qrcode c Q1\n",
                UposPrint.buildText(j("{'content':'C','posTicketQrcode':'Q1'}")));
    }

    @Test
    public void landiAndSunmiChooseTextBySameRulesAndLandiLaysOutHeader() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Constant.setContext(app);
        System.setProperty("pos.device", "sunmi");
        // The print service is connected first. startPrint finishes on another thread, so the test
        // polls without a host.
        SunmiUtil.getInstance().connectPrintService(app);
        for (String[] c : TEXT_SOURCES) {
            int from = out().length();
            // Replacing the closing brace appends an invoiceQrCode, so each case also expects the
            // QR line.
            SunmiUtil.startPrint(j(c[0].replace("}", ",'invoiceQrCode':'I'}")));
            assertTrue(c[0], until(null, 3000, () -> lines("Sunmi printer", from).size() >= 2));
            assertEquals(c[0], Arrays.asList(c[1], "QR: I"), lines("Sunmi printer", from));
        }
        System.setProperty("pos.device", "landi");
        for (String[] c : TEXT_SOURCES) {
            assertEquals(c[0], Arrays.asList(c[1]), landi(c[0]));
        }
        String header = "{'stationName':'S','ext':'E','mobilePhone':'M','content':'C','invoiceQrCode':'I'";
        assertEquals(Arrays.asList("S", "M", "E", "C", "QR: I"), landi(header + "}"));
        // With extChangeOfPosition set, ext moves below content, after a dashed rule.
        assertEquals(Arrays.asList("S", "M", "C", "-----------------------------", "E", "QR: I"),
                landi(header + ",'extChangeOfPosition':'true'}"));
    }

    private List<String> landi(String json) {
        int from = out().length();
        // The output is read straight after the call, so this path prints before returning.
        LandiUtil.getInstance().startProgressPrint(j(json), null);
        return lines("Landi printer", from);
    }
}
