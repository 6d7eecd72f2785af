/*
 * Fetches the current orders from the backend and returns them to a Cordova caller as a JSON
 * array. execute checks the stored token and the pos_need_notice flag, then takes a fair
 * class-wide lock for up to three seconds. It merges the stored merchant and POS numbers into the
 * caller's parameters and sends the list through callbackContext.success. Errors and non-success
 * replies are also reported as success with an empty array, never as an error.
 */
package com.velnelio.common;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.velnelio.exception.MagicException;
import com.velnelio.net.VelnelioService;
import com.velnelio.service.TradesParam;
import com.velnelio.util.Constant;
import com.valbeto.util.DateUtils;
import com.valbeto.util.SPUtils;
import com.valbeto.util.WrapperRspEntity;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取当前订单
 */
public class GetCurrentTrades {
    private static final Logger log = LoggerFactory.getLogger(GetCurrentTrades.class);

    private static final ReentrantLock locker = new ReentrantLock(true);

    /**
     * 获取当前订单
     * @param parameter 查询参数
     * @param callbackContext 返回订单列表的回调
     */
    public static void execute(JSONObject parameter, CallbackContext callbackContext){
        try {
            // 检查token是否存在
            String velnelioToken = SPUtils.getParam(Constant.getContext(),"velnelio_pos_token");
            // When the token is empty, the flag is not 1, or tryLock times out, the method returns
            // without calling callbackContext at all.
            if(TextUtils.isEmpty(velnelioToken)) {
                return;
            }
            String posNeedNotice = SPUtils.getParam(Constant.getContext(),"pos_need_notice");
            if(!"1".equals(posNeedNotice)){
                return;
            }
            // 尝试获取锁，等待最多3秒
            if(locker.tryLock(3, TimeUnit.SECONDS)){

                // 创建查询参数
                TradesParam tradesParam = parameter.toJavaObject(TradesParam.class);
                // Set after toJavaObject, so the stored merchant and POS numbers replace any given
                // in parameter.
                tradesParam.setMerchantNum(SPUtils.getParam(Constant.getContext(),"velnelio_merchant_num"));
                tradesParam.setPosNum(SPUtils.getParam(Constant.getContext(),"velnelio_pos_num"));
                tradesParam.setStartTime(DateUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS",new Date()));
                tradesParam.setSessionId(String.valueOf(System.currentTimeMillis()/1000));

                // 调用API查询
                WrapperRspEntity<List<JSONObject>> wrapperRspEntity = VelnelioService.getInstance().getCurrentTrades(velnelioToken, tradesParam);
                if(wrapperRspEntity == null){
                    // A null reply yields an empty array rather than an error, the same as a ret
                    // other than 1 below.
                    callbackContext.success(new  JSONArray(Collections.emptyList()));
                    return;
                }
                // 处理返回结果
                if(wrapperRspEntity.getRet() == 1 && wrapperRspEntity.getData() != null){
                    callbackContext.success(new  JSONArray(wrapperRspEntity.getData()));

                } else {
                    callbackContext.success(new  JSONArray(Collections.emptyList()));
                }
            }
        } catch (MagicException me){
            log.error(me.getMessage());
            Log.d("GetCurrentTrades","查询后台订单数据失败me"+me.getMessage());
            // Caught exceptions still report success with an empty list, so the caller cannot tell
            // a failure from having no orders.
            callbackContext.success(new  JSONArray(Collections.emptyList()));
        } catch (Throwable t){
            // 记录异常
            log.error("查询后台订单数据失败", t);
            Log.d("GetCurrentTrades","查询后台订单数据失败",t);
            callbackContext.success(new  JSONArray(Collections.emptyList()));
        } finally {
            // 释放锁
            try {
                // Also runs when the lock was never taken; unlock then throws
                // IllegalMonitorStateException, which is discarded here.
                locker.unlock();
            } catch (Throwable ignored){
            }
        }
    }

}
