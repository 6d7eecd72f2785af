/*
 * Queries the backend for idle fuel nozzles and raises an Android notification listing them;
 * tapping it opens MainActivity with action bindEmptyGun. init must run first to store the
 * NotificationManager and, on Android 8.0 and later, register the channel. Without init, execute
 * still queries but posts nothing. execute checks the stored token, the pos_need_notice flag and
 * settlement style 2, then takes a fair class-wide lock around the request. execute1 posts the
 * same kind of notification with fixed text and no request, and both share notificationId,
 * channelId and notificationManager.
 */
package com.velnelio.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.velnelio.exception.MagicException;
import com.velnelio.net.VelnelioService;
import com.velnelio.pos.MainActivity;
import com.velnelio.pos.R;
import com.velnelio.service.EmptyGunVo;
import com.velnelio.service.TradesParam;
import com.velnelio.util.Constant;
import com.valbeto.util.DateUtils;
import com.valbeto.util.SPUtils;
import com.valbeto.util.WrapperRspEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCurrentEmptyGun {
    private static final Logger log = LoggerFactory.getLogger(GetCurrentEmptyGun.class);

    /**
     * Fair lock that serialises execute calls; execute1 does not use it.
     */
    private static final ReentrantLock locker = new ReentrantLock(true);
    /**
     * Set by init; while it is null, both execute and execute1 post nothing.
     */
    public static NotificationManager notificationManager;
    /**
     * Incremented after each notify, so every notification gets its own id and does not replace
     * the previous one. It starts after ForegroundService's id 1, so the keep-alive notification is
     * not replaced.
     */
    private static int  notificationId = 2;
    /**
     * On Android 8.0 and later a notification is only shown if its channel exists, so the builders
     * must use the same id that init registered.
     */
    private static   String channelId = "channel_current_empty_gun";
    private static String channelName = "Current Empty Gun";

    public static void init(NotificationManager notificationManager){
        try{
            GetCurrentEmptyGun.notificationManager = notificationManager;
            // NotificationChannel exists only from API 26, so older devices skip channel creation
            // and rely on the builder priority.
            if(notificationManager!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                GetCurrentEmptyGun.notificationManager.createNotificationChannel(channel);
            }
        } catch (Throwable t){
            log.error("初始化通知栏失败", t);
        }

    }

    /**
     * 获取当前空枪数据
     */
    public static void execute(){
        try {
            // 检查token是否存在
            String velnelioToken = SPUtils.getParam(Constant.getContext(),"velnelio_pos_token");
            if(TextUtils.isEmpty(velnelioToken)) {
                return;
            }
            String posNeedNotice = SPUtils.getParam(Constant.getContext(),"pos_need_notice");
            if(!"1".equals(posNeedNotice)  ){
                return;
            }

            String posSettlementStyle = SPUtils.getParam(Constant.getContext(),"pos_settlement_style");
            if(!"2".equals(posSettlementStyle)){  // 仅结算方式为 2 时通知空闲油枪
                return;
            }
            // 尝试获取锁，等待最多3秒
            if(locker.tryLock(3, TimeUnit.SECONDS)){

                // 创建查询参数
                TradesParam tradesParam = new TradesParam();
                tradesParam.setMerchantNum(SPUtils.getParam(Constant.getContext(),"velnelio_merchant_num"));
                tradesParam.setPosNum(SPUtils.getParam(Constant.getContext(),"velnelio_pos_num"));
                tradesParam.setStartTime(DateUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS",new Date()));
                tradesParam.setSessionId(String.valueOf(System.currentTimeMillis()/1000));
                // 调用API查询
                WrapperRspEntity<List<EmptyGunVo>> wrapperRspEntity = VelnelioService.getInstance().getCurrentEmptyGun(velnelioToken, tradesParam);
                if(wrapperRspEntity == null){
                    return;
                }
                // 处理返回结果
                if(wrapperRspEntity.getRet() == 1 && wrapperRspEntity.getData() != null && !wrapperRspEntity.getData().isEmpty() ){
                    if(notificationManager!=null){

                        List<String> fulePoints = new ArrayList<>();
                        for(EmptyGunVo data : wrapperRspEntity.getData()) {
                            fulePoints.add(data.getFulePoint());
                        }
                        // The nozzle points, passed to Constant.join with a comma separator, fill
                        // the placeholder ahead of the fixed suffix.
                        String message = String.format("%s油枪空闲", Constant.join(fulePoints,","));
                        Intent intent = new Intent(Constant.getContext(), MainActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("action", "bindEmptyGun");
                        intent.putExtras(extras);
                        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share
                        // one PendingIntent whose extras are refreshed each time, so every tap
                        // leads to the same activity and action.
                        PendingIntent pendingIntent = PendingIntent.getActivity(Constant.getContext(), 0,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(Constant.getContext(),channelId)
                                .setSmallIcon(R.drawable.icon)
                                .setContentTitle("绑定油枪通知")
                                .setContentText(message)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setAutoCancel(true)
                                .setExtras(extras)
                                .setContentIntent(pendingIntent)
                                .setTimeoutAfter(60 * 1000 * 5);
                        notificationManager.notify(notificationId,builder.build());
                        notificationId++;
                    }
                }
            }
        } catch (MagicException me){
            log.error(me.getMessage());
        } catch (Throwable t){
            // 记录异常
            log.error("查询后台空枪数据失败", t);
        } finally {
            // 释放锁
            try {
                // Also reached after early returns or a timed-out tryLock; in those cases unlock
                // throws and the empty catch absorbs it.
                locker.unlock();
            } catch (Throwable ignored){
            }
        }
    }

    /**
     * Posts a notification without querying the backend or taking the lock. The text shows the
     * current id before fixed nozzle text: for example, id 2 gives "2: 1/2/3油枪空闲". It times out
     * after 60000 ms, or one minute.
     */
    public static void execute1(){
        try {
            if(notificationManager!=null){
                Intent intent = new Intent(Constant.getContext(), MainActivity.class);
                Bundle extras = new Bundle();
                extras.putString("action", "bindEmptyGun");
                intent.putExtras(extras);
                PendingIntent pendingIntent = PendingIntent.getActivity(Constant.getContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(Constant.getContext(),channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("绑定油枪通知")
                        .setContentText(String.format("%s: %s", notificationId, "1/2/3油枪空闲"))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setExtras(extras)
                        .setTimeoutAfter(60 * 1000 * 1);

                notificationManager.notify(notificationId,builder.build());
                notificationId++;
            }


        } catch (MagicException me){
            log.error(me.getMessage());
        } catch (Throwable t){
            // 记录异常
            log.error("查询后台空枪数据失败", t);
        }
    }

}
