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
        return answer(page.call(service, action, args), 1);
    }

    /** The n-th answer to a callback id, waiting up to 10 s. */
    public String answer(String callbackId, int n) throws InterruptedException {
        for (int waited = 0; waited < 10000; waited += 20) {
            List<String> answers = answers(callbackId);
            if (answers.size() >= n) {
                return answers.get(n - 1);
            }
            page.pass(20);
        }
        throw new AssertionError("No answer " + n + " to " + callbackId + " in " + lines);
    }

    public List<String> answers(String callbackId) {
        List<String> answers = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith(callbackId + " ")) {
                answers.add(line.substring(callbackId.length() + 1));
            }
        }
        return answers;
    }

    public String core(String action, String args) throws InterruptedException {
        return call("CorePlugin", action, args);
    }
}
