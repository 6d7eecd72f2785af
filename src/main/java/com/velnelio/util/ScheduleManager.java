/*
 * Starts three single-thread scheduled executors that poll shared static state. Every 2 s after a
 * 3 s delay, the print task takes the next ticket from UposPrint.messagelist and sends it to the
 * backend chosen by Constant.PRINT_TYPE, retrying or dropping it by attempt count and elapsed
 * time. The speech task, on the same schedule, feeds SpeakUtil.voiceLists one item at a time. It
 * watches the SpeakUtil.speaking and startTime flags, which the SDK callbacks clear. Every 5
 * minutes after a 1 minute delay, a third task runs GetCurrentEmptyGun.execute. Each call to start
 * creates three more executors and threads.
 */
package com.velnelio.util;

import com.velnelio.common.GetCurrentEmptyGun;
import com.velnelio.upos.UposPrint;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleManager {

    private static final Logger log = LoggerFactory.getLogger(ScheduleManager.class);

    /**
     * Each lock is taken by exactly one task below, around that task's reads and writes of shared
     * state.
     */
    private static Object printLock = new Object();

    private static Object speakLock = new Object();

    private static Object gunLock = new Object();

    public static void start() {
        // 小票打印线程
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("print-message-service-starter"))
                .scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        // Every task catches its exceptions. With scheduleWithFixedDelay, an
                        // exception escaping run would cancel all later runs of that task.
                        try {
                            synchronized (printLock) {
                                if (!UposPrint.isPrinting && !UposPrint.messagelist.isEmpty()) {
                                    log.info("[{}]==>>UposPrint.isPrinting={},UposPrint.printStartTime={}",
                                            UposPrint.messagelist.size(),
                                            UposPrint.isPrinting,
                                            UposPrint.printStartTime);
                                    UposPrint.isPrinting = true;
                                    // printTime counts attempts for the current ticket. It is not
                                    // reset here, so a ticket put back with printTime 1 starts its
                                    // next try at 2.
                                    UposPrint.printTime += 1;
                                    UposPrint.printStartTime = new Date().getTime();
                                    // 发起打印
                                    UposPrint.currentPrintTicket = UposPrint.messagelist.poll();
                                    // Type 2 and type 3 pick their own utilities and type 1 picks
                                    // UposPrint. Any other value drops the polled ticket and
                                    // clears all print state.
                                    if (2 == Constant.PRINT_TYPE) {
                                        LandiUtil.getInstance().startProgressPrint(UposPrint.currentPrintTicket, null);
                                    } else if (3 == Constant.PRINT_TYPE) {
                                        SunmiUtil.startPrint(UposPrint.currentPrintTicket);
                                    } else if (1 == Constant.PRINT_TYPE) {
                                        UposPrint.startPrint(UposPrint.currentPrintTicket);
                                    } else {
                                        UposPrint.currentPrintTicket = null;
                                        UposPrint.printTime = 0;
                                        UposPrint.printStartTime = 0;
                                        UposPrint.isPrinting = false;
                                    }
                                }
                                // printStartTime > 0 marks a print in progress, and the check also
                                // runs in the tick that just started one.
                                if (UposPrint.printStartTime > 0) {
                                    long duration = new Date().getTime() - UposPrint.printStartTime;
                                    log.info("判断打印是否超时[{}-{}]：{}", UposPrint.isPrinting, UposPrint.printTime, duration);
                                    // Once the third attempt has begun, the next check clears
                                    // everything and drops the ticket. A requeued ticket whose
                                    // start raises printTime to 3 is cleared in that same tick.
                                    if (UposPrint.printTime >= 3) { // 超过3次则停止打印
                                        UposPrint.printTime = 0;
                                        UposPrint.printStartTime = 0;
                                        UposPrint.isPrinting = false;
                                        UposPrint.currentPrintTicket = null;
                                    } else if (UposPrint.printTime < 3 && UposPrint.isPrinting && duration >= 10000) { // 尝试重新发起打印
                                        UposPrint.printTime += 1;
                                        UposPrint.printStartTime = new Date().getTime();
                                        if (2 == Constant.PRINT_TYPE) {
                                            LandiUtil.getInstance().startProgressPrint(UposPrint.currentPrintTicket, null);
                                        } else if (3 == Constant.PRINT_TYPE) {
                                            SunmiUtil.startPrint(UposPrint.currentPrintTicket);
                                        } else {
                                            UposPrint.startPrint(UposPrint.currentPrintTicket);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log.error("捷油付小票打印失败", e);
                            // Below 3 attempts the ticket goes back at the tail, behind tickets
                            // queued meanwhile, with printTime kept; after that it is dropped.
                            UposPrint.printTime += 1;
                            UposPrint.printStartTime = 0;
                            UposPrint.isPrinting = false;
                            if (UposPrint.currentPrintTicket != null && UposPrint.printTime < 3) {
                                UposPrint.messagelist.add(UposPrint.currentPrintTicket);
                            } else {
                                UposPrint.printTime = 0;
                                UposPrint.currentPrintTicket = null;
                            }
                        }
                    }
                }, 3, 2, TimeUnit.SECONDS);
        // 语音播报线程
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("speak-message-service-starter"))
                .scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (speakLock) {
                                // This watchdog clears speaking after 20 s without an SDK
                                // callback, so a lost callback cannot stall the queue.
                                if (SpeakUtil.startTime > 0 &&
                                        ((new Date().getTime()) - SpeakUtil.startTime) > (20 * 1000)) {
                                    if (SpeakUtil.speaking) {
                                        SpeakUtil.speaking = false;
                                    }
                                }
                                if (!SpeakUtil.speaking && !SpeakUtil.voiceLists.isEmpty()) {
                                    log.info("[{}]==>>SpeakUtil.speaking={},SpeakUtil.startTime={}",
                                            SpeakUtil.voiceLists.size(),
                                            SpeakUtil.speaking,
                                            SpeakUtil.startTime);
                                    // startTime is set before speak, and speak's callbacks or
                                    // error paths reset it to 0.
                                    SpeakUtil.startTime = new Date().getTime();
                                    SpeakUtil.speaking = true;
                                    SpeakUtil.speak(SpeakUtil.voiceLists.poll());
                                }
                            }
                        } catch (Exception e) {
                            log.error("捷油付语音播报失败", e);
                            // The item polled in this tick is lost, and the next tick moves on to
                            // the following one.
                            SpeakUtil.startTime = 0;
                            SpeakUtil.speaking = false;
                        }
                    }
                }, 3, 2, TimeUnit.SECONDS);
        // 查询油枪线程（5分钟执行一次）
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("speak-message-service-starter"))
                .scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (gunLock) {
                                // The query runs under gunLock; a failure is only logged, and the
                                // next run is 5 minutes after this one ends.
                                GetCurrentEmptyGun.execute();
                            }
                        } catch (Exception e) {
                            log.error("捷油付查询空枪失败", e);
                        }
                    }
                }, 1, 5, TimeUnit.MINUTES);
    }

}
