/*
 * Sends synchronous JSON POST requests to a base address read from shared preferences and turns
 * each outcome into either the response text or a MagicException. getInstance creates the single
 * instance on first use and seeds the calling thread's header builder with "Accept-Encoding:
 * identity". addHeader appends to that builder, and syncPostJson reads it to build the request.
 * Only HTTP 200 returns a body; other statuses and I/O failures map to fixed messages, some
 * carrying code TIME_OUT. APIs listed in noLog skip the pool-count and response logs.
 */
package com.velnelio.net;

import android.util.Log;

import com.velnelio.exception.MagicException;
import com.velnelio.exception.MagicExceptionCode;
import com.velnelio.util.Constant;
import com.valbeto.util.DateUtils;
import com.valbeto.util.SPUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared client and a header builder per thread. getInstance() replaces the calling thread's
 * builder, so headers must be added in the same chain that starts with getInstance() and ends with
 * syncPostJson().
 */
public class OkHttp {
    private final static Logger log = LoggerFactory.getLogger(OkHttp.class);

    /**
     * Connect and read both give up after 3 seconds, so a slow server surfaces as
     * SocketTimeoutException, which is reported with code TIME_OUT.
     */
    public static final int CONNECT_TIMEOUT = 3;   // 连接超时时间，秒
    public static final int READ_TIMEOUT    = 3;   // 读取超时时间，秒
    public static final int WRITE_TIMEOUT   = 5;   // 写入超时时间，秒

    public final static List<String> longConn = new ArrayList<>();   // 长连接接口
    /**
     * Matched against the exact api string passed to syncPostJson, for example
     * "api/pos/common/topup", using case-sensitive List.contains; VelnelioService checks the same
     * list, so one entry silences both request and response logging.
     */
    public final static List<String> noLog    = new ArrayList<>();   // 不打日志接口

    /**
     * Sent as the Content-Type of every request body built in syncPostJson.
     */
    public final static MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client shared by all calls: failed connections are retried, HTTP/2 connections are
     * pinged every 3 seconds, and the pool keeps at most 5 idle connections, each for up to 15
     * seconds.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .pingInterval(3, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(5, 15, TimeUnit.SECONDS))
            .build();

    private static OkHttp mInstance = null;
    /**
     * get() returns null on a thread that never called getInstance, so addHeader or syncPostJson
     * called first on such a thread throws NullPointerException.
     */
    private final ThreadLocal<Headers.Builder> headerBuilder = new ThreadLocal<>();

    private OkHttp() {
    }

    public static OkHttp getInstance() {
        // 单例模式对象
        if (mInstance == null) {
            synchronized (OkHttp.class) {
                if (mInstance == null) {
                    mInstance = new OkHttp();
                }
            }
        }

        // 初始化头部
        mInstance.headerBuilder.set(new Headers.Builder());

        // 不用 gzip压缩
        mInstance.headerBuilder.get().add("Accept-Encoding", "identity");

        return mInstance;
    }


    public OkHttp addHeader(String key, String value) {
        // Headers.Builder.add appends rather than replaces, so adding the same name twice sends
        // both values.
        headerBuilder.get().add(key, value);
        // Returns the shared instance so calls can be chained; the headers themselves stay in this
        // thread's builder.
        return mInstance;
    }

    /**
     * 同步Post方式请求,带超时时间
     */
    public String syncPostJson(String api, String data) {
        try {
            String posServerUrl = SPUtils.getParam(Constant.getContext(), "pos_server_url");
            long start = System.currentTimeMillis();

            // 构建请求参数
            RequestBody body = RequestBody.create(data, mediaType);

            // 处理http头信息
            Headers headers = headerBuilder.get().build();

            // 组织请求内容
            Request request = new Request.Builder()
                    .url(posServerUrl + api)
                    .headers(headers)
                    .post(body)
                    .build();

            // Pool counts are logged before the call, showing total and idle connections at the
            // moment the request is sent.
            ConnectionPool pool = httpClient.connectionPool();
            if (OkHttp.noLog.contains(api) == false) {
                log.info(">>>>>>>>>>>>>>>>>>>{}，{}", pool.connectionCount(), pool.idleConnectionCount());
                Log.i("",String.format(">>>>>>>>>>>>>>>>>>>%d，%d", pool.connectionCount(), pool.idleConnectionCount()));
            }

            // 调用接口，获取返回信息
            Response response = this.httpClient.newCall(request).execute();

            if (response == null) {
                throw new MagicException("服务繁忙，请稍后再试");
            }
            //每次获取都要重新赋值，只能获取一次值，取了就没了
            String responseData = response.body().string();
            if (OkHttp.noLog.contains(api) == false) {
                log.info("耗时[{}], 接口响应码: {}, 响应数据：{}", System.currentTimeMillis() - start, response.code(), responseData);
                Log.i("",String.format("["+"%s]耗时[%d], 接口响应码: %d, 响应数据：%s", DateUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS",new Date()), System.currentTimeMillis() - start, response.code(), responseData));
            }

            // 返回接口信息
            if (response != null && response.code() == 200) {
                // Only exactly 200 counts as success; a 201 or 204 falls through to the busy error
                // below.
                return responseData;
            }
            else if (response != null && (response.code() == 500 || response.code() == 502 || response.code() == 504)) {
                // Gateway-style failures carry code TIME_OUT with the status appended, e.g.
                // "服务超时502".
                throw new MagicException(MagicExceptionCode.TIME_OUT, "服务超时" + response.code());
            } else {
                // Covers every other status, for example 404 or 503, with a busy message and no
                // code.
                throw new MagicException("服务繁忙，请稍后再试");
            }
        } catch (MagicException e) {
            // Rethrown unchanged so the Throwable handler below does not rewrap it as "服务异常".
            throw e;
        } catch (UnknownHostException unknownHostException) {
            // DNS lookup failure is reported as a network problem rather than a server problem.
            throw new MagicException("请检查网络是否正常");
        }catch (NoRouteToHostException e) {
            throw new MagicException("请检查网络是否正常");
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException and ConnectException both extend IOException, so these
            // handlers must stay above the IOException catch or they would never be reached.
            throw new MagicException(MagicExceptionCode.TIME_OUT, "服务超时");
        } catch (ConnectException connectException) {
            throw new MagicException("服务繁忙，请稍后再试");
        } catch (IOException e) {
            log.error("[IOException]未知异常", e);
            throw new MagicException("服务繁忙，请稍后再试");
        } catch (Throwable e) {
            log.error("[Throwable]未知异常", e);
            // Catches non-I/O failures, for example the IllegalArgumentException from an invalid
            // URL when no base address is stored and the text "null" is prefixed to api.
            throw new MagicException("服务异常");
        }
    }
}
