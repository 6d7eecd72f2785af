/*
 * Stand-in for the iFlytek MSC speech SDK (not vendor code): SpeechSynthesizer, text-to-speech.
 * Simulates speaking by writing the text as standin.Terminal.out("iFlytek TTS", text); the
 * listener is called on the calling thread.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import standin.Terminal;

public class SpeechSynthesizer {
    private static final int ERROR_NO_UTILITY = 21001;
    private static final int ERROR_EMPTY_TEXT = 20009;
    private static final int ERROR_DESTROYED = 21002;

    private final Map<String, String> parameters = new HashMap<>();
    private final int initCode;
    private boolean destroyed;

    private SpeechSynthesizer(int initCode) {
        this.initCode = initCode;
    }

    /**
     * Creates a synthesizer and calls listener.onInit: 0 after SpeechUtility.createUtility with an
     * appid, otherwise an error code (the synthesizer then refuses to speak).
     */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        SpeechSynthesizer tts = new SpeechSynthesizer(SpeechUtility.hasAppId() ? 0 : ERROR_NO_UTILITY);
        if (listener != null) {
            listener.onInit(tts.initCode);
        }
        return tts;
    }

    /** Sets a parameter; a null value removes it, and key "params" with a null value clears all. False after destroy(). */
    public synchronized boolean setParameter(String key, String value) {
        if (destroyed || key == null) {
            return false;
        }
        if (value == null) {
            if ("params".equals(key)) {
                parameters.clear();
            } else {
                parameters.remove(key);
            }
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    /**
     * Speaks the text: writes it out, then listener.onSpeakBegin() and listener.onCompleted(null),
     * and returns 0. Returns a non-zero error code (and calls nothing) for empty text, a
     * synthesizer whose init failed, or one that was destroyed.
     */
    public synchronized int startSpeaking(String text, SynthesizerListener listener) {
        if (destroyed) {
            return ERROR_DESTROYED;
        }
        if (initCode != 0) {
            return initCode;
        }
        if (text == null || text.isEmpty()) {
            return ERROR_EMPTY_TEXT;
        }
        Terminal.out("iFlytek TTS", text);
        // Unlike the iFlytek SDK, where startSpeaking returns at once and the listener hears of
        // buffering, progress and completion later while audio plays, this stub does everything
        // before returning: onBufferProgress and onSpeakProgress are never called, and
        // onCompleted(null) arrives before the 0 is returned.
        if (listener != null) {
            listener.onSpeakBegin();
            listener.onCompleted(null);
        }
        return 0;
    }

    /** Speaking finishes within startSpeaking, so there is never anything left to stop. */
    public synchronized void stopSpeaking() {
    }

    /** Releases the synthesizer; it then refuses to speak. Returns true. */
    public synchronized boolean destroy() {
        destroyed = true;
        parameters.clear();
        return true;
    }
}
