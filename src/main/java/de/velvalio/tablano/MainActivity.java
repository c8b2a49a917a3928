/*
 * Entry activity: after CordovaActivity's own setup, the configured launch page is loaded into the
 * Cordova web view.
 */
package de.velvalio.tablano;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html"/> in res/xml/config.xml
        loadUrl(launchUrl);
    }
}
