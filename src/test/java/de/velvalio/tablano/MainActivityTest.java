/*
 * Starts the whole app under Robolectric through Page and checks that one call to each of three
 * plugins is answered over the Cordova bridge.
 */
package de.velvalio.tablano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.velvalio.tablano.start.Page;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appStartsAndEachPluginAnswersThroughTheBridge() throws Exception {
        List<String> lines = new ArrayList<>();
        Page page = new Page(lines::add);
        // Page's Robolectric setup brings the activity to resumed before any call.
        assertEquals(Lifecycle.State.RESUMED, page.activity().getLifecycle().getCurrentState());

        page.call("CorePlugin", "wwwPath", "[]");
        page.call("MbwbluePlugin", "MbwblueApi.getAvailableDevices", "[]");
        page.call("Ppm10xx", "disconnect", "[]");
        // Answers not ready when call returns get 100 ms to reach the lines.
        page.pass(100);

        String www = page.activity().getFilesDir() + "/www";
        // Callback ids are the service name plus its per-service call count, so each first call
        // ends in 1.
        assertTrue(lines.toString(), lines.contains("CorePlugin1 OK " + www));
        assertTrue(lines.toString(), lines.contains("MbwbluePlugin1 OK []"));
        assertTrue(lines.toString(), lines.contains("Ppm10xx1 OK OK"));
        assertTrue(lines.toString(), lines.contains("js if (typeof window.tablanoppm10xx.onStateChanged === 'function') "
                + "window.tablanoppm10xx.onStateChanged('disconnected');"));
        page.close();
    }
}
