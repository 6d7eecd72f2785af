/*
 * Runs the app inside a Robolectric JUnit test so it can be driven from a console or a script
 * file. main stores the file path in a system property, runs the test through JUnitCore and exits
 * with 0 or 1 by its outcome. The run test starts a reader thread that moves input lines into a
 * queue, launches the app host, then loops over that queue, pumping the host whenever no line
 * comes within 50 ms. Each line is either a control word the host handles directly, or an action
 * name with optional JSON that goes to the host, whose replies are printed as they arrive.
 */
package com.velnelio.run;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's start on this machine: runs the app under Robolectric (its host here) and reads
 * commands, one a line, from the file given or from standard input:
 * ACTION {json} | wait N | background | foreground | restart | notifications | quit.
 * The device stand-ins' settings are system properties: -Dpos.device=upos|landi|sunmi,
 * -Dpos.card=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * A property is how the command file reaches the test method, since JUnit creates and calls
     * that method itself.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("pos.commands", args[0]);
        }
        // runClasses returns only after run finishes, so a quit or the end of input decides when
        // the process exits. A failed assertion or an exception in run gives exit code 1.
        boolean ok = JUnitCore.runClasses(AppRunner.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sends Android log output to the console along with the >> and << lines.
        ShadowLog.stream = System.out;
        String file = System.getProperty("pos.commands");
        // With no property set, commands come from standard input; either source is read as UTF-8.
        BufferedReader in = new BufferedReader(new InputStreamReader(file == null ? System.in : new FileInputStream(file), "UTF-8"));
        // Each reply the host adds is printed with its action before it is queued.
        BlockingQueue<AppHost.Reply> replies = new LinkedBlockingQueue<AppHost.Reply>() {
            @Override
            public boolean add(AppHost.Reply reply) {
                System.out.println("<< " + reply.action + " " + reply);
                return super.add(reply);
            }
        };
        // Lines are read on a thread of their own, so the app's main thread runs while no command comes.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // quit is queued after end of input or after a read error, so the main loop always
            // ends.
            lines.add("quit");
        });
        // A daemon thread, so a read still blocked on standard input does not hold the JVM open.
        reader.setDaemon(true);
        reader.start();
        AppHost host = new AppHost().launch();
        System.out.println("== app started; commands: ACTION {json} | wait N | background | foreground | restart | notifications | quit");
        while (true) {
            // The 50 ms timeout lets host.pump run about every 50 ms while no command is waiting.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.pump();
                continue;
            }
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so command files can carry
            // comments.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println(">> " + line);
            // Splits only at the first run of whitespace, so JSON with inner spaces stays whole in
            // rest.
            String[] parts = line.split("\\s+", 2);
            String command = parts[0];
            String rest = parts.length > 1 ? parts[1] : null;
            if ("quit".equals(command)) {
                break;
            } else if ("wait".equals(command)) {
                // wait takes seconds, and fractions are allowed: wait 1.5 runs the host for 1500
                // ms. With no number, parseDouble(null) throws and the run ends as a failure.
                host.run((long) (Double.parseDouble(rest) * 1000));
            } else if ("background".equals(command)) {
                host.background();
            } else if ("foreground".equals(command)) {
                host.foreground();
            } else if ("restart".equals(command)) {
                host.restart();
            } else if ("notifications".equals(command)) {
                for (String n : host.notifications()) {
                    System.out.println("<< notification " + n);
                }
            } else {
                // Earlier replies are dropped so that await sees only replies to this call, with a
                // limit of 5000 ms.
                replies.clear();
                host.call(command, rest, replies);
                host.await(replies, 5000);
            }
        }
        System.out.println("== quit");
    }
}
