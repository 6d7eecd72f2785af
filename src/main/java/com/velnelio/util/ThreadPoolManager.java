/*
 * Shares one fixed-size executor across the app, created when the class loads with twenty threads
 * per available processor.
 */
package com.velnelio.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理器
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager manager = new ThreadPoolManager();
    private final ExecutorService service;

    /**
     * With 4 processors the pool holds 80 threads; further tasks wait in its unbounded queue.
     */
    private ThreadPoolManager() {
        //获取当前CPU核的数量
        int cpuNums = Runtime.getRuntime().availableProcessors();
        //创建线程池
        service = Executors.newFixedThreadPool(cpuNums * 20);
    }

    public static ThreadPoolManager getInstance() {
        return manager;
    }

    public void executeTask(Runnable runnable) {
        // Returns at once; the runnable runs later on a pool thread.
        service.execute(runnable);
    }
}
