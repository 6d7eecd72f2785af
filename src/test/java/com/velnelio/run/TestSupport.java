package com.velnelio.run;

import static org.junit.Assert.assertTrue;

import com.velnelio.service.PosBackendService;
import com.velnelio.upos.UposPrint;
import com.velnelio.util.Constant;
import com.velnelio.util.SpeakUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import standin.PosBackendServer;

/**
 * What the tests share: a copy of what the stand-ins print, the app's queues reset, and a login at
 * the backend stand-in.
 */
public final class TestSupport {
    /**
     * A bare list of JSON key/value pairs without braces, spliced after a comma into request
     * bodies. It must stay that way so the joined text is still valid JSON.
     */
    public static final String TERMINAL = "\"merchantNum\":\"M20240001\",\"posNum\":\"POS0001\"";
    /**
     * Static and shared across tests. It is emptied on each tee, and access to it is synchronized
     * because app threads may print while a test reads.
     */
    private static final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    /**
     * Holds the real stream while a tee is active; null means no tee is active.
     */
    private static PrintStream stdout;

    private TestSupport() {
    }

    /** Keeps a copy of standard output from now on; restoreStdout() ends it. */
    public static void teeStdout() throws UnsupportedEncodingException {
        // Restoring first means a second tee replaces the first instead of wrapping it, which
        // would record every byte twice.
        restoreStdout();
        copy.reset();
        final PrintStream out = stdout = System.out;
        // Autoflush is on and the encoding is UTF-8, so non-ASCII text in the copy decodes back
        // correctly in output().
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (copy) {
                    copy.write(b);
                }
                out.write(b);
            }
        }, true, "UTF-8"));
    }

    public static String output() {
        synchronized (copy) {
            return new String(copy.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Does nothing when no tee is active, so teardown may call it freely. The copy is left intact,
     * so output() still returns the last test's text.
     */
    public static void restoreStdout() {
        if (stdout != null) {
            System.setOut(stdout);
            stdout = null;
        }
    }

    /** Empties the print, speak and backend-push queues with their state; prints on UPOS again. */
    public static void resetQueues() {
        Constant.PRINT_TYPE = 1;
        UposPrint.messagelist.clear();
        UposPrint.isPrinting = false;
        UposPrint.printTime = 0;
        UposPrint.printStartTime = 0;
        UposPrint.currentPrintTicket = null;
        SpeakUtil.voiceLists.clear();
        SpeakUtil.speaking = false;
        SpeakUtil.startTime = 0;
        PosBackendService.queueList.clear();
    }

    /** initOrFindParam at the backend stand-in, then the seed cashier's posLogin. */
    public static void login(AppHost host, PosBackendServer server) throws Exception {
        assertTrue(host.call("initOrFindParam", "{\"newServerUrl\":\"" + server.baseUrl() + "\"," + TERMINAL + "}", 20000).ok);
        assertTrue(host.call("posLogin", "{\"loginName\":\"cashier01\",\"password\":\"123456\"," + TERMINAL + "}", 20000).ok);
    }
}
