package de.velvalio.tablano.start;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import de.velvalio.tablano.stubs.LocalWebServer;
import de.velvalio.tablano.stubs.MbwblueReceiver;
import de.velvalio.tablano.stubs.PpmCommanderProvider;

/**
 * The start: the app under Robolectric, driven by lines from standard input until input ends.
 * "SERVICE ACTION ARGS" is a call as cordova.exec makes it (ARGS a JSON array, [] when left out);
 * "wait MS" lets MS milliseconds pass; "device ..." feeds the MBWBLUE receiver stand-in and "ppm ..."
 * the PPM Commander stand-in. Lines by their first word are in Session.run.
 */
public final class Start {
    /** Milliseconds that pass at the end of input for answers still due. */
    private static final int LAST_WAIT_MS = 3000;

    interface Line {
        void run(String rest) throws Exception;
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Page page = new Page(line -> {
                System.out.println(line);
                System.out.flush();
            });
            LocalWebServer webServer = null;
            try {
                webServer = new LocalWebServer(new File(page.activity().getFilesDir(), "www"));
            } catch (IOException e) {
                System.err.println("Local web server not started on port " + LocalWebServer.PORT + ": " + e);
            }
            MbwblueReceiver receiver = MbwblueReceiver.pair(page.activity().getApplication());
            // Input lines by their first word; every other line is a call
            Map<String, Line> lines = new HashMap<>();
            lines.put("wait", rest -> page.pass(Long.parseLong(rest.trim())));
            lines.put("device", receiver::command);
            lines.put("ppm", PpmCommanderProvider.register()::command);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+", 2);
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                String rest = words.length > 1 ? words[1] : "";
                Line handler = lines.get(words[0]);
                if (handler != null) {
                    try {
                        handler.run(rest);
                    } catch (Exception e) {
                        System.err.println("Input line not taken: " + line + ": " + e);
                    }
                } else {
                    String[] call = rest.split("\\s+", 2);
                    page.call(words[0], call[0], call.length > 1 ? call[1] : "[]");
                }
            }
            page.pass(LAST_WAIT_MS);
            page.close();
            if (webServer != null) {
                webServer.stop();
            }
        }
    }
}
