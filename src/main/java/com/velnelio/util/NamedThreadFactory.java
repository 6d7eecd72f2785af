/*
 * Names each new thread from the given prefix plus "-thread-" and a per-factory counter starting
 * at 1, so prefix "pool" yields pool-thread-1, pool-thread-2 and so on. Daemon status comes from
 * the constructor, true by default.
 */
package com.velnelio.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 自定义线程名
 */
public class NamedThreadFactory implements ThreadFactory {
    /**
     * 线程名前缀
     */
    private final String name;
    /**
     * 守护线程
     */
    private final boolean daemon;
    /**
     * 自增距值
     */
    private final AtomicLong count = new AtomicLong(1);

    /**
     * 构造器
     *
     * @param name 线程池的名称
     */
    public NamedThreadFactory(String name) {
        this(name, true);
    }

    /**
     * 构造器
     *
     * @param name   线程池的名称
     * @param daemon true是守护线程，false是用户线程
     */
    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name + "-thread-";
        this.daemon = daemon;
    }

    public AtomicLong getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public boolean isDaemon() {
        return daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement gives concurrent callers distinct numbers.
        Thread t = new Thread(r, name + count.getAndIncrement());
        t.setDaemon(daemon);
        return t;
    }
}
