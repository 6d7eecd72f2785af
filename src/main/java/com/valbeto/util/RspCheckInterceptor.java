/*
 * OkHttp interceptor that turns bad replies into IOExceptions. These are a non-200 status, a JSON
 * body with ret 3 (the message is taken from msg), or a body lacking ret or msg. The response is
 * closed before each throw.
 */
package com.valbeto.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检验返回码
 */

public class RspCheckInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        try {
            int code = response.code();
            if (code != 200) {
                throw new IOException("service error : " + code);
            }

            ResponseBody body = response.body();
            String json = InterceptorUtils.getRspData(body);

            JSONObject jsObj = new JSONObject(json);
            int retCode = jsObj.getInt("ret");
            // Called only to require msg, since a missing key throws JSONException.
            jsObj.getString("msg");

            if (retCode == 3) {
                throw new IOException(jsObj.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response.close();
            throw new IOException("解析数据错误");
        } catch (Exception ex) {
            // Only IOExceptions are rethrown. Any other exception is swallowed and the response is
            // returned as it is.
            if (ex instanceof IOException) {
                response.close();
                throw (IOException) ex;
            }
        }
        return response;
    }
}
