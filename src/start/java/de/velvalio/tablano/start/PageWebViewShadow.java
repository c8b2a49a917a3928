package de.velvalio.tablano.start;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow that also keeps each piece of JavaScript the app sends to the page
 * (webView.loadUrl("javascript:...")), where the page would run it. Registered in
 * robolectric.properties.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            synchronized (scripts) {
                scripts.add(url.substring("javascript:".length()));
            }
        }
    }

    /** The scripts sent since the last call. */
    List<String> takeScripts() {
        synchronized (scripts) {
            List<String> taken = new ArrayList<>(scripts);
            scripts.clear();
            return taken;
        }
    }
}
