// Stand-in for the UMS UPOS SDK (not vendor code): the thermal printer of a simulated UMS
// terminal. Text and print scripts are queued into a job; startPrint "prints" it as output lines
// tagged "UPOS printer" (one per text line, "QR: <content>" per QR code).
package com.ums.upos.sdk.printer;

import com.ums.upos.sdk.exception.CallServiceException;
import com.ums.upos.sdk.exception.SdkException;

import java.util.ArrayList;
import java.util.List;

import standin.Terminal;

public class PrinterManager {
    public static final int PRINT_OK = 0;
    /** Not a UMS terminal: there is no UPOS printer. */
    public static final int PRINT_NO_DEVICE = -1;
    /** startPrint without initPrinter. */
    public static final int PRINT_NOT_INIT = -2;

    private static final String TAG = "UPOS printer";
    private static final String QR = "QR: ";

    private boolean initialised;
    /** Lines to print; a QR code is kept as "QR: <content>". */
    private final List<String> job = new ArrayList<String>();

    /** Prepares the printer and empties the job. */
    public void initPrinter() throws SdkException, CallServiceException {
        job.clear();
        initialised = true;
    }

    /**
     * Queues a print script: one command a line, "!font a h", "!qrsize px", "*text align text",
     * "*qrcode align content"; a line starting with neither '!' nor '*' continues the previous
     * command (a further text line, or more QR content). Other commands are ignored.
     */
    public void setPrnScript(String script, String width) throws SdkException, CallServiceException {
        if (script == null) {
            throw new SdkException("no print script");
        }
        if (script.endsWith("\n")) {
            script = script.substring(0, script.length() - 1);
        }
        String last = null;
        for (String line : script.split("\n", -1)) {
            if (line.startsWith("!")) {
                last = null;
            } else if (line.startsWith("*")) {
                String cmd = word(line, 0);
                String arg = rest(line, 2);
                if (cmd.equals("*text")) {
                    job.add(arg);
                    last = cmd;
                } else if (cmd.equals("*qrcode")) {
                    job.add(QR + arg);
                    last = cmd;
                } else {
                    last = null;
                }
            } else if ("*qrcode".equals(last)) {
                job.set(job.size() - 1, job.get(job.size() - 1) + "\n" + line);
            } else if (last != null || !line.isEmpty()) {
                // continues a *text (or stray text before any command)
                job.add(line);
                last = "*text";
            }
        }
    }

    /** Queues plain text; each line of it is one printed line. */
    public void setPrnText(String text, FontConfig config) throws SdkException, CallServiceException {
        if (text == null) {
            throw new SdkException("no print text");
        }
        for (String line : text.split("\r?\n", -1)) {
            job.add(line);
        }
    }

    /**
     * Prints the job and calls listener.onPrintResult at once on this thread: 0 when printed,
     * PRINT_NO_DEVICE on a terminal that is not a UMS one, PRINT_NOT_INIT without initPrinter.
     */
    public void startPrint(OnPrintResultListener listener) throws SdkException, CallServiceException {
        int result;
        if (!Terminal.is("upos")) {
            result = PRINT_NO_DEVICE;
        } else if (!initialised) {
            result = PRINT_NOT_INIT;
        } else {
            for (String line : job) {
                Terminal.out(TAG, line);
            }
            result = PRINT_OK;
        }
        job.clear();
        if (listener != null) {
            listener.onPrintResult(result);
        }
    }

    /** The n-th space-separated word of line ("" when missing). */
    private static String word(String line, int n) {
        String[] parts = line.split(" ", n + 2);
        return parts.length > n ? parts[n] : "";
    }

    /** What follows the first n space-separated words, kept as is. */
    private static String rest(String line, int n) {
        String[] parts = line.split(" ", n + 1);
        return parts.length > n ? parts[n] : "";
    }
}
