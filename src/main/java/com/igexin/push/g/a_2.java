package com.igexin.push.g;

import android.os.Environment;
import android.text.TextUtils;

import com.igexin.b.a.b.c;
import com.igexin.b.a.c.a;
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
public class a_2 extends e {
    private static volatile a_2 d;
    private ArrayList<String> a_6;
    private ArrayList<String> b;
    private long c_3;

    private a_2() {
        super(-2147483637);
        this.a_6 = new ArrayList<>();
        this.b = new ArrayList<>();
        this.c_3 = System.currentTimeMillis();
    }

    /**
     * Creation and registration through c.b().a happen inside the class lock, so only one instance
     * is built and registered.
     */
    public static a_2 i() {
        if (d == null) {
            synchronized (a_2.class) {
                if (d == null) {
                    d = new a_2();
                    c.b().a(d, true, true);
                }
            }
        }
        return d;
    }

    public static void k() {
        a_2 logger = d;
        if (logger != null) {
            logger.j();
        }
    }

    // 距下次写文件的等待时间：满 10 条或超过一分钟立即写，没有待写日志时一直等待
    private long v() {
        long elapsed = System.currentTimeMillis() - c_3;
        if (elapsed >= 60000 && a_6.size() > 0) {
            return 0;
        }
        if (a_6.size() >= 10) {
            return 0;
        }
        if (a_6.size() <= 0) {
            return Long.MAX_VALUE;
        }
        // Example: 3 pending lines, 45000 ms since the last write, so the wait is 60000 - 45000 =
        // 15000 ms.
        return 60000 - elapsed;
    }

    private void w() {
        if (f.D == null) {
            return;
        }

        // Pending lines move to b under the lock, so a() can keep adding while the file is written
        // outside it.
        synchronized (this) {
            b.addAll(a_6);
            a_6.clear();
        }
        OutputStream out = null;
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String fileName = f.e_2;

        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
            // 存储卡未挂载时不写文件
        } else {
            File logFolder = new File("/sdcard/libs//");
            if (logFolder.exists() || logFolder.mkdir()) {
                try {
                    // One file per day: name + "." + yyyy-MM-dd + ".log", so lines from the same
                    // day accumulate in it.
                    File logFile = new File("/sdcard/libs//" + fileName + "." + dateStr + ".log");
                    if (!logFile.exists()) {
                        if (logFile.createNewFile()) {
                            a.a();
                        } else {
                            return;
                        }
                    }

                    if (a.b() == null) {
                        a.a();
                        logFile.delete();
                    }

                    try {
                        out = a.a(logFile,
                                new SecretKeySpec(f.aE, "AES"));
                    } catch (Throwable t) {
                        // If the AES stream cannot be opened, the batch is appended as plain UTF-8
                        // text instead.
                        out = new FileOutputStream(logFile, true);
                    }

                    StringBuilder logBuffer = new StringBuilder("");
                    for (String log : b) {
                        logBuffer.append(log).append("\r\n");
                    }

                    if (logBuffer.length() > 0) {
                        out.write(logBuffer.toString().getBytes("UTF-8"));
                    }

                } catch (Exception e) {
                    // 写入失败时丢弃本批日志
                } finally {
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
        
        // b is cleared even when the write threw or storage was unmounted, so that batch is
        // dropped, not retried. The early returns above keep b, so those lines go out with the
        // next batch.
        c_3 = System.currentTimeMillis();
        b.clear();
    }

    public synchronized void a(String log) {
        a_6.add(log);
        // 第一条待写日志或达到 10 条时唤醒写线程
        try {
            // The first line must wake a wait of Long.MAX_VALUE. The loop then recomputes v() and
            // waits up to a minute.
            if (a_6.size() <= 1 || a_6.size() >= 10) {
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
                synchronized (this) {
                    while (true) {
                        long waitTime = v();
                        if (waitTime == 0) {
                            break;
                        }
                        wait(waitTime);
                    }
                }
                w();
            }
        } catch (Throwable t) {
            // 在退出前刷新剩余日志
            w();
        }
    }

    @Override
    public void d() {
        super.d();
        n_2 = true;
    }

    @Override
    protected void e() {
        // 空实现
    }

    @Override
    protected void g_() {
        super.g_();
        // Clearing d lets i() build and register a fresh instance later.
        d = null;
    }

    public void j() {
        if (s() != null) {
            s().interrupt();
        }
    }
}
