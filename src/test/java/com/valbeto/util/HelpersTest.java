/*
 * Checks small helpers one at a time by calling each and asserting on its output: DES with a
 * string key, amounts in yuan and fen, date and string formatting, hex conversion, thread naming
 * and the shared pool. The dialog test launches the app host to get an activity, and compares the
 * loading dialogs of two DialogUtils classes, one of which closes only once the main looper runs.
 */
package com.valbeto.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnelio.pos.SwingCardHintDialog;
import com.velnelio.run.AppHost;
import com.velnelio.util.NamedThreadFactory;
import com.velnelio.util.ThreadPoolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void desRoundTripNeedsTheSameKey() {
        // Decoding with any other key string must not give the plain text back.
        String cipher = DesUtil.encode("M20240001POS0001", "061684EC5B8");
        assertEquals("061684EC5B8", DesUtil.decode("M20240001POS0001", cipher));
        assertNotEquals("061684EC5B8", DesUtil.decode("X9876543POS0001", cipher));
    }

    @Test
    public void yuanAndFenConversions() {
        // Fractions of a fen are dropped in these cases: 12.345 gives 1234 and -12.345 gives
        // -1234, while 0.1 gives 10.
        assertEquals(1234, IntegerUtil.yuanToFen("12.345"));
        assertEquals(10, IntegerUtil.yuanToFen("0.1"));
        assertEquals(-1234, IntegerUtil.yuanToFen("-12.345"));
        // fenToYuan always writes two decimals and keeps the sign: 1 gives 0.01 and -1 gives
        // -0.01.
        assertEquals("0.01", IntegerUtil.fenToYuan(1));
        assertEquals("123.45", IntegerUtil.fenToYuan(12345));
        assertEquals("-0.01", IntegerUtil.fenToYuan(-1));
    }

    @Test
    public void formatDateAndStringHelpers() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JUNE, 1, 9, 5, 7);
        c.set(Calendar.MILLISECOND, 42);
        assertEquals("2024-06-01 09:05:07.042", DateUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS", c.getTime()));
        // DATE_KEY_STR gives a two-digit year through the seconds with no separators; a null date
        // gives null.
        assertEquals("240601090507", DateUtils.formatDate(DateUtils.DATE_KEY_STR, c.getTime()));
        assertNull(DateUtils.formatDate(DateUtils.DATE_FULL_STR, null));
        // lengthFix pads on the left, or on the right when the last flag is true, and leaves
        // longer strings unchanged.
        assertEquals("004", StringUtil.lengthFix("4", 3, '0', false));
        assertEquals("4  ", StringUtil.lengthFix("4", 3, ' ', true));
        assertEquals("12345", StringUtil.lengthFix("12345", 3, '0', false));
        // Hex parsing accepts either case; bytesToHexStr takes an offset and a count and writes
        // upper case.
        byte[] bytes = StringUtil.hexStrToBytes("0a1BFF");
        assertArrayEquals(new byte[]{0x0A, 0x1B, (byte) 0xFF}, bytes);
        assertEquals("1BFF", StringUtil.bytesToHexStr(bytes, 1, 2));
    }

    @Test
    public void threadFactoryNamesThreadsAndThePoolRunsTasks() throws Exception {
        NamedThreadFactory factory = new NamedThreadFactory("x");
        Thread first = factory.newThread(() -> { });
        assertEquals("x-thread-1", first.getName());
        assertEquals("x-thread-2", factory.newThread(() -> { }).getName());
        // Numbering starts at 1 for each factory, and threads are daemon unless false is passed.
        assertTrue(first.isDaemon());
        assertFalse(new NamedThreadFactory("y", false).newThread(() -> { }).isDaemon());
        CountDownLatch ran = new CountDownLatch(1);
        Thread[] runner = new Thread[1];
        ThreadPoolManager.getInstance().executeTask(() -> {
            runner[0] = Thread.currentThread();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The task must have run within 5 s, on a thread other than the test's own.
        assertNotSame(Thread.currentThread(), runner[0]);
    }

    @Test
    public void loadingAndSwipeCardDialogsShowAndClose() {
        AppHost host = new AppHost().launch();
        DialogUtils.showLoadingDialog(host.activity(), "加载中");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        assertEquals("加载中", ((LoadingDialog) dialog).getMessage());
        DialogUtils.closeLoadingDialog();
        assertFalse(dialog.isShowing());
        DialogUtils.showLoadingDialog(host.activity());
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With no message given, the text view is hidden.
        assertEquals(View.GONE, ((TextView) dialog.findViewById(com.valbeto.loading_dialog.R.id.about_text)).getVisibility());
        DialogUtils.closeLoadingDialog();
        assertFalse(dialog.isShowing());

        com.velnelio.util.DialogUtils.showLoadingDialog(host.activity());
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof com.velnelio.pos.LoadingDialog && dialog.isShowing());
        com.velnelio.util.DialogUtils.closeLoadingDialog();
        // This DialogUtils closes through the main looper, so the dialog stays shown until the
        // looper is idled.
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        com.velnelio.util.DialogUtils.showSwingCardHintDialog();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SwingCardHintDialog && dialog.isShowing());
        com.velnelio.util.DialogUtils.dismissSwingCardHintDialog();
        // The swipe-card hint is also dismissed only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
