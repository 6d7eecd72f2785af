/*
 * Buffers log lines in memory and appends them in batches to a per-day file under /sdcard/libs,
 * from the task's own thread. Callers reach the single instance through i() and add lines with
 * a(). The loop in b_() waits on the instance's monitor until waitMillis() says a batch is due,
 * then writePending() moves pending into writing and writes it. The output stream comes from
 * com.igexin.b.a.c.a.a with an AES key built from f.aE, or is a plain append when that throws. k()
 * and j() interrupt the thread, which ends the loop after one last flush, and g_() clears the
 * singleton.
 */
package com.igexin.push.g;

import android.os.Environment;
import android.text.TextUtils;

import com.igexin.b.a.b.c;
import com.igexin.b.a.d.e;
import com.igexin.push.core.f;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

/**
 * Log lines are buffered in memory and written in batches by this task's own thread, one file per
 * day, so a() never does file I/O.
 */
public class a extends e {
    /**
     * volatile, so the unlocked null check in i() and the read in k() see an instance that was
     * fully built inside the lock.
     */
    private static volatile a instance;
    /**
     * Lines added by a() and not yet taken by the writer. Guarded by this instance's monitor,
     * because a() and writePending() run on different threads.
     */
    private ArrayList<String> pending;
    /**
     * The batch being written. Only writePending() touches it, so it needs no lock. Lines left
     * here by an early return are written with the next batch.
     */
    private ArrayList<String> writing;
    /**
     * End of the last full pass through writePending(), starting at construction. waitMillis()
     * measures the one-minute limit from it.
     */
    private long lastWriteTime;

    private a() {
        // The same value b() returns.
        super(-2147483637);
        this.pending = new ArrayList<>();
        this.writing = new ArrayList<>();
        this.lastWriteTime = System.currentTimeMillis();
    }

    /**
     * Creation and registration through c.b().a happen inside the class lock, so only one instance
     * is built and registered.
     */
    public static a i() {
        if (instance == null) {
            synchronized (a.class) {
                if (instance == null) {
                    instance = new a();
                    c.b().a(instance, true, true);
                }
            }
        }
        return instance;
    }

    /**
     * Stops the writer only if an instance already exists; unlike i(), it never creates one.
     */
    public static void k() {
        a logger = instance;
        if (logger != null) {
            logger.j();
        }
    }

    // 距下次写文件的等待时间：满 10 条或超过一分钟立即写，没有待写日志时一直等待
    private long waitMillis() {
        long elapsed = System.currentTimeMillis() - lastWriteTime;
        // Checked first, so even a single pending line is written at once when a minute has passed
        // since the last write.
        if (elapsed >= 60000 && pending.size() > 0) {
            return 0;
        }
        if (pending.size() >= 10) {
            return 0;
        }
        if (pending.size() <= 0) {
            return Long.MAX_VALUE;
        }
        // Example: 3 pending lines, 45000 ms since the last write, so the wait is 60000 - 45000 =
        // 15000 ms.
        return 60000 - elapsed;
    }

    private void writePending() {
        // When f.D is null nothing is moved, so every line stays in pending.
        if (f.D == null) {
            return;
        }

        // Pending lines move to writing under the lock, so a() can keep adding while the file is
        // written outside it.
        synchronized (this) {
            writing.addAll(pending);
            pending.clear();
        }
        OutputStream out = null;
        // Uses the device's current local date, so output switches to a new file at local
        // midnight.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String fileName = f.e;

        // An empty name returns with the batch still in writing.
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
            // 存储卡未挂载时不写文件
        } else {
            File logFolder = new File("/sdcard/libs//");
            // mkdir creates only the last directory. If it fails, the method returns and the batch
            // stays in writing.
            if (logFolder.exists() || logFolder.mkdir()) {
                try {
                    // One file per day: name + "." + yyyy-MM-dd + ".log", so lines from the same
                    // day accumulate in it.
                    File logFile = new File("/sdcard/libs//" + fileName + "." + dateStr + ".log");
                    // The file is created before the stream opens. If creation fails, the method
                    // returns and the batch is kept for the next pass.
                    if (!logFile.exists()) {
                        if (logFile.createNewFile()) {
                            com.igexin.b.a.c.a.a();
                        } else {
                            return;
                        }
                    }

                    if (com.igexin.b.a.c.a.b() == null) {
                        com.igexin.b.a.c.a.a();
                        logFile.delete();
                    }

                    try {
                        out = com.igexin.b.a.c.a.a(logFile,
                                new SecretKeySpec(f.aE, "AES"));
                    } catch (Throwable t) {
                        // If the AES stream cannot be opened, the batch is appended as plain UTF-8
                        // text instead.
                        out = new FileOutputStream(logFile, true);
                    }

                    // Each line ends with CRLF. The whole batch is encoded once as UTF-8 and
                    // written in one call.
                    StringBuilder logBuffer = new StringBuilder("");
                    for (String log : writing) {
                        logBuffer.append(log).append("\r\n");
                    }

                    if (logBuffer.length() > 0) {
                        out.write(logBuffer.toString().getBytes("UTF-8"));
                    }

                } catch (Exception e) {
                    // 写入失败时丢弃本批日志
                } finally {
                    // Closed in finally, so a failed write still releases the file.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            } else {
                return;
            }
        }
        
        // writing is cleared even when the write threw or storage was unmounted, so that batch is
        // dropped, not retried. The early returns above keep writing, so those lines go out with
        // the next batch.
        lastWriteTime = System.currentTimeMillis();
        writing.clear();
    }

    /**
     * synchronized because notify() needs the monitor, and pending is shared with the move in
     * writePending().
     */
    public synchronized void a(String log) {
        pending.add(log);
        // 第一条待写日志或达到 10 条时唤醒写线程
        try {
            // The first line must wake a wait of Long.MAX_VALUE. The loop then recomputes
            // waitMillis() and waits up to a minute.
            if (pending.size() <= 1 || pending.size() >= 10) {
                // With 2 to 9 pending lines there is no notify. The writer's timed wait from
                // waitMillis() ends on its own, at most 60000 ms after the last write.
                notify();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int b() {
        return -2147483637;
    }

    @Override
    public void b_() {
        super.b_();
        try {
            // j() interrupts this thread. The InterruptedException from wait leaves the loop, and
            // the catch flushes once before returning.
            while (true) {
                // The lock is held from waitMillis() through wait(), so a() cannot add a line and
                // notify in between, which would lose the wakeup.
                synchronized (this) {
                    while (true) {
                        // Recomputed after every wakeup, since a notify for the first line only
                        // turns the endless wait into a timed one.
                        long waitTime = waitMillis();
                        if (waitTime == 0) {
                            break;
                        }
                        wait(waitTime);
                    }
                }
                // Runs outside the lock, so a() never blocks while the file is written.
                writePending();
            }
        } catch (Throwable t) {
            // 在退出前刷新剩余日志
            writePending();
        }
    }

    @Override
    public void d() {
        super.d();
        n = true;
    }

    @Override
    protected void e() {
        // 空实现
    }

    @Override
    protected void g_() {
        super.g_();
        // Clearing instance lets i() build and register a fresh instance later.
        instance = null;
    }

    public void j() {
        if (s() != null) {
            s().interrupt();
        }
    }
}
