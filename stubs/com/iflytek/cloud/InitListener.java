/*
 * Stand-in for the iFlytek MSC speech SDK (not vendor code): InitListener, told the result of
 * SpeechSynthesizer.createSynthesizer (0 = ready).
 */
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
