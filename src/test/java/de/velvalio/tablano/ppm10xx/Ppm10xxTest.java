/*
 * Tests the Ppm10xx plugin. After connect, each fix that PpmCommanderProvider gets through command
 * becomes an NMEA sentence, which the plugin passes to the page as a JavaScript call recorded in
 * app.lines. State changes go to onStateChanged and sentences to onMessage. A connection with no
 * fix for two seconds is reported as disconnected. sentenceRules calls GNSSDataObserver's
 * conversion methods directly.
 */
package de.velvalio.tablano.ppm10xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.velvalio.tablano.App;
import de.velvalio.tablano.stubs.PpmCommanderProvider;

@RunWith(RobolectricTestRunner.class)
public class Ppm10xxTest {
    /**
     * The expected sentence reads the latitude as radians: 0.8401566 × 180/π ≈ 48.13743°, which is
     * 48° 8.24564′, written as 4808.24564. RTK_FIXED becomes quality 4, and a dgps_age of 1.6
     * appears as 2.
     */
    static final String GGA = "gga {\"utc_time\": \"10:15:30.00\", \"gps_quality\": \"RTK_FIXED\", \"latitude\": 0.8401566,"
            + " \"longitude\": 0.2020304, \"height\": 520.3, \"tracked_sats\": 14, \"hdop\": 0.8, \"geoid_height\": 47.1,"
            + " \"dgps_age\": 1.6, \"dgps_station\": 23}";
    static final String GGA_SENTENCE = "$GPGGA,101530.00,4808.24564,N,01134.52936,E,4,14,0.8,520.3,M,47.1,M,2,23*5e";
    /**
     * Prefixes of the recorded JavaScript lines. Each call first checks that the page has defined
     * the handler.
     */
    static final String MESSAGE = "js if (typeof window.tablanoppm10xx.onMessage === 'function') window.tablanoppm10xx.onMessage('";
    static final String STATE = "js if (typeof window.tablanoppm10xx.onStateChanged === 'function') window.tablanoppm10xx.onStateChanged('";

    final App app = new App();
    final PpmCommanderProvider ppm = PpmCommanderProvider.register();

    @After
    public void closeApp() {
        app.page.close();
    }

    @Test
    public void connectReportsConnectedThenEachFixAsNmea() throws Exception {
        assertEquals("OK OK", app.call("Ppm10xx", "connect", "[]"));
        ppm.command(GGA);
        ppm.command("gst {\"dev_pos\": 0.012, \"dev_alt\": 0.025}");
        ppm.command(GGA.replace("10:15:30", "10:15:31"));
        // South and west, and a longitude of three degree digits
        ppm.command(GGA.replace("10:15:30", "10:15:32").replace("0.8401566", "-0.4732").replace("0.2020304", "-1.9085"));
        app.page.pass(100);
        // The sentences must follow the "connected" line in the order the fixes were sent.
        int connected = app.lines.indexOf(STATE + "connected');");
        assertTrue(app.lines.toString(), connected >= 0);
        assertEquals(MESSAGE + GGA_SENTENCE + "');", app.lines.get(connected + 1));
        // dev_pos fills both horizontal error fields and dev_alt fills the height field. The other
        // fields stay empty.
        assertEquals(MESSAGE + "$GPGST,,,,,,0.012,0.012,0.025*7e');", app.lines.get(connected + 2));
        assertTrue(app.lines.get(connected + 3).startsWith(MESSAGE + "$GPGGA,101531.00,"));
        // Negative radians give S and W, and 109° shows that the longitude keeps three degree
        // digits.
        assertEquals(MESSAGE + "$GPGGA,101532.00,2706.74177,S,10920.93971,W,4,14,0.8,520.3,M,47.1,M,2,23*54');",
                app.lines.get(connected + 4));
    }

    @Test
    public void disconnectStopsTheSentences() throws Exception {
        app.call("Ppm10xx", "connect", "[]");
        ppm.command(GGA);
        assertEquals("OK OK", app.call("Ppm10xx", "disconnect", "[]"));
        ppm.command(GGA);
        app.page.pass(100);
        assertEquals(STATE + "disconnected');", app.lines.get(app.lines.size() - 1));
        assertEquals(1, app.lines.stream().filter(l -> l.startsWith(MESSAGE)).count());
    }

    @Test
    public void noFixWithinTwoSecondsIsDisconnected() throws Exception {
        app.call("Ppm10xx", "connect", "[]");
        // After 1500 ms without a fix the state is not yet disconnected, but after 2500 ms in all
        // it is.
        app.page.pass(1500);
        assertFalse(app.lines.contains(STATE + "disconnected');"));
        app.page.pass(1000);
        assertTrue(app.lines.contains(STATE + "disconnected');"));

        // A fix in time stops the timeout
        App second = new App();
        // A second App receives a fix right after connecting, and stays connected past the 2500 ms
        // that disconnected the first.
        second.call("Ppm10xx", "connect", "[]");
        ppm.command(GGA);
        second.page.pass(2500);
        assertFalse(second.lines.contains(STATE + "disconnected');"));
        second.page.close();
    }

    @Test
    public void sentenceRules() {
        GNSSDataObserver observer = new GNSSDataObserver(app.page.activity());
        // degrees to ddmm.mmmmm
        assertEquals("4807.03800", observer.convertDecimalToDecimalMinute(48.1173));
        assertEquals("0830.00000", observer.convertDecimalToDecimalMinute(8.5));
        assertEquals("0000.00060", observer.convertDecimalToDecimalMinute(0.00001));
        // the checksum: XOR of everything between $ and *, two hex digits
        assertEquals("$AB*03", observer.wrapWithChecksum(new StringBuilder("AB")));
        assertEquals("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
                observer.wrapWithChecksum(new StringBuilder("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,")));
        // the quality names
        String[] names = {"UNDEFINED", "NO_FIX", "GPS_FIX", "DGPS_FIX", "PPS_FIX", "RTK_FIXED", "RTK_FLOAT", "ESTIMATED",
            "MANUALMODE", "SIMULATION", "ALMANAC", "SOMETHING_ELSE"};
        // NO_FIX, UNDEFINED and unknown names all map to 0, and the rest count up from GPS_FIX as
        // 1.
        int[] digits = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], digits[i], observer.qualityToInt(names[i]));
        }
        // the time format
        assertEquals("101530.25", observer.convertTime("10:15:30.25"));
    }
}
