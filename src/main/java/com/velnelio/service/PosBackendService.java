/*
 * Reports repeal, top-up and consume results to a backend through Retrofit, keeping each request
 * in a shared map until the server accepts it. A push method builds the parameter object, stores
 * it under a prefixed id key and starts a thread that calls the matching synchronized send method.
 * That method's asynchronous callback removes the key only when the response body's ret is 1.
 * execute resends whatever is still stored, choosing the send method by key prefix.
 * getInstance(Activity) must run first, since it creates the singleton and sets the context used
 * for Retrofit and the token lookup.
 */
package com.velnelio.service;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valbeto.util.MyCallback;
import com.valbeto.util.RetrofitManager;
import com.valbeto.util.SPUtils;
import com.valbeto.util.WrapperRspEntity;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class PosBackendService {
	private final static Logger log = LoggerFactory.getLogger(PosBackendService.class);
	
	private static PosBackendService instance;
	private static volatile boolean isRunning = false;
	/**
	 * Pending requests are keyed as prefix plus trade or order id, for example "topupForUpos_"
	 * followed by the id. A repeated id replaces the earlier entry, and an entry stays until a ret
	 * of 1 arrives for it.
	 */
	public static final Map<String, Object> queueList = new ConcurrentHashMap<>();// 队列集合
	private Activity context;
	
	private PosBackendService() {};
	
	/**
	 * Creates the singleton on the first call and replaces its context on every call; the
	 * no-argument getInstance returns null until this has run.
	 */
	public static PosBackendService getInstance(Activity context) {
        if (instance == null) {
        	instance = new PosBackendService();
        }
        instance.context = context;
        return instance;
    }
	
	public static PosBackendService getInstance() {
        return instance;
    }
	
	// 发送撤销后台请求
	public void pushRepealForUpos(String tradeId, String upos) {
		try {
			GetTradeInfoParam param = new GetTradeInfoParam();
			param.setTradeId(tradeId);
			param.setUpos(upos);
			// Stored before sending, so a failed or unconfirmed call leaves the entry for execute
			// to resend.
			queueList.put("repealForUpos_" + tradeId, param);
			log.info("撤销结果加入消息队列成功: {}", JSON.toJSONString(param));
			new Thread(new Runnable() {
				@Override
				public void run() {
					repealForUpos(param);
				}
			}).start();
		} catch (Throwable e) {
			log.error("加入推送队列失败", e);
		}
	}
	/**
	 * Synchronized on the instance, but enqueue returns at once, so the lock covers only building
	 * and queuing the call, not waiting for the response. A blank trade id returns without sending
	 * and leaves any stored entry in place.
	 */
	public synchronized void repealForUpos(GetTradeInfoParam param) {
		try {
			if (param.getTradeId() == null || "".equals(param.getTradeId().trim())) {
				return;
			}
			log.info("撤销通知后台请求: {}", JSON.toJSONString(param));
			// The token is read from saved preferences under velnelio_pos_token on each send.
			RetrofitManager.getInstance(context).createReq(PosService.class).repealForUpos(SPUtils.getParam(context, "velnelio_pos_token"), param).enqueue(new MyCallback<WrapperRspEntity<ResponseVo>>() {
	            @Override
	            public void onSuccessful(Call<WrapperRspEntity<ResponseVo>> call, Response<WrapperRspEntity<ResponseVo>> response) {
	            	log.info("撤销通知后台响应: {}", JSON.toJSONString(response.body()));
	            	// A null body or any ret other than 1 keeps the entry for a later execute.
	            	if(response.body() != null && response.body().getRet() == 1) {
	            		queueList.remove("repealForUpos_" + param.getTradeId());
					}
	            }
	        });
		} catch (Throwable e) {
			log.error("上送撤销交易结果数据失败", e);
		}
	}
	
	// 发送充值后台请求
	public void pushTopupForUpos(JSONObject object, String upos) {
		try {
			PosTopupParam param = new PosTopupParam();
			param.setTradeId(object.getString("orderId"));
			// A payAmount such as "12.50" becomes BigDecimal 12.50; a missing or non-numeric value
			// throws, the catch logs it, and nothing is queued or sent.
			param.setAmount(new BigDecimal(object.getString("payAmount")));
			param.setCardAsn(object.getString("cardAsn"));
			// With fastjson, a missing cardType or payTypeCode gives 0 rather than failing, and a
			// missing memberAccountType gives 0 through getLongValue.
			param.setCardType(object.getIntValue("cardType"));
			param.setIsInvoice(object.getString("isInvoice"));
			param.setPayType(object.getIntValue("payTypeCode"));
			param.setMemberAccountType(object.getLongValue("memberAccountType"));
			param.setUpos(upos);
			queueList.put("topupForUpos_" + param.getTradeId(), param);
			log.info("充值结果加入消息队列成功: {}", JSON.toJSONString(param));
			new Thread(new Runnable() {
				@Override
				public void run() {
					topupForUpos(param);
				}
			}).start();
		} catch (Throwable e) {
			log.error("加入推送队列失败", e);
		}
	}
	public synchronized void topupForUpos(PosTopupParam param) {
		try {
			if (param.getTradeId() == null || "".equals(param.getTradeId().trim())) {
				return;
			}
			log.info("充值通知后台请求: {}", JSON.toJSONString(param));
			RetrofitManager.getInstance(context).createReq(PosService.class).topupForUpos(SPUtils.getParam(context, "velnelio_pos_token"), param).enqueue(new MyCallback<WrapperRspEntity<ResponseVo>>() {
	            @Override
	            public void onSuccessful(Call<WrapperRspEntity<ResponseVo>> call, Response<WrapperRspEntity<ResponseVo>> response) {
	            	log.info("充值通知后台响应: {}", JSON.toJSONString(response.body()));
	            	if(response.body() != null && response.body().getRet() == 1) {
	            		queueList.remove("topupForUpos_" + param.getTradeId());
					}
	            }
	        });
		} catch (Throwable e) {
			log.error("上送充值交易结果数据失败", e);
		}
	}
	
	// 发送消费后台请求
	public void pushConsumeForUpos(JSONObject object, String upos) {
		try {
			PosConsumeParam param = new PosConsumeParam();
			// Consume requests are keyed by orderId while repeal and top-up use tradeId, so the
			// same id can be stored once under each prefix.
			param.setOrderId(object.getString("orderId"));
			param.setAmount(new BigDecimal(object.getString("payAmount")));
			param.setCardAsn(object.getString("cardAsn"));
			param.setCardType(object.getIntValue("cardType"));
			param.setIsInvoice(object.getString("isInvoice"));
			param.setPayType(object.getIntValue("payTypeCode"));
			param.setMemberAccountType(object.getLongValue("memberAccountType"));
			param.setUpos(upos);
			queueList.put("consumeForUpos_" + param.getOrderId(), param);
			log.info("消费结果加入消息队列成功: {}", JSON.toJSONString(param));
			new Thread(new Runnable() {
				@Override
				public void run() {
					consumeForUpos(param);
				}
			}).start();
		} catch (Throwable e) {
			log.error("加入推送队列失败", e);
		}
	}
	public synchronized void consumeForUpos(PosConsumeParam param) {
		try {
			if (param.getOrderId() == null || "".equals(param.getOrderId().trim())) {
				return;
			}
			log.info("消费通知后台请求: {}", JSON.toJSONString(param));
			RetrofitManager.getInstance(context).createReq(PosService.class).consumeForUpos(SPUtils.getParam(context, "velnelio_pos_token"), param).enqueue(new MyCallback<WrapperRspEntity<ResponseVo>>() {
	            @Override
	            public void onSuccessful(Call<WrapperRspEntity<ResponseVo>> call, Response<WrapperRspEntity<ResponseVo>> response) {
	            	log.info("消费通知后台响应: {}", JSON.toJSONString(response.body()));
	            	if(response.body() != null && response.body().getRet() == 1) {
	            		queueList.remove("consumeForUpos_" + param.getOrderId());
					}
	            }
	        });
		} catch (Throwable e) {
			log.error("上送消费交易结果数据失败", e);
		}
	}
	
	/**
	 * Each stored entry is sent again through the send method matching its key prefix, and keys
	 * with no known prefix are skipped. Callbacks may remove keys during the loop; the
	 * ConcurrentHashMap key set is weakly consistent, so this does not break the iteration.
	 */
	public void execute() {
		try {
			if (!isRunning) {
				for (String key : queueList.keySet()) {
					if (key.startsWith("repealForUpos_")) {
						repealForUpos((GetTradeInfoParam) queueList.get(key));
					} else if (key.startsWith("topupForUpos_")) {
						topupForUpos((PosTopupParam) queueList.get(key));
					} else if (key.startsWith("consumeForUpos_")) {
						consumeForUpos((PosConsumeParam) queueList.get(key));
					}
				}
				isRunning = true;
			}
		} catch (Exception e) {
			log.error("捷油付零管推送UPOS结果服务执行失败", e);
		} finally {
			isRunning = false;
		}
	}
}
