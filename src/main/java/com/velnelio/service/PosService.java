/*
 * Retrofit endpoints, all POST with JSON bodies; create the service with
 * RetrofitManager.createReq. initOrFindParam and posLogin send no token, while the other calls
 * pass it in the token header.
 */
package com.velnelio.service;

import com.valbeto.util.WrapperRspEntity;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The POS backend over Retrofit, on the same paths as VelnelioService.
 */
public interface PosService {

    @POST("api/pos/initOrFindParam")
    Call<InitOrFindVo> initOrFindParam(@Body InitOrFindParam param);

    @POST("api/pos/common/posLogin")
    Call<WrapperRspEntity<LoginAposVo>> posLogin(@Body LoginAposParam param);

    @POST("api/pos/common/repealForUpos")
    Call<WrapperRspEntity<ResponseVo>> repealForUpos(@Header("token") String token, @Body GetTradeInfoParam param);

    @POST("api/pos/common/topup")
    Call<WrapperRspEntity<ResponseVo>> topupForUpos(@Header("token") String token, @Body PosTopupParam param);

    @POST("api/pos/common/consume")
    Call<WrapperRspEntity<ResponseVo>> consumeForUpos(@Header("token") String token, @Body PosConsumeParam param);

    @POST("api/pos/common/getForUposData")
    Call<WrapperRspEntity<UposDataDto>> getForUposData(@Header("token") String token, @Body GetTradeInfoParam param);
}
