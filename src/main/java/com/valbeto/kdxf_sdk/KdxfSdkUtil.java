/*
 * Wraps the iFlytek speech synthesizer as a lazily created singleton that reads text aloud.
 * getInstance must succeed first: it registers the app id and creates the static synthesizer.
 * speak then reapplies every synthesis parameter for the current engine type and starts playback.
 * One shared listener reports completion to the CallBack from the most recent speak call.
 * onDestroy stops any playback and releases the synthesizer.
 */
package com.valbeto.kdxf_sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;
import com.valbeto.util.CallBack;

/**
 * @Describe 科大讯飞语音合成
 */
public class KdxfSdkUtil {
    /**
     * Selects the branch in both setParam and getResourcePath. "cloud" and "local" are matched
     * exactly, and any other value is configured as purextts.
     */
    private String mEngineType = "local";// 引擎类型
    private Context context;
    private static KdxfSdkUtil instance = null;
    /**
     * Overwritten on every speak, so if a new speak starts before the previous one completes, the
     * listener reports to the newer caller.
     */
    private CallBack callBack;
    /**
     * Static and created only inside getInstance, so it is null until the first successful setup.
     */
    private static SpeechSynthesizer mTts;

    /**
     * These speaker names are read on every setParam call, so changing them takes effect on the
     * next speak. The local and offline names also choose the .jet resource file.
     */
    public static String voicerCloud = "xiaoyan";// 云端发音人
    public static String voicerLocal = "xiaoyan";// 本地发音人
    public static String voicerXtts = "xiaoyan";// 离线发音人

    private static final String TAG="科大讯飞语音合成";
    private KdxfSdkUtil() {

    }

    private SynthesizerListener mTtsListener = new SynthesizerListener() {

        @Override
        public void onSpeakBegin() {
            Log.d(TAG, "开始播放：" + System.currentTimeMillis());
        }

        @Override
        public void onSpeakPaused() {
            Log.d(TAG, "暂停播放");
        }

        @Override
        public void onSpeakResumed() {
            Log.d(TAG, "继续播放");
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            // 合成进度
            Log.d(TAG, "percent=" + percent + ",beginPos=" + beginPos + ",endPos=" + endPos + ",info=" + info);
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
            Log.d(TAG, "percent=" + percent + ",beginPos=" + beginPos + ",endPos=" + endPos);

        }

        @Override
        public void onCompleted(SpeechError error) {
            if (error == null) {
                Log.d(TAG, "播放完成");
                // A null error counts as a finished playback. Either outcome goes to the callBack
                // stored by the last speak call.
                callBack.success("-------播放完成-------");
            } else if (error != null) {
                Log.d(TAG, error.getPlainDescription(true));
                callBack.error("-------播放失败-------");
            }

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 云端会话事件
            if (20001 == eventType) {
                String sid = obj.getString("audio_url");
                Log.d(TAG, "session id =" + sid);
            }

        }


    };


    /**
     * The first call fixes the context and app id, and later calls return the same object and
     * ignore their arguments. Null is returned when setup throws, and the next call sets up again.
     */
    public static KdxfSdkUtil getInstance(Context context, String appId) {
        try {
            if (instance == null) {
                instance = new KdxfSdkUtil();
                instance.context = context;
                SpeechUtility.createUtility(context, "appid=" + appId);
                // The init result arrives later through the listener. A nonzero code is only
                // logged, and getInstance still returns the instance.
                mTts = SpeechSynthesizer.createSynthesizer(context, new InitListener() {
                    @Override
                    public void onInit(int code) {
                        Log.d(TAG, "InitListener init() code = " + code);
                        if (code != 0) {
                            Log.d(TAG, "初始化失败,错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
                        }
                    }
                });
            }
            return instance;
        } catch (Throwable e) {
            Log.e(TAG, "", e);
            instance = null;
            return null;
        }
    }


    private void setParam() {
        // Clears earlier parameters first, so every speak starts from the same full set instead of
        // inheriting leftovers.
        mTts.setParameter("params", null);
        // 根据合成引擎设置相应参数
        if (mEngineType.equals("cloud")) {
            mTts.setParameter("engine_type", "cloud");
            // 设置在线合成发音人
            mTts.setParameter("voice_name", voicerCloud);
        } else if (mEngineType.equals("local")) {
            mTts.setParameter("engine_type", "local");
            // 设置发音人资源路径
            mTts.setParameter("tts_res_path", getResourcePath());
            // 设置本地合成发音人
            mTts.setParameter("voice_name", voicerLocal);
        } else {
            mTts.setParameter("engine_type", "purextts");
            // 设置发音人资源路径
            mTts.setParameter("tts_res_path", getResourcePath());
            // 设置发音人
            mTts.setParameter("voice_name", voicerXtts);
        }
        // 设置合成语速
        mTts.setParameter("speed", "50");
        // 设置合成音调
        mTts.setParameter("pitch", "50");
        // 设置合成音量
        mTts.setParameter("volume", "100");
        // 设置播放器音频流类型
        mTts.setParameter("stream_type", "3");
        // 设置播放合成音频打断音乐播放
        mTts.setParameter("request_audio_focus", "true");
		
        // 设置音频保存格式
        mTts.setParameter("audio_format", "wav");

        // 设置音频保存路径
        mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory() + "/msc/tts.wav");


    }

    private String getResourcePath() {
        // Builds two asset paths joined by ";", with the common resource first and the speaker
        // resource second. For example, the local engine with xiaoyan gives tts/common.jet then
        // tts/xiaoyan.jet. The xtts folder is used only when the engine type is exactly
        // "purextts".
        StringBuffer tempBuffer = new StringBuffer();
        String type = "tts";
        if (mEngineType.equals("purextts")) {
            type = "xtts";
        }
        // 合成通用资源
        tempBuffer.append(ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, type + "/common.jet"));
        tempBuffer.append(";");
        // 发音人资源
        if (mEngineType.equals("purextts")) {
            tempBuffer.append(ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, type + "/" + voicerXtts + ".jet"));
        } else {
            tempBuffer.append(ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, type + "/" + voicerLocal + ".jet"));
        }
        return tempBuffer.toString();

    }


    public void onDestroy() {
        // mTts stays null if getInstance never succeeded, so there is nothing to stop.
        if (null != mTts) {
            mTts.stopSpeaking();
            mTts.destroy();
        }
    }

    /**
     * @param text     要播放的语音
     * @param callBack 回调
     */
    public void speak(final String text, final CallBack callBack) {
        // The callback is stored before startSpeaking so the shared listener reports completion to
        // this caller.
        this.callBack = callBack;
        setParam();
        Log.d(TAG, "准备点击： " + System.currentTimeMillis());
        int code = mTts.startSpeaking(text, mTtsListener);
        // A nonzero start code means playback never began, and it is reported to the caller right
        // away.
        if (code != 0) {
            Log.d(TAG, "语音合成失败,错误码: " + code);
            callBack.error("语音合成失败,错误码: " + code);
        }

    }

}
