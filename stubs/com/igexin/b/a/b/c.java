/*
 * Stand-in for the Getui push SDK (not vendor code): com.igexin.b.a.b.c, the task runner. A task
 * gets a thread of its own that runs task.b_() and then task.g_().
 */
package com.igexin.b.a.b;

import com.igexin.b.a.d.e;

public class c {
    private static final c INSTANCE = new c();

    private c() {
    }

    public static c b() {
        return INSTANCE;
    }

    /**
     * Runs the task. ownThread true: on a new thread (a daemon when daemon is true), which task.s()
     * returns while it runs; false: on the calling thread, before this returns. Returns false and
     * runs nothing for a null or disposed task, or one that is already running.
     */
    public boolean a(final e task, boolean ownThread, boolean daemon) {
        if (task == null) {
            return false;
        }
        Thread t = ownThread ? new Thread(new Runnable() {
            @Override
            public void run() {
                task.runBody();
            }
        }, "igexin-task-" + task.b()) : Thread.currentThread();
        if (!task.bindThread(t)) {
            return false;
        }
        if (ownThread) {
            t.setDaemon(daemon);
            t.start();
        } else {
            task.runBody();
        }
        return true;
    }
}
