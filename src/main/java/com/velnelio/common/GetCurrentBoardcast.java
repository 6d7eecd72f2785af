/*
 * Polls the backend for pending broadcast items and hands each one to speech and, when printing is
 * local, to the print queue. execute first reads the stored token and the pos_need_notice flag. It
 * then takes a class-wide fair lock so that only one query runs at a time, builds a TradesParam
 * from the caller's JSON plus stored settings, and walks the returned list. Failures are logged
 * and swallowed, so callers never see an exception.
 */
package com.velnelio.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.velnelio.exception.MagicException;
import com.velnelio.net.VelnelioService;
import com.velnelio.notice.NoticeClient;
import com.velnelio.service.TradesParam;
import com.velnelio.service.TradesVo;
import com.velnelio.util.Constant;
import com.velnelio.util.SpeakUtil;
import com.valbeto.util.DateUtils;
import com.valbeto.util.SPUtils;
import com.valbeto.util.WrapperRspEntity;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取当前播报数据
 */
public class GetCurrentBoardcast {
    private static final Logger log = LoggerFactory.getLogger(GetCurrentBoardcast.class);

    /**
     * Fair lock: waiting threads acquire it in arrival order, and it is shared by every call of
     * execute across threads.
     */
    private static final ReentrantLock locker = new ReentrantLock(true);

    /**
     * 获取当前播报数据
     * @param parameter 查询参数
     * @param isCloudPrint 是否云打印，为 "false" 时在本地打印小票
     */
    public static void execute(JSONObject parameter, final String isCloudPrint){
        try {
            // 检查token是否存在
            String velnelioToken = SPUtils.getParam(Constant.getContext(),"velnelio_pos_token");
            // An empty or null token ends the call before any lock or network work.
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
                // These setters run after toJavaObject, so they override any startTime, sessionId,
                // settlement style, custId or batch number in parameter. sessionId is whole
                // seconds: for example, 12345678 ms gives "12345".
                tradesParam.setStartTime(DateUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS",new Date()));
                tradesParam.setSessionId(String.valueOf(System.currentTimeMillis()/1000));
                tradesParam.setSettlementStyle(SPUtils.getParam(Constant.getContext(),"pos_settlement_style"));
                tradesParam.setCustId(SPUtils.getParam(Constant.getContext(),"pos_custId"));
                tradesParam.setBatchNum(SPUtils.getParam(Constant.getContext(),"pos_batchNum"));
                // 调用API查询
                WrapperRspEntity<TradesVo> wrapperRspEntity = VelnelioService.getInstance().getCurrentBoardcast(velnelioToken, tradesParam);
                if(wrapperRspEntity == null){
                    return;
                }
                // 处理返回结果
                if(wrapperRspEntity.getRet() == 1 && wrapperRspEntity.getData() != null){
                    List<JSONObject> trades = wrapperRspEntity.getData().getList();
                    if(trades!=null && trades.size() > 0){
                        for(JSONObject data : trades){
                            // Items without a content key are not spoken, but they can still be
                            // printed below.
                            if(data.containsKey("content")){
                                SpeakUtil.addSpeakQueue(data);
                            }

                            log.info("isCloudPrint = {}" , isCloudPrint);
                            log.info("isCloudPrint = {}" , "true".equals(isCloudPrint));
                            // Only the exact string false prints locally; null or any other value
                            // skips printing.
                            if("false".equals(isCloudPrint)){ //本地打印
                                NoticeClient.getInstance().addPrintQueue(data);
                            }
                        }
                    }
                }
            }
        } catch (MagicException me){
            log.error(me.getMessage());
        } catch (Throwable t){
            // 记录异常
            log.error("查询后台播报数据失败", t);
        } finally {
            // 释放锁
            try {
                // Runs on every exit, including early returns and a timed-out tryLock. In those
                // cases unlock throws IllegalMonitorStateException, which the empty catch absorbs.
                locker.unlock();
            } catch (Throwable ignored){
            }
        }
    }

}
