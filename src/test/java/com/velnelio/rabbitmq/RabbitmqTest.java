package com.velnelio.rabbitmq;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.sun.net.httpserver.HttpServer;
import com.valbeto.util.SPUtils;
import com.velnelio.run.AppHost;
import com.velnelio.run.TestSupport;
import com.velnelio.upos.UposPrint;
import com.velnelio.util.Constant;
import com.velnelio.util.PosLogFileUtil;
import com.velnelio.util.SpeakUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import standin.PosBackendServer;

@RunWith(RobolectricTestRunner.class)
public class RabbitmqTest {
    /**
     * Upload bodies in arrival order, filled from server threads and polled with a timeout by the
     * tests.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    /**
     * Queues declared on the broker; tearDown deletes them so runs do not leave queues behind.
     */
    private final List<String> queues = new ArrayList<>();
    private HttpServer http;
    private PosBackendServer backend;
    private Connection conn;
    private Channel ch;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetQueues();
        TestSupport.teeStdout();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // ISO-8859-1 maps each byte to one char, so binary multipart content cannot fail to
            // decode and the header text stays searchable.
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // A path ending in /500 gets status 500 and any other path 200; -1 sends no response
            // body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/500") ? 500 : 200, -1);
            ex.close();
        });
        http.start();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.restoreStdout();
        http.stop(0);
        if (backend != null) backend.stop();
        for (String q : queues) ch.queueDelete(q);
        if (conn != null) conn.close();
    }

    private String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/up";
    }

    private String printed() {
        return TestSupport.output();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Checks first, then advances the app by 100 ms, or sleeps 50 ms before it is launched; it
     * returns silently on timeout, so callers assert afterwards.
     */
    private void until(long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok() && System.currentTimeMillis() < end) {
            if (host != null) host.run(100); else Thread.sleep(50);
        }
    }

    private static File logDir() {
        return new File(PosLogFileUtil.logPath());
    }

    private static PortalData pd(Integer type, String data) {
        PortalData p = new PortalData();
        p.setType(type);
        p.setData(data);
        return p;
    }

    /**
     * Sends one command as the broker would and waits up to 10 s for the answer, which must echo
     * the request id and type before its data is returned.
     */
    private JSONObject ask(String pos, String replyKey, int systemType, int type, String data) throws Exception {
        RabbitmqRequest rq = new RabbitmqRequest();
        // The request id is the reply key plus the type, e.g. "t6.reply.T1201" for type 201, and
        // the answer must carry it back.
        rq.setRequestId(replyKey + type);
        rq.setSystemType(systemType);
        rq.setExchangeName("amq.direct");
        rq.setRoutingKey(replyKey);
        rq.setData(JSON.toJSONString(pd(type, data)));
        // The routing key is the key prefix from the config plus the terminal number, which is
        // what the app's queue must be bound to.
        ch.basicPublish("amq.direct", "t6.key." + pos, null, JSON.toJSONString(rq).getBytes(StandardCharsets.UTF_8));
        GetResponse[] got = new GetResponse[1];
        // autoAck true takes the reply off the queue as it is read.
        until(10000, () -> (got[0] = ch.basicGet(replyKey, true)) != null);
        assertNotNull("no reply to type " + type, got[0]);
        JSONObject resp = JSON.parseObject(new String(got[0].getBody(), StandardCharsets.UTF_8));
        assertEquals(replyKey + type, resp.getString("requestId"));
        PortalData back = JSON.parseObject(resp.getString("data"), PortalData.class);
        assertEquals(type, (int) back.getType());
        return JSON.parseObject(back.getData());
    }

    private static String names(JSONObject list) {
        return list.getJSONArray("datas").toJSONString();
    }

    @Test
    public void remoteCommandsFromTheBrokerAreCarriedOutAndAnswered() throws Exception {
        String pos = "T" + System.nanoTime(), appQueue = "t6.queue." + pos, replyKey = "t6.reply." + pos;
        SPUtils.saveParam(Constant.getContext(), "velnelio_pos_num", pos);
        // The queue and key prefixes in this config, plus the terminal number saved above, must
        // give the app's queue and routing key, as the declarations and publish below show.
        SPUtils.saveParam(Constant.getContext(), "velnelio_rabbitmq_cfg",
                "127.0.0.1,5672,guest,guest,/,amq.direct,t6.queue.,t6.key.");
        backend = PosBackendServer.start(0, "stubs/standin/backend-seed.json");
        ConnectionFactory f = new ConnectionFactory();
        f.setHost("127.0.0.1");
        conn = f.newConnection();
        ch = conn.createChannel();
        // Declared durable before launch; the test then waits for the app to attach exactly one
        // consumer to it.
        ch.queueDeclare(appQueue, true, false, false, null);
        queues.add(appQueue);
        // The reply queue is bound to amq.direct under its own name, matching the routing key that
        // ask puts in each request.
        ch.queueDeclare(replyKey, false, false, false, null);
        queues.add(replyKey);
        ch.queueBind(replyKey, "amq.direct", replyKey);
        host = new AppHost().launch();
        until(10000, () -> ch.consumerCount(appQueue) == 1);
        assertEquals(1, ch.consumerCount(appQueue));

        // Type 201 prints and 202 speaks; both answer at once, and the actual output is then
        // awaited on stdout.
        JSONObject r = ask(pos, replyKey, 2, 201, "{\"content\":\"MQ ticket " + pos + "\"}");
        assertEquals("打印成功", r.getString("msg"));
        assertEquals(0, r.getIntValue("ret"));
        r = ask(pos, replyKey, 2, 202, "{\"content\":\"MQ voice " + pos + "\"}");
        assertEquals("播放语音成功", r.getString("msg"));
        assertEquals(0, r.getIntValue("ret"));
        until(10000, () -> printed().contains("[iFlytek TTS] MQ voice " + pos) && printed().contains("[UPOS printer] MQ ticket " + pos));
        assertTrue(printed(), printed().contains("[UPOS printer] MQ ticket " + pos));
        assertTrue(printed(), printed().contains("[iFlytek TTS] MQ voice " + pos));

        // Both list commands must include client.log; ret follows the command, 0 here and 1 for
        // system type 1 type 4.
        r = ask(pos, replyKey, 2, 297, "{}");
        assertEquals(0, r.getIntValue("ret"));
        assertTrue(r.toJSONString(), names(r).contains("\"name\":\"client.log\""));
        r = ask(pos, replyKey, 1, 4, "{}");
        assertEquals(1, r.getIntValue("ret"));
        assertTrue(r.toJSONString(), names(r).contains("\"name\":\"client.log\""));

        // The upload arrives at the backend as client.log.zip, gzip-compressed rather than a zip
        // archive.
        ask(pos, replyKey, 2, 298, "{\"uploadUrl\":\"" + backend.baseUrl() + "api/pos/log/upload\",\"fileName\":\"client.log\",\"posLogId\":\"9\"}");
        until(10000, () -> !backend.uploads().isEmpty());
        File zip = backend.uploads().get(0);
        assertEquals("client.log.zip", zip.getName());
        String sent = new String(new GZIPInputStream(new FileInputStream(zip)).readAllBytes(), StandardCharsets.UTF_8);
        String log = new String(Files.readAllBytes(new File(logDir(), "client.log").toPath()), StandardCharsets.UTF_8);
        // The log keeps growing after the upload, so the sent text must be a prefix of the current
        // file and contain the ticket printed earlier.
        assertTrue(sent, sent.contains("MQ ticket " + pos) && log.startsWith(sent));
        // The temporary archive in the log directory must be removed once the upload is done.
        until(5000, () -> !new File(logDir(), "client.log.zip").exists());

        // This upload goes to serverUrl and must use the multipart field logFile and send the
        // terminal number.
        ask(pos, replyKey, 1, 5, "{\"serverUrl\":\"" + url() + "\",\"fileName\":\"client.log\",\"posLogId\":\"10\"}");
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        assertTrue(body, body.contains("name=\"logFile\"; filename=\"client.log.zip\""));
        assertTrue(body, body.contains("name=\"terminalNo\"") && body.contains(pos));
    }

    @Test
    public void logListAndUploadRules() throws Exception {
        // Removing the log directory first makes both listing and upload answer ret 2 with the
        // no-file message.
        File dir = logDir();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        JSONObject r = PosLogFileUtil.logDirList(0);
        assertEquals(2, r.getIntValue("ret"));
        assertEquals("不存在日志文件", r.getString("msg"));
        r = PosLogFileUtil.uploadLogs("P1", "{\"uploadUrl\":\"" + url() + "\",\"fileName\":\"client.log\"}", 0, "file");
        assertEquals(2, r.getIntValue("ret"));

        assertTrue(dir.mkdirs());
        for (String n : new String[]{"client.log", "server.log", "client-server.log", "other.txt", "client.log.zip"}) {
            Files.write(new File(dir, n).toPath(), ("line of " + n + "\n").getBytes(StandardCharsets.UTF_8));
        }
        new File(dir, "sub").mkdir();
        // ret echoes the argument; of the five files only the .zip is left out, and the sub
        // directory is not listed.
        r = PosLogFileUtil.logDirList(7);
        assertEquals(7, r.getIntValue("ret"));
        assertEquals(4, r.getJSONArray("datas").size());
        for (int i = 0; i < 4; i++) {
            JSONObject d = r.getJSONArray("datas").getJSONObject(i);
            String n = d.getString("name");
            // "server" is tested first, so client-server.log is type 1; other names with "client"
            // are 2, the rest 0.
            assertEquals(n, n.contains("server") ? 1 : n.contains("client") ? 2 : 0, d.getIntValue("type"));
            assertEquals(n, new File(dir, n).length(), d.getLongValue("size"));
        }
        assertFalse(names(r).contains(".zip"));
        new File(dir, "client.log.zip").delete();
        new File(dir, "client-server.log").delete();

        r = PosLogFileUtil.uploadLogs("P1", "{\"uploadUrl\":\"" + url() + "\",\"fileName\":\"server.log\"}", 0, "file");
        assertEquals(2, r.getIntValue("ret"));
        assertEquals("不存在日志文件", r.getString("msg"));
        // When both are given, uploadUrl must be used: one body arrives there, with the field name
        // from the last argument, and no second post follows within 300 ms.
        r = PosLogFileUtil.uploadLogs("P1", "{\"uploadUrl\":\"" + url() + "\",\"serverUrl\":\"http://127.0.0.1:1/\","
                + "\"fileName\":\"client.log\",\"posLogId\":\"5\"}", 3, "file");
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertNotNull("uploadUrl not used", body);
        assertTrue(body, body.contains("name=\"file\"; filename=\"client.log.zip\""));
        assertNull(bodies.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(3, r.getIntValue("ret"));
        assertFalse(new File(dir, "client.log.zip").exists());
        Files.write(new File(dir, "client.log.2024-06-01").toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        // A 500 from the upload URL gives the failure message with ret 2, not the 3 passed in.
        r = PosLogFileUtil.uploadLogs("P1", "{\"uploadUrl\":\"" + url() + "/500\",\"fileName\":\"client.log\"}", 3, "file");
        assertEquals("上送日志文件失败", r.getString("msg"));
        assertEquals(2, r.getIntValue("ret"));
    }

    @Test
    public void executeAnswersKnownTypesAndQueuesPrintAndSpeech() {
        RabbitmqHandlerService s = new RabbitmqHandlerService();
        // Only system type 2 answers 201, and type 4 is not answered under system type 2; each of
        // these gives null.
        assertNull(s.execute(3, pd(201, "{}")));
        assertNull(s.execute(1, pd(201, "{}")));
        assertNull(s.execute(2, pd(4, "{}")));
        // Marking printer and speaker busy makes execute queue the content instead of handling it,
        // so the head of each queue shows what was sent; the static flags are reset in finally.
        UposPrint.isPrinting = true;
        SpeakUtil.speaking = true;
        SpeakUtil.startTime = 0;
        try {
            JSONObject r = (JSONObject) s.execute(2, pd(201, "{\"content\":\"p\"}"));
            assertEquals(0, r.getIntValue("ret"));
            assertEquals("打印成功", r.getString("msg"));
            assertEquals("p", UposPrint.messagelist.peek().getString("content"));
            r = (JSONObject) s.execute(2, pd(202, "{\"content\":\"v\"}"));
            assertEquals(0, r.getIntValue("ret"));
            assertEquals("播放语音成功", r.getString("msg"));
            assertEquals("v", SpeakUtil.voiceLists.peek().getString("content"));
        } finally {
            UposPrint.isPrinting = false;
            SpeakUtil.speaking = false;
        }
    }
}
