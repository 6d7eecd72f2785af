/*
 * Typed client for the POS server. Each public method supplies an API path, an optional token, a
 * request object and a target type, and delegates to callData. callData serializes the request
 * with fastjson, checks that a server address is configured, and stamps a random requestId and a
 * millisecond requestTime. It sends these with device and merchant headers through OkHttp's header
 * chain, then parses the reply into the requested type. Transport and status failures arrive as
 * MagicException from OkHttp; callData adds one more failure case, for a reply that parses to
 * null.
 */
package com.velnelio.net;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.velnelio.exception.MagicException;
import com.velnelio.exception.MagicExceptionCode;
import com.velnelio.service.EmptyGunVo;
import com.velnelio.service.GetTradeInfoParam;
import com.velnelio.service.InitOrFindParam;
import com.velnelio.service.InitOrFindVo;
import com.velnelio.service.LoginAposParam;
import com.velnelio.service.LoginAposVo;
import com.velnelio.service.PosConsumeParam;
import com.velnelio.service.PosTopupParam;
import com.velnelio.service.ResponseVo;
import com.velnelio.service.TradesParam;
import com.velnelio.service.TradesVo;
import com.velnelio.util.Constant;
import com.valbeto.util.DateUtils;
import com.valbeto.util.SPUtils;
import com.valbeto.util.WrapperRspEntity;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelnelioService {
    private final static Logger log = LoggerFactory.getLogger(VelnelioService.class);
    /**
     * Created lazily by getInstance; the class holds no other state, so one instance serves all
     * callers.
     */
    private static VelnelioService mInstance = null;

    private VelnelioService() {
    }

    public static VelnelioService getInstance() {
        if (mInstance == null) {
            synchronized (VelnelioService.class) {
                if (mInstance == null) {
                    mInstance = new VelnelioService();
                }
            }
         }

        return mInstance;
    }

    public InitOrFindVo initOrFindParam(InitOrFindParam param) {
        // The anonymous TypeReference subclass keeps the full generic type, so fastjson can build
        // nested results such as WrapperRspEntity<List<EmptyGunVo>>; this call returns
        // InitOrFindVo directly, not wrapped.
        return callData("api/pos/initOrFindParam", null, param, new TypeReference<InitOrFindVo>(){});
    }

    public WrapperRspEntity<List<EmptyGunVo>> getCurrentEmptyGun(String token, TradesParam param) {
        return callData("api/pos/common/getCurrentEmptyGun", token, param, new TypeReference<WrapperRspEntity<List<EmptyGunVo>>>(){});
    }

    public WrapperRspEntity<TradesVo> getCurrentBoardcast(String token, TradesParam param) {
        return callData("api/pos/common/getCurrentBoardcast", token, param, new TypeReference<WrapperRspEntity<TradesVo>>(){});
    }

    public WrapperRspEntity<List<JSONObject>> getCurrentTrades(String token, TradesParam param) {
        return callData("api/pos/common/getCurrentTrades", token, param, new TypeReference<WrapperRspEntity<List<JSONObject>>>(){});
    }

    public WrapperRspEntity<LoginAposVo> posLogin(LoginAposParam param) {
        // No token exists before login, so callData sends the requestId in the token header
        // instead.
        return callData("api/pos/common/posLogin", null, param, new TypeReference<WrapperRspEntity<LoginAposVo>>(){});
    }

    public WrapperRspEntity<LoginAposVo> posLogout(String token) {
        // A null param is serialized by fastjson as the text "null", which becomes the request
        // body.
        return callData("api/pos/common/posLogout", token, null, new TypeReference<WrapperRspEntity<LoginAposVo>>(){});
    }

    public WrapperRspEntity<ResponseVo> repealForUpos(String token, GetTradeInfoParam param) {
        return callData("api/pos/common/repealForUpos", token, param, new TypeReference<WrapperRspEntity<ResponseVo>>(){});
    }

    public WrapperRspEntity<ResponseVo> topup(String token, PosTopupParam param) {
        return callData("api/pos/common/topup", token, param, new TypeReference<WrapperRspEntity<ResponseVo>>(){});
    }

    public WrapperRspEntity<ResponseVo> consume(String token, PosConsumeParam param) {
        return callData("api/pos/common/consume", token, param, new TypeReference<WrapperRspEntity<ResponseVo>>(){});
    }

    /**
     *  请求服务端接口
     * @param <T> 返回类型
     */
    private <T> T callData(final String api, final String token, final Object param, TypeReference<T> typeReference) {
        String data = JSON.toJSONString(param);
        // Read here only for the null check and logging; OkHttp reads the same key again to build
        // the URL.
        String posServerUrl = SPUtils.getParam(Constant.getContext(), "pos_server_url");
        if (posServerUrl == null) {
            throw new MagicException("未配置系统地址");
        }

        // A fresh value for each call; it also serves as the token header when the caller passes
        // no token.
        String requestId = UUID.randomUUID().toString();
        // Milliseconds since the epoch, sent as a decimal string.
        String requestTime = String.valueOf(new Date().getTime());
        if (!OkHttp.noLog.contains(api)) {
            log.info("请求地址: {}", posServerUrl + api);
            log.info("["+"%s]请求参数: {}, requestId = {}, requestTime = {}", JSON.toJSONString(param,false), requestId, requestTime);
            Log.i("",String.format("["+"%s]请求地址: %s", DateUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS",new Date()), (posServerUrl + api)));
            Log.i("",String.format("["+"%s]请求参数: %s, requestId = %s, requestTime = %s", DateUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS",new Date()), JSON.toJSONString(param,false), requestId, requestTime));
        }

        // 调用接口服务
        String json = OkHttp.getInstance()
                .addHeader("X-Request-AppType", "pos")
                .addHeader("requestId", requestId)
                .addHeader("requestTime", requestTime)
                .addHeader("token", token != null ? token : requestId)
                .addHeader("X-Request-Version", "didiApi-V2.0")
                .addHeader("X-Request-MerchantNum", SPUtils.getParam(Constant.getContext(), "velnelio_merchant_num"))
                .addHeader("X-Request-PosNum", SPUtils.getParam(Constant.getContext(), "velnelio_pos_num"))
                .addHeader("X-Request-AppVersion", SPUtils.getParam(Constant.getContext(), "app_version"))
                .syncPostJson(api, data);

        // 返回转换结果
        T t = JSON.parseObject(json, typeReference);
        // A reply that parses to null is reported as busy with code TIME_OUT, so callers never
        // receive null.
        if (t == null) {
            // fastjson returns null for empty text or the literal "null", so a 200 reply with an
            // empty body ends here.
            throw new MagicException(MagicExceptionCode.TIME_OUT, "服务繁忙，请稍后再试");
        } else {
            return t;
        }
    }
}
