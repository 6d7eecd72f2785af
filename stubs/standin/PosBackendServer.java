/*
 * STAND-IN, not the real POS backend. The real server can't be had for local runs and tests, so
 * this small HTTP server answers the calls the app makes (com.velnelio.net.VelnelioService, the
 * Retrofit PosService, the log upload of com.velnelio.util.PosLogFileUtil). It keeps its own
 * in-memory state: every answer comes from the seed file and from what the app sent before.
 * JDK + fastjson only, bound to 127.0.0.1.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class PosBackendServer {
    private static final String COMMON = "api/pos/common/";
    private static final List<String> TOKEN_CALLS = Arrays.asList("posLogout", "getCurrentTrades",
            "getCurrentBoardcast", "getCurrentEmptyGun", "consume", "topup", "repealForUpos", "getForUposData");

    private final HttpServer http;
    private final String rabbitmqCfg;
    private final JSONObject merchant, terminal, cashier;
    private final JSONArray oilList, guns, trades;
    private final JSONArray pending = new JSONArray(); // announcements not yet sent to the terminal
    private final Map<String, JSONObject> sessions = new HashMap<>(); // token -> who logged in
    private final List<File> uploads = new ArrayList<>();
    private int serial; // last serial number handed out

    private PosBackendServer(int port, JSONObject seed) throws IOException {
        rabbitmqCfg = seed.getString("rabbitmqCfg");
        merchant = seed.getJSONObject("merchant");
        terminal = seed.getJSONObject("terminal");
        cashier = seed.getJSONObject("cashier");
        oilList = seed.getJSONArray("oilList");
        guns = seed.getJSONArray("guns");
        trades = seed.getJSONArray("trades");
        pending.addAll(seed.getJSONArray("announcements"));
        for (int i = 0; i < trades.size(); i++) {
            serial = Math.max(serial, trades.getJSONObject(i).getIntValue("serialNumber"));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static PosBackendServer start(int port, String seedPath) {
        try {
            String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
            return new PosBackendServer(port, JSON.parseObject(seed));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        String seed = args.length > 1 ? args[1] : "stubs/standin/backend-seed.json";
        System.out.println("[backend] stand-in POS backend serving " + start(port, seed).baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Files received by the log upload, oldest first. */
    public synchronized List<File> uploads() {
        return new ArrayList<>(uploads);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        JSONObject answer;
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (!"POST".equals(ex.getRequestMethod())) {
                answer = null;
            } else if ("api/pos/log/upload".equals(path)) {
                answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                JSONObject p = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                answer = api(path, ex.getRequestHeaders().getFirst("token"), p == null ? new JSONObject() : p);
            }
        } catch (Exception e) {
            answer = reply(0, "请求处理失败: " + e.getMessage());
        }
        int status = answer == null ? 404 : 200;
        if (answer == null) {
            answer = reply(0, "not found: " + ex.getRequestMethod() + " /" + path);
        }
        System.out.println("[backend] " + path + " -> " + (status == 200 ? "ret " + answer.get("ret") : "HTTP 404"));
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The JSON endpoints; null for an unknown path. */
    private JSONObject api(String path, String token, JSONObject p) throws Exception {
        if ("api/pos/initOrFindParam".equals(path)) {
            if (!known(p)) {
                return reply(0, "终端未登记: 商户号或终端号错误");
            }
            return copy(reply(1, "初始化成功"), terminal, "workKey", "appId", "style", "pushType")
                    .fluentPut("rabbitmqCfg", rabbitmqCfg);
        }
        if ((COMMON + "posLogin").equals(path)) {
            return login(p);
        }
        String op = path.startsWith(COMMON) ? path.substring(COMMON.length()) : "";
        if (!TOKEN_CALLS.contains(op)) {
            return null;
        }
        JSONObject session = token == null ? null : sessions.get(token);
        if (session == null) {
            return reply(3, "token无效或已过期，请重新登录");
        }
        String posNum = session.getString("posNum");
        switch (op) {
            case "posLogout":
                sessions.remove(token);
                return ok("退出成功", new JSONObject(true).fluentPut("token", token));
            case "getCurrentTrades":
                JSONArray mine = new JSONArray();
                for (int i = 0; i < trades.size(); i++) {
                    if (posNum.equals(trades.getJSONObject(i).getString("posNum"))) {
                        mine.add(trades.getJSONObject(i));
                    }
                }
                return ok("查询成功", mine);
            case "getCurrentBoardcast":
                JSONArray list = new JSONArray(new ArrayList<>(pending));
                pending.clear(); // each announcement is sent once
                return ok("查询成功", new JSONObject(true).fluentPut("list", list));
            case "getCurrentEmptyGun":
                JSONArray idle = new JSONArray();
                for (int i = 0; i < guns.size(); i++) {
                    if (guns.getJSONObject(i).getBooleanValue("idle")) {
                        JSONObject gun = new JSONObject(true);
                        gun.putAll(guns.getJSONObject(i));
                        gun.remove("idle");
                        idle.add(gun);
                    }
                }
                return ok("查询成功", idle);
            case "consume":
                return record(posNum, p.getString("orderId"), p, true);
            case "topup":
                return record(posNum, p.getString("tradeId"), p, false);
        }
        JSONObject t = find(posNum, p.getString("tradeId")); // repealForUpos or getForUposData
        if (t == null) {
            return reply(0, "交易不存在: " + p.getString("tradeId"));
        }
        if (op.equals("getForUposData")) {
            return ok("查询成功", copy(new JSONObject(true), t, "orderId", "batchNumber", "serialNumber", "amount"));
        }
        String msg = "voided".equals(t.getString("status")) ? "交易已撤销" : "撤销成功";
        t.put("status", "voided");
        t.put("repealTime", now());
        t.put("repealUpos", p.getString("upos"));
        return ok(msg, reply(1, msg));
    }

    private JSONObject login(JSONObject p) throws Exception {
        if (!known(p)) {
            return reply(0, "终端未登记: 商户号或终端号错误");
        }
        if (!cashier.getString("loginName").equals(p.getString("loginName"))
                || !cashier.getString("password").equals(p.getString("password"))) {
            return reply(0, "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new JSONObject().fluentPut("posNum", p.getString("posNum"))
                .fluentPut("merchantNum", p.getString("merchantNum")).fluentPut("loginName", p.getString("loginName")));
        JSONObject d = new JSONObject(true);
        d.put("token", token);
        d.putAll(terminal.getJSONObject("flags"));
        copy(d, terminal, "posNum", "batchNum", "settlementPosBatchNum", "settlementStyle", "isCloudPrint",
                "maxVoice", "startSettlementTime");
        copy(d, merchant, "merchantNum", "merchantName", "custId");
        copy(d, cashier, "name", "role", "roleName");
        d.put("oilList", oilList);
        d.put("rabbitmqCfg", rabbitmqCfg);
        d.put("mifareCardKey", desEncode(p.getString("merchantNum") + p.getString("posNum"),
                terminal.getString("mifareCardKeyPrefix")));
        return ok("登录成功", d);
    }

    /** Records a consume or top-up (a new trade, or an update of the one with that id). */
    private JSONObject record(String posNum, String id, JSONObject p, boolean consume) {
        if (id == null || id.trim().isEmpty() || p.getBigDecimal("amount") == null) {
            return reply(0, "缺少订单号或金额");
        }
        String amount = p.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).toPlainString();
        String type = consume ? "consume" : "topup";
        JSONObject t = find(posNum, id);
        // A repeated push of the same trade (the app retries until ret 1) is not announced again.
        boolean repeat = t != null && "paid".equals(t.getString("status"))
                && type.equals(t.getString("type")) && amount.equals(t.getString("amount"));
        if (t == null) { // a consume brings the order id; the server numbers the trade
            String sn = String.format("%06d", ++serial);
            t = new JSONObject(true);
            t.put("tradeId", consume ? "T" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + sn : id);
            t.put("orderId", id);
            t.put("posNum", posNum);
            t.put("batchNumber", String.format("%06d", terminal.getIntValue("settlementPosBatchNum")));
            t.put("serialNumber", sn);
            trades.add(t);
        }
        for (String k : p.keySet()) {
            if (!k.equals("orderId") && !k.equals("tradeId")) {
                t.put(k, p.get(k));
            }
        }
        t.put("type", type);
        t.put("status", "paid");
        t.put("amount", amount);
        t.put("occurTime", now());
        t.put("content", (consume ? "收款" : "充值") + amount + "元");
        if (!repeat) {
            JSONObject a = new JSONObject(true);
            a.put("content", t.getString("content"));
            a.put("stationName", merchant.getString("stationName"));
            a.put("printStr", (consume ? "消费小票" : "充值小票") + "\n订单号: " + t.getString("orderId")
                    + "\n金额: " + amount + "元\n时间: " + t.getString("occurTime") + "\n");
            a.put("posTicketQrcode", "POS-TICKET:" + t.getString("tradeId"));
            a.put("invoiceQrCode", "INVOICE:" + t.getString("tradeId"));
            a.put("ext", "订单号: " + t.getString("orderId"));
            a.put("tradeId", t.getString("tradeId"));
            a.put("orderId", t.getString("orderId"));
            pending.add(a);
        }
        String msg = (consume ? "消费" : "充值") + "结果已记录";
        return ok(msg, reply(1, msg));
    }

    /** This terminal's trade whose tradeId or orderId is id, or null. */
    private JSONObject find(String posNum, String id) {
        for (int i = 0; id != null && i < trades.size(); i++) {
            JSONObject t = trades.getJSONObject(i);
            if (posNum.equals(t.getString("posNum"))
                    && (id.equals(t.getString("tradeId")) || id.equals(t.getString("orderId")))) {
                return t;
            }
        }
        return null;
    }

    private boolean known(JSONObject p) {
        return merchant.getString("merchantNum").equals(p.getString("merchantNum"))
                && terminal.getString("posNum").equals(p.getString("posNum"));
    }

    /** Parses a multipart/form-data body and stores its file part. */
    private JSONObject upload(String contentType, byte[] body) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return reply(0, "需要multipart/form-data请求");
        }
        byte[] delim = ("--" + contentType.substring(b + 9).split(";")[0].trim().replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2; // after the CRLF that ends the delimiter line
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String filename = attr(head, "filename");
            if (filename != null) {
                fileName = filename;
                file = content;
            } else if (attr(head, "name") != null) {
                fields.put(attr(head, "name"), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        if (file == null) {
            return reply(0, "没有收到文件");
        }
        String name = new File(fileName.isEmpty() && fields.containsKey("fileName") ? fields.get("fileName") : fileName).getName();
        File dir = new File(System.getProperty("pos.backend.uploads", "target/backend-uploads"));
        dir.mkdirs();
        File saved = new File(dir, name.isEmpty() ? "upload.bin" : name);
        Files.write(saved.toPath(), file);
        uploads.add(saved);
        return ok("上传成功", new JSONObject(true).fluentPut("fileName", saved.getName()).fluentPut("size", file.length));
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** As com.valbeto.util.DesUtil.encode: DES/ECB/PKCS5Padding, key bytes via DESKeySpec, Base64. */
    private static String desEncode(String key, String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject copy(JSONObject to, JSONObject from, String... keys) {
        for (String k : keys) {
            to.put(k, from.get(k));
        }
        return to;
    }

    private static JSONObject reply(int ret, String msg) {
        return new JSONObject(true).fluentPut("ret", ret).fluentPut("msg", msg);
    }

    private static JSONObject ok(String msg, Object data) {
        return reply(1, msg).fluentPut("data", data);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
