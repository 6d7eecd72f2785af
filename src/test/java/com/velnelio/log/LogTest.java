/*
 * Checks the app's logging end to end: the line format and INFO threshold of the client log, the
 * pruning of dated rolled files, the daily roll-over of the file appender, and an encrypted daily
 * log file written in batches. The helpers build a temp directory of dated files and summarise
 * which rolled files remain. The last test sets static fields on f before it takes the writer, so
 * the file name and key are known, and reads the result back with AES-CTR.
 */
package com.velnelio.log;

import static org.junit.Assert.*;

import android.os.Environment;

import com.igexin.push.core.f;
import com.igexin.push.g.a;
import com.velnelio.util.Constant;

import org.apache.log4j.PosDailyRollingFileAppender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * Milliseconds in one day, so DAY * n is the start of epoch day n in UTC.
     */
    private static final long DAY = 86400000L;
    /**
     * The same suffix pattern goes to LogUtil.clear and to the appender, so the fake rolled names
     * match theirs; it formats in the default time zone.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("'.'yyyy-MM-dd");

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Rolled file i is named for epoch day 18000 + i, so 17 files span client.log.2019-04-15 to
     * client.log.2019-05-01, as the asserts show.
     */
    private static File dirWithRolled(String base, int rolled) throws Exception {
        File dir = Files.createTempDirectory("t6log").toFile();
        Files.write(new File(dir, base).toPath(), "active\n".getBytes());
        for (int i = 1; i <= rolled; i++) {
            // Adding half a day puts each stamp at noon UTC, so the formatted date stays on that
            // day in any zone within twelve hours of UTC.
            File r = new File(dir, base + SDF.format(new Date(DAY * (18000 + i) + DAY / 2)));
            Files.write(r.toPath(), "x".getBytes());
            // Modification times run opposite to the dates (the earliest date is the most recently
            // touched), so the asserts prove that clear ranks files by the date in the name, not
            // by mtime.
            r.setLastModified(System.currentTimeMillis() - i * 1000L);
        }
        return dir;
    }

    /**
     * Only names starting with base plus a dot count, which leaves out the active file; the result
     * is "count:first..last" after sorting, or "0:" when none remain.
     */
    private static String rolled(File dir, String base) {
        String[] n = dir.list((d, name) -> name.startsWith(base + "."));
        Arrays.sort(n);
        return n.length + ":" + (n.length == 0 ? "" : n[0] + ".." + n[n.length - 1]);
    }

    @Test
    public void applicationLogsInfoAndAboveToClientLogWithThreadId() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "com.velnelio/logs/client.log");
        Logger logger = LoggerFactory.getLogger("t6.probe.LogProbe");
        // The logger itself is opened to DEBUG, so the missing debug line below shows the client
        // log's own threshold drops it.
        org.apache.log4j.Logger.getLogger("t6.probe.LogProbe").setLevel(org.apache.log4j.Level.DEBUG);
        long[] id = new long[1];
        // Logging from a second thread proves that the bracketed number is the id of the thread
        // that logged, not of the test thread.
        Thread t = new Thread(() -> {
            id[0] = Thread.currentThread().getId();
            logger.info("probe info");
            logger.debug("probe debug");
        });
        t.start();
        t.join();
        logger.warn("probe warn");
        String text = read(log);
        // Expected form: HH:mm:ss.SSS, level, [thread id], message, the last two parts of the
        // logger name in brackets, then -[number].
        assertTrue(text, Pattern.compile("(?m)^\\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO \\[" + id[0]
                + "] probe info \\[probe.LogProbe]-\\[\\d+]$").matcher(text).find());
        assertTrue(text, Pattern.compile("(?m)^\\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARN \\[" + Thread.currentThread().getId()
                + "] probe warn \\[probe.LogProbe]-\\[\\d+]$").matcher(text).find());
        assertFalse(text, text.contains("probe debug"));
    }

    @Test
    public void clearKeepsNewestRolledFilesAndTheActiveOne() throws Exception {
        File dir = dirWithRolled("client.log", 17);
        File base = new File(dir, "client.log");
        // A limit at or above the count removes nothing; 15 of 17 removes the two earliest dates
        // (04-15 and 04-16); 0 removes every rolled file but keeps the active one untouched.
        LogUtil.clear(base, SDF, 20);
        assertEquals("17:client.log.2019-04-15..client.log.2019-05-01", rolled(dir, "client.log"));
        LogUtil.clear(base, SDF, 17);
        assertEquals("17:client.log.2019-04-15..client.log.2019-05-01", rolled(dir, "client.log"));
        LogUtil.clear(base, SDF, 15);
        assertEquals("15:client.log.2019-04-17..client.log.2019-05-01", rolled(dir, "client.log"));
        assertEquals("active\n", read(base));
        LogUtil.clear(new File(dir, "client.log"), SDF, 0);
        assertEquals("0:", rolled(dir, "client.log"));
        assertTrue(base.exists());
        // A directory that does not exist must not throw.
        LogUtil.clear(new File("nowhere/x/client.log"), SDF, 0);
    }

    @Test
    public void dailyRollRenamesTheActiveFileAndClearsOldOnes() throws Exception {
        File dir = dirWithRolled("server.log", 15);
        File base = new File(dir, "server.log");
        long twoDaysAgo = System.currentTimeMillis() - 2 * DAY;
        // The roll-over names the old file after this modification time, two days back, not after
        // today.
        base.setLastModified(twoDaysAgo);
        PosDailyRollingFileAppender app = new PosDailyRollingFileAppender(new ExPatternLayout("%m%n"), base.getPath(), "'.'yyyy-MM-dd");
        // rollOver is not public, so reflection calls it directly instead of waiting for a date
        // change.
        Method roll = PosDailyRollingFileAppender.class.getDeclaredMethod("rollOver");
        roll.setAccessible(true);
        roll.invoke(app);
        app.close();
        File old = new File(dir, "server.log" + SDF.format(new Date(twoDaysAgo)));
        assertEquals("active\n", read(old));
        assertEquals("", read(base));
        // Fifteen old files plus the new one make sixteen; the appender prunes back to fifteen, so
        // 04-15 goes and the fresh file is the latest name.
        assertEquals("15:server.log.2019-04-16..server.log" + SDF.format(new Date(twoDaysAgo)), rolled(dir, "server.log"));
    }

    @Test
    public void getuiLoggerWritesEncryptedDailyFileInBatchesOfTen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = new File("/sdcard"), libs = new File(sdcard, "libs");
        // Records which directories the test creates, so the finally block deletes only those.
        boolean madeSdcard = !sdcard.exists(), madeLibs = !libs.exists();
        f.D = Constant.getContext();
        // A nanoTime suffix gives every run its own file name prefix, which then builds the
        // expected file name on the next lines.
        f.e = "t6getui" + System.nanoTime();
        f.aE = "0123456789abcdef".getBytes();
        File file = new File(libs, f.e + new SimpleDateFormat("'.'yyyy-MM-dd", Locale.getDefault()).format(new Date()) + ".log");
        try {
            assertTrue(libs.exists() || libs.mkdirs());
            a w = a.i();
            StringBuilder want = new StringBuilder();
            for (int i = 0; i < 13; i++) {
                // With nine lines handed over and half a second passed, no file may exist yet:
                // nothing is written before the tenth line.
                if (i == 9) {
                    Thread.sleep(500);
                    assertFalse(file.exists());
                }
                w.a("line " + i);
                want.append("line ").append(i).append("\r\n");
                if (i == 9) {
                    // At least 17 bytes means the 16-byte IV plus some ciphertext; the ten lines
                    // must decrypt, each ending in CRLF.
                    waitFor(file, 17);
                    assertEquals(want.toString(), decrypt(file));
                }
            }
            long batch = file.length();
            Thread.sleep(300);
            assertEquals(batch, file.length());
            a.k();
            // After k() the file must grow, and the whole file must still decrypt as one CTR
            // stream under the first IV, holding all thirteen lines.
            waitFor(file, batch + 1);
            assertEquals(want.toString(), decrypt(file));
        } finally {
            a.k();
            file.delete();
            if (madeLibs) libs.delete();
            if (madeSdcard) sdcard.delete();
        }
    }

    /**
     * Polls up to 100 times, 30 ms apart (about three seconds), then asserts and reports the path
     * and length on failure.
     */
    private static void waitFor(File file, long size) throws InterruptedException {
        for (int i = 0; i < 100 && file.length() < size; i++) Thread.sleep(30);
        assertTrue(file + " " + file.length(), file.length() >= size);
    }

    private static String decrypt(File file) throws Exception {
        byte[] all = Files.readAllBytes(file.toPath());
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        // The first 16 bytes are the IV; CTR needs no padding, so the plaintext is as long as the
        // remaining bytes.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(f.aE, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
        return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
