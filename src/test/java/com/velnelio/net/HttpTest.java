/*
 * Tests the HTTP layer against a local server whose status, body and delay each test sets before a
 * call. url() stores the base address in the app's preferences, and the calls under test send
 * there, so pointing it at an unresolvable host or a closed port produces network failures.
 * syncPostJson must turn statuses and failures into MagicException codes and messages, headers
 * must stay per thread, and Retrofit calls must report bad responses through onFailure.
 */
package com.velnelio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valbeto.util.MyCallback;
import com.valbeto.util.RetrofitManager;
import com.valbeto.util.SPUtils;
import com.velnelio.exception.MagicException;
import com.velnelio.exception.MagicExceptionCode;
import com.velnelio.service.InitOrFindParam;
import com.velnelio.service.InitOrFindVo;
import com.velnelio.service.PosService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private HttpServer http;
    /**
     * Volatile because the test thread writes status, body and delay and the server's pool threads
     * read them, while header goes the other way.
     */
    private volatile int status;
    private volatile String body;
    private volatile long delay;
    private volatile java.util.List<String> header;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free ephemeral port, read back below through getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            // Keeps every X-T value of the last request, or null if it had none.
            header = ex.getRequestHeaders().get("X-T");
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        http.start();
        url("http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    @Test
    public void syncPostJsonMapsStatusesAndNetworkFailures() throws Exception {
        reply(200, "{\"ret\":1}");
        assertEquals("{\"ret\":1}", OkHttp.getInstance().syncPostJson("api/x", "{}"));
        // 500, 502 and 504 each map to code 99999 with the status appended to the message.
        for (int code : new int[]{500, 502, 504}) {
            reply(code, "err");
            assertFails(99999, "服务超时" + code);
        }
        reply(404, "err");
        assertFails(MagicExceptionCode.FAILED, "服务繁忙，请稍后再试");
        // The .invalid top-level domain never resolves, so this exercises the unreachable-network
        // message.
        url("http://no-such-host.invalid/");
        assertFails(MagicExceptionCode.FAILED, "请检查网络是否正常");
        int closed;
        // Binding and closing a socket yields a free port that refuses connections, which is
        // expected to map to the busy message like a 404.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        url("http://127.0.0.1:" + closed + "/");
        assertFails(MagicExceptionCode.FAILED, "服务繁忙，请稍后再试");
        url("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        // A 3.5 s server delay must end in the plain timeout message, so the client's timeout is
        // shorter than that.
        delay = 3500;
        reply(200, "{}");
        assertFails(99999, "服务超时");
    }

    @Test
    public void headersAddedOnOtherThreadsStayOutOfACall() throws Exception {
        reply(200, "{}");
        OkHttp mine = OkHttp.getInstance().addHeader("X-T", "a");
        // The other thread adds "b" under the same name; the call made on this thread must carry
        // only "a", so the recorded list prints as [a].
        Thread other = new Thread(() -> OkHttp.getInstance().addHeader("X-T", "b"));
        other.start();
        other.join();
        mine.syncPostJson("api/x", "{}");
        assertEquals("[a]", String.valueOf(header));
    }

    @Test
    public void rspCheckInterceptorFailsRetrofitCallsOnRet3Non200AndNonJson() throws Exception {
        // ret 3 in a 200 body, a non-200 status and a non-JSON body each fail the call with the
        // message shown; only the last, well-formed body reaches onSuccessful.
        reply(200, "{\"ret\":3,\"msg\":\"token无效或已过期\"}");
        assertEquals("failure: token无效或已过期", retrofit());
        reply(500, "{\"ret\":1,\"msg\":\"ok\"}");
        assertEquals("failure: service error : 500", retrofit());
        reply(200, "<html>busy</html>");
        assertEquals("failure: 解析数据错误", retrofit());
        reply(200, "{\"ret\":1,\"msg\":\"ok\",\"workKey\":\"WK1\"}");
        assertEquals("ok 1 WK1", retrofit());
    }

    private void reply(int status, String body) {
        this.status = status;
        this.body = body;
    }

    private static void url(String url) {
        SPUtils.saveParam(RuntimeEnvironment.getApplication(), "pos_server_url", url);
    }

    /**
     * Only MagicException is caught; any other exception fails the test, and the code assert names
     * the expected message.
     */
    private static void assertFails(int code, String message) {
        try {
            OkHttp.getInstance().syncPostJson("api/x", "{}");
            fail("no exception for " + message);
        } catch (MagicException e) {
            assertEquals(message, e.getMessage());
            assertEquals(message, code, e.getCode());
        }
    }

    /**
     * Returns the first callback's text, or null if none arrives within 10 s.
     */
    private static String retrofit() throws Exception {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        RetrofitManager.getInstance(RuntimeEnvironment.getApplication()).createReq(PosService.class)
                .initOrFindParam(new InitOrFindParam()).enqueue(new MyCallback<InitOrFindVo>() {
                    @Override
                    public void onSuccessful(Call<InitOrFindVo> call, Response<InitOrFindVo> response) {
                        result.add("ok " + response.body().getRet() + " " + response.body().getWorkKey());
                    }

                    @Override
                    protected void onFail(Call<InitOrFindVo> call, Throwable t, Response<InitOrFindVo> response) {
                        result.add("fail " + response.code());
                    }

                    @Override
                    public void onFailure(Call<InitOrFindVo> call, Throwable t) {
                        result.add("failure: " + t.getMessage());
                    }
                });
        String r = null;
        // Callbacks are posted to the main looper, which Robolectric does not run alone, so each
        // round idles it before polling the queue for 20 ms.
        for (long end = System.currentTimeMillis() + 10000; r == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            r = result.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return r;
    }
}
