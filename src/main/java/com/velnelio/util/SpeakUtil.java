/*
 * Holds the speech queue and flags shared with the speech task in ScheduleManager, and performs
 * one announcement at a time. Producers call addSpeakQueue; the scheduler polls the queue and
 * calls speak. speak raises the music stream to its maximum unless the preference is "0", then
 * hands the "content" text to the SDK. Every path out of speak clears speaking and startTime,
 * either at once or in the SDK callback.
 */
package com.velnelio.util;

import android.content.Context;
import android.media.AudioManager;

import com.alibaba.fastjson.JSONObject;
import com.valbeto.kdxf_sdk.KdxfSdkUtil;
import com.valbeto.util.CallBack;
import com.valbeto.util.SPUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeakUtil {

    private static final Logger log = LoggerFactory.getLogger(SpeakUtil.class);

    /**
     * ConcurrentLinkedQueue lets producer threads add while the scheduler thread polls. It rejects
     * null elements, so addSpeakQueue filters them out.
     */
    public static final Queue<JSONObject> voiceLists = new ConcurrentLinkedQueue<>();

    /**
     * volatile makes writes from the SDK callback threads visible to the scheduler thread.
     */
    public static volatile Boolean speaking = false;

    /**
     * Milliseconds at which the current announcement began; 0 means none is running. The scheduler
     * compares it against its 20 s limit.
     */
    public static volatile long startTime = 0;

    public static void speak(JSONObject jsonObject) {
        try {
            // Clearing the flags here lets the scheduler start the next item on its next tick.
            if (jsonObject == null || jsonObject.getString("content") == null) {
                log.info("科大讯飞: 播报内容不存在");
                speaking = false;
                startTime = 0;
                return;
            }
            // 开启语音音量最大
            final AudioManager audioManager = (AudioManager) Constant.getContext().getSystemService(Context.AUDIO_SERVICE);
            // Volume is raised for any preference value other than "0".
            if (!"0".equals(SPUtils.getParam(Constant.getContext(), "pos_max_voice"))) {
                // 获取当前音量最大值
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // 当前音量是否为最大值
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVolume != maxVolume) {
                    // Flag 0 changes the volume without showing UI or playing a sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                }
            }
            log.info("科大讯飞开始播报: {}", jsonObject.toJSONString());
            // speak returns before playback ends, so speaking stays true until success or error
            // clears it.
            KdxfSdkUtil.getInstance(Constant.getContext(), null).speak(jsonObject.getString("content"), new CallBack() {
                @Override
                public void success(String result) {
                    log.info("{}-科大讯飞播报成功: {}", speaking, result);
                    speaking = false;
                    startTime = 0;
                }

                @Override
                public void error(String error) {
                    log.error("科大讯飞播报失败: {}", error);
                    speaking = false;
                    startTime = 0;
                }
            });
        } catch (Throwable e) {
            log.error("播放语音失败", e);
            speaking = false;
            startTime = 0;
        }
    }

    public static void addSpeakQueue(JSONObject jsonObject) {
        log.info("[{}]-加入语音播报队列：{}", speaking, jsonObject == null ? "null" : jsonObject.toJSONString());
        if (jsonObject == null) {
            return;
        }
        voiceLists.add(jsonObject);
    }

}
