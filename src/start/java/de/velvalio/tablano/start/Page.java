package de.velvalio.tablano.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import de.velvalio.tablano.MainActivity;

/**
 * Plays the page's part where cordova.js stands: starts MainActivity as Android starts it, takes
 * the bridge secret with the gap_init prompt, hands each call to _cordovaNative.exec as
 * cordova.exec would, and passes on every answer and every script that reaches the page, decoded,
 * one line each: "CALLBACKID OK|ERROR PAYLOAD[ (keep)]" and "js SCRIPT".
 */
public class Page {
    private final ActivityController<MainActivity> activity;
    private final WebView webView;
    private final PageWebViewShadow webViewShadow;
    private final ExposedJsApi bridge;
    private final int secret;
    private final Consumer<String> out;
    private final Map<String, Integer> callCounts = new HashMap<>();

    public Page(Consumer<String> out) {
        this.out = out;
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        webView = findWebView(activity.get().getWindow().getDecorView());
        webViewShadow = Shadow.extract(webView);
        // The page loads, and cordova.js on it asks for the bridge (mode 0: the page polls)
        webViewShadow.getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        webViewShadow.getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "", "gap_init:0", prompt);
        webViewShadow.getWebViewClient().onPageFinished(webView, webView.getUrl());
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) webViewShadow.getJavascriptInterface("_cordovaNative");
        flush();
    }

    public MainActivity activity() {
        return activity.get();
    }

    /** Calls SERVICE.ACTION with a JSON array of arguments; returns the callback id. */
    public String call(String service, String action, String argsJson) {
        String callbackId = service + callCounts.merge(service, 1, Integer::sum);
        try {
            decode(bridge.exec(secret, service, action, callbackId, argsJson));
        } catch (Exception e) {
            out.accept(callbackId + " ERROR " + e);
        }
        flush();
        return callbackId;
    }

    /** Lets ms milliseconds pass while the main looper runs and answers arrive. */
    public void pass(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            flush();
            Thread.sleep(10);
        }
        flush();
    }

    public void close() {
        flush();
        activity.pause().stop().destroy();
    }

    private void flush() {
        shadowOf(Looper.getMainLooper()).idle();
        for (String script : webViewShadow.takeScripts()) {
            out.accept("js " + script);
        }
        try {
            decode(bridge.retrieveJsMessages(secret, false));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Cordova's encoding: LENGTH SPACE MESSAGE, repeated; see NativeToJsMessageQueue. */
    private void decode(String messages) {
        int i = 0;
        while (messages != null && i < messages.length()) {
            int space = messages.indexOf(' ', i);
            int length = Integer.parseInt(messages.substring(i, space));
            String message = messages.substring(space + 1, space + 1 + length);
            i = space + 1 + length;
            if (message.startsWith("J")) {
                out.accept("js " + message.substring(1));
                continue;
            }
            // [S|F][keepCallback][status] CALLBACKID PAYLOAD
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            String payload = message.substring(idEnd + 1);
            out.accept(message.substring(idStart, idEnd) + (message.startsWith("S") ? " OK " : " ERROR ")
                    + payloadText(payload) + (message.charAt(1) == '1' ? " (keep)" : ""));
        }
    }

    private static String payloadText(String payload) {
        if (payload.isEmpty()) {
            return payload;
        }
        switch (payload.charAt(0)) {
            case 's':
            case 'n':
                return payload.substring(1);
            case 't':
                return "true";
            case 'f':
                return "false";
            case 'N':
                return "null";
            default:
                return payload;
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
