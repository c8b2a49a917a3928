package de.velvalio.tablano;

import java.util.ArrayList;
import java.util.List;

import de.velvalio.tablano.start.Page;

/** The started app for tests: the lines its page gets, and calls that wait for their answer. */
public class App {
    public final List<String> lines = new ArrayList<>();
    public final Page page = new Page(lines::add);

    /** Calls and returns the first answer, "OK PAYLOAD" or "ERROR PAYLOAD", waiting up to 10 s. */
    public String call(String service, String action, String args) throws InterruptedException {
        String id = page.call(service, action, args);
        for (int waited = 0; waited < 10000; waited += 20) {
            for (String line : lines) {
                if (line.startsWith(id + " ")) {
                    return line.substring(id.length() + 1);
                }
            }
            page.pass(20);
        }
        throw new AssertionError("No answer to " + id + " in " + lines);
    }

    public String core(String action, String args) throws InterruptedException {
        return call("CorePlugin", action, args);
    }
}
