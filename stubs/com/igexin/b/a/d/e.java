/*
 * Stand-in for the Getui push SDK (not vendor code): com.igexin.b.a.d.e, the base class of a task
 * that the runner com.igexin.b.a.b.c runs on a thread of its own: b_() is the work, g_() is
 * called when it ends, d() disposes of the task.
 */
package com.igexin.b.a.d;

public abstract class e {
    private final int type;
    private final Object lock = new Object();
    private Thread thread;

    /** True once the task is disposed (d()); the runner does not start a disposed task. */
    protected volatile boolean n;

    public e(int type) {
        this.type = type;
    }

    /** The task's type id, as given to the constructor. */
    public int b() {
        return type;
    }

    /** The work, run on the task's thread; the base does nothing. */
    public void b_() {
    }

    /** Disposes of the task: sets n and calls the e() hook. */
    public void d() {
        n = true;
        e();
    }

    /** Clean-up hook called by d(); the base does nothing. */
    protected void e() {
    }

    /** Called on the task's thread when b_() has ended (also when it threw); the base does nothing. */
    protected void g_() {
    }

    /** The thread running the task, null before it starts and after it has ended. */
    public Thread s() {
        synchronized (lock) {
            return thread;
        }
    }

    /**
     * Plumbing for the runner: makes t the task's thread. False (nothing bound) when the task is
     * disposed or already has a thread.
     */
    public final boolean bindThread(Thread t) {
        synchronized (lock) {
            if (n || thread != null) {
                return false;
            }
            thread = t;
            return true;
        }
    }

    /** Plumbing for the runner: on the task's thread, runs b_(), then g_(), then forgets the thread. */
    public final void runBody() {
        try {
            b_();
        } catch (Throwable ignored) {
            // a failing task still ends normally
        } finally {
            try {
                g_();
            } finally {
                synchronized (lock) {
                    thread = null;
                }
            }
        }
    }
}
