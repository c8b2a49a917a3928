/*
 * Tests MbwbluePlugin through app.call, whose action names pick an API object and a method. For
 * device methods the receiver's address is always the first argument. Each test pairs an
 * MbwblueReceiver, which takes commands such as "off", counts firmware blocks and sends queued
 * telegrams as radio frames. Listener actions go through app.page.call and return a key. Their
 * repeated answers, each ending in " (keep)", are read with app.answers and app.answer. The last
 * group of tests drives the MBWBLUE driver directly, without the plugin.
 */
package de.velvalio.tablano.mbwblue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvemex.mbusracxv3.MBWBLUE;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.velvalio.tablano.App;
import de.velvalio.tablano.stubs.MbwblueReceiver;

@RunWith(RobolectricTestRunner.class)
public class MbwbluePluginTest {
    /**
     * The opening of a JSON array holding the address, with no closing bracket. device and connect
     * append any further arguments and then "]".
     */
    static final String DEVICE = "[\"" + MbwblueReceiver.ADDRESS + "\"";
    /** Volume 12.345 m3, a date, a date and time, a volume of storage 1, a flow temperature. */
    static final String PLAIN = "264443047856341201077A2A130000041339300000026C513C046D1E08513C4413D2040000015B14";
    static final String PLAIN_RECORDS = "\"dataRecords\":[{\"type\":\"volumeInM3\",\"value\":12.345},"
            + "{\"type\":\"date\",\"dateTime\":\"2026-12-17T00:00\"},{\"type\":\"date\",\"dateTime\":\"2026-12-17T08:30\"}]}";
    /** Security mode 5 with the key 000102..0F: volume 1.234 m3 and a date. */
    static final String ENCRYPTED = "1E4443047856341201077A2A001005C0A5ECAE367CE8759D9ED4A5DA843D4B";
    /**
     * A JSON string whose content is a JSON key object, escaped once for Java and once as a string
     * inside the argument array, so the plugin receives the key as a string argument.
     */
    static final String KEY3 = "\"{\\\"type\\\":\\\"keyType3\\\",\\\"keyHexString\\\":\\\"000102030405060708090A0B0C0D0E0F\\\",\\\"address\\\":\\\"12345678\\\"}\"";

    final App app = new App();
    /**
     * Pairing runs while the test instance is built, so the receiver is already listed before any
     * test method starts.
     */
    final MbwblueReceiver receiver = pair();

    MbwblueReceiver pair() {
        try {
            return MbwblueReceiver.pair(app.page.activity().getApplication());
        } catch (Exception e) {
            // A field initialiser cannot throw checked exceptions, so a failed pairing is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void closeApp() {
        app.page.close();
    }

    String mb(String action, String args) throws Exception {
        return app.call("MbwbluePlugin", action, args);
    }

    String device(String action, String moreArgs) throws Exception {
        // For example, device("setReceiveMode", ", 868, \"TAndCFrames\"") sends ["<address>", 868,
        // "TAndCFrames"].
        return mb("MbwblueApiConnectedDevice." + action, DEVICE + moreArgs + "]");
    }

    void connect() throws Exception {
        // A successful connect answers "OK" followed by the address it connected to.
        assertEquals("OK " + MbwblueReceiver.ADDRESS, mb("MbwblueApiAvailableDevice.connect", DEVICE + "]"));
    }

    String frameListener() throws Exception {
        connect();
        // The returned key identifies the listener whose frame answers the test reads later.
        return app.page.call("MbwbluePlugin", "MbwblueApiConnectedDevice.setRadioFrameListener", DEVICE + "]");
    }

    String frame(String listener, String telegram) throws Exception {
        receiver.queue(MbwblueReceiver.hex(telegram));
        // Queues the telegram's bytes, then waits for the answer numbered one past those already
        // received, so each call returns the answer that frame produced.
        return app.answer(listener, app.answers(listener).size() + 1);
    }

    MBWBLUE connectedDriver() {
        // Calls AvailableDevicesList before BTConnect, and the connect must succeed for the driver
        // tests to run.
        MBWBLUE mbwblue = new MBWBLUE("");
        mbwblue.AvailableDevicesList();
        assertTrue(mbwblue.BTConnect(MbwblueReceiver.ADDRESS));
        return mbwblue;
    }

    @Test
    public void getAvailableDevicesListsThePairedReceiver() throws Exception {
        assertEquals("OK [\"" + MbwblueReceiver.ADDRESS + "\"]", mb("MbwblueApi.getAvailableDevices", "[]"));
    }

    @Test
    public void connectToAnAvailableDeviceOnly() throws Exception {
        connect();
        // An address that is not among the available devices is refused.
        assertTrue(mb("MbwblueApiAvailableDevice.connect", "[\"00:00:00:00:00:01\"]").startsWith("ERROR"));
    }

    @Test
    public void connectingAgainClosesTheEarlierConnectedDevice() throws Exception {
        connect();
        String status = app.page.call("MbwbluePlugin", "MbwblueApiConnectedDevice.setConnectionStatusListener", DEVICE + "]");
        // Waits for the first status answer, "connected", before connecting again.
        app.answer(status, 1);
        mb("MbwblueApiAvailableDevice.connect", DEVICE + "]");
        app.page.pass(1000); // well before the earlier device's next connection check
        // The second connect must close the earlier device, so its listener reports "disconnected"
        // within 1000 ms.
        assertEquals("[OK connected (keep), OK disconnected (keep)]", app.answers(status).toString());
    }

    @Test
    public void getStaticDeviceInfo() throws Exception {
        connect();
        assertEquals("OK {\"gen3\":true,\"serialNumber\":\"" + MbwblueReceiver.SERIAL_NUMBER
                + "\",\"firmwareVersion\":\"3.420\",\"deviceType\":\"MBWBLUE 868 V3\"}", device("getStaticDeviceInfo", ""));
    }

    @Test
    public void setReceiveMode() throws Exception {
        connect();
        // 868 with T and C frames sets receive mode 0x00, 434 with S frames sets 0x11, and 915 is
        // refused.
        assertEquals("OK OK", device("setReceiveMode", ", 868, \"TAndCFrames\""));
        assertEquals(0x00, receiver.receiveMode);
        assertEquals("OK OK", device("setReceiveMode", ", 434, \"SFrames\""));
        assertEquals(0x11, receiver.receiveMode);
        assertTrue(device("setReceiveMode", ", 915, \"SFrames\"").startsWith("ERROR"));
    }

    @Test
    public void radioFramesReachTheListenerWithoutStoredOrUnknownRecords() throws Exception {
        String listener = frameListener();
        String data = frame(listener, PLAIN);
        // Only the prefix is fixed here, because the frame's dateTime is not set by the test.
        assertTrue(data, data.startsWith("OK {\"type\":\"data\",\"dateTime\":\""));
        // The storage-1 volume and the flow temperature named in PLAIN's comment do not appear in
        // PLAIN_RECORDS, so those records must be dropped.
        assertTrue(data, data.endsWith("\"manufacturerCode\":\"ABC\",\"address\":\"12345678\",\"statusCode\":19,"
                + "\"signalStrength\":0.73," + PLAIN_RECORDS + " (keep)"));
    }

    @Test
    public void legacyReceiverFramesReachTheListenerToo() throws Exception {
        // Switches the receiver to its legacy model before connecting, so getStaticDeviceInfo
        // reports gen3 false. The same telegram must still decode to the same records.
        receiver.command("model T");
        connect();
        assertTrue(device("getStaticDeviceInfo", "").contains("\"gen3\":false"));
        String listener = app.page.call("MbwbluePlugin", "MbwblueApiConnectedDevice.setRadioFrameListener", DEVICE + "]");
        assertTrue(frame(listener, PLAIN).endsWith(PLAIN_RECORDS + " (keep)"));
    }

    @Test
    public void addCryptoKeyDecryptsFramesAndClearCryptoKeysStopsIt() throws Exception {
        String listener = frameListener();
        // Without a key the encrypted frame gives an error answer, and the listener keeps running.
        assertTrue(frame(listener, ENCRYPTED).startsWith("OK {\"type\":\"error\",\"error\":\"Failed to call command 'IsValid'"));
        app.page.pass(500); // the listener polls on, with no frame queued
        assertEquals("OK OK", device("addCryptoKey", ", " + KEY3));
        assertTrue(frame(listener, ENCRYPTED).endsWith("\"dataRecords\":[{\"type\":\"volumeInM3\",\"value\":1.234},"
                + "{\"type\":\"date\",\"dateTime\":\"2026-12-17T00:00\"}]} (keep)"));
        assertEquals("OK OK", device("clearCryptoKeys", ""));
        // Once the keys are cleared, the same frame gives an error again.
        assertTrue(frame(listener, ENCRYPTED).contains("\"type\":\"error\""));
    }

    @Test
    public void keyLimitsPerTypeAndTheirResetByClearCryptoKeys() throws Exception {
        connect();
        device("clearCryptoKeys", "");
        String key1 = ", \"{\\\"type\\\":\\\"keyType1\\\",\\\"keyHexString\\\":\\\"0011223344556677\\\"}\"";
        // Five type-1 keys are accepted and the sixth is refused. A type-3 key is still accepted,
        // so the limit is counted per type, and clearCryptoKeys resets the count.
        for (int i = 0; i < 5; i++) {
            assertEquals("OK OK", device("addCryptoKey", key1));
        }
        assertEquals("ERROR No more keys can be added for key type 1.", device("addCryptoKey", key1));
        assertEquals("OK OK", device("addCryptoKey", ", " + KEY3));
        assertEquals("OK OK", device("clearCryptoKeys", ""));
        assertEquals("OK OK", device("addCryptoKey", key1));
        device("clearCryptoKeys", "");
    }

    @Test
    public void cryptoKeyChecks() throws Exception {
        connect();
        // Each key type is checked: type 0 needs 128 bits, type 1 needs 64 bits, type 2 needs a
        // three-character manufacturer code, and type 3 needs an eight-character address.
        assertEquals("ERROR Key has to be a 128 bit hex string.",
                device("addCryptoKey", ", \"{\\\"type\\\":\\\"keyType0\\\",\\\"keyHexString\\\":\\\"0011\\\"}\""));
        assertEquals("ERROR Key has to be a 64 bit hex string.",
                device("addCryptoKey", ", \"{\\\"type\\\":\\\"keyType1\\\",\\\"keyHexString\\\":\\\"0011\\\"}\""));
        assertEquals("ERROR Manufacturer code has to be a string of length 3.", device("addCryptoKey",
                ", \"{\\\"type\\\":\\\"keyType2\\\",\\\"keyHexString\\\":\\\"000102030405060708090A0B0C0D0E0F\\\",\\\"manufacturerCode\\\":\\\"AB\\\"}\""));
        assertEquals("ERROR Address has to be a string of length 8.", device("addCryptoKey",
                ", " + KEY3.replace("12345678", "1234")));
    }

    @Test
    public void clearRadioFrameListenerStopsTheFrames() throws Exception {
        String listener = frameListener();
        frame(listener, PLAIN);
        app.page.call("MbwbluePlugin", "MbwblueApiConnectedDevice.clearRadioFrameListener", DEVICE + "]");
        // This frame is queued after the listener was cleared, so after 1000 ms the listener must
        // still hold only its first answer.
        receiver.queue(MbwblueReceiver.hex(PLAIN));
        app.page.pass(1000);
        assertEquals(1, app.answers(listener).size());
    }

    @Test
    public void connectionStatusListenerReportsDisconnectedWhenTheDeviceStopsAnswering() throws Exception {
        connect();
        String listener = app.page.call("MbwbluePlugin", "MbwblueApiConnectedDevice.setConnectionStatusListener", DEVICE + "]");
        assertEquals("OK connected (keep)", app.answer(listener, 1));
        // The receiver stops answering from here on.
        receiver.command("off");
        // A frame listener started now cannot read the device info: an error, and the monitor goes on
        String frames = app.page.call("MbwbluePlugin", "MbwblueApiConnectedDevice.setRadioFrameListener", DEVICE + "]");
        // The new frame listener cannot read the firmware version, so its first answer is an
        // error.
        assertTrue(app.answer(frames, 1).startsWith("OK {\"type\":\"error\",\"error\":\"Failed to send command 'BTCMDRequestFirmwareVersionLeg'"));
        // The status listener's second answer then reports the device as disconnected.
        assertEquals("OK disconnected (keep)", app.answer(listener, 2));
    }

    @Test
    public void clearConnectionStatusListenerStopsTheReports() throws Exception {
        connect();
        String listener = app.page.call("MbwbluePlugin", "MbwblueApiConnectedDevice.setConnectionStatusListener", DEVICE + "]");
        app.answer(listener, 1);
        app.page.call("MbwbluePlugin", "MbwblueApiConnectedDevice.clearConnectionStatusListener", DEVICE + "]");
        receiver.command("off");
        // Even 6000 ms after the receiver went quiet, the cleared status listener gets no second
        // answer.
        app.page.pass(6000);
        assertEquals(1, app.answers(listener).size());
    }

    @Test
    public void firmwareUpdateWritesFourPagesOnlyOverAnOlderVersion() {
        MBWBLUE mbwblue = connectedDriver();
        assertTrue(mbwblue.BTCMDMBWBLUEFirmwareUpdate());
        assertEquals(100, mbwblue.BTProgress);
        // A full update counts 1 + 4 × 256 = 1025 blocks and reaches 100 percent progress.
        assertEquals(1 + 4 * 256, receiver.firmwareBlocks);
        // A write that the device refuses stops the update
        receiver.refuseFirmware = true;
        assertFalse(mbwblue.BTCMDMBWBLUEFirmwareUpdate());
        // The counter goes from 1025 to 1026, so the refused update stops after its first block.
        assertEquals(2 + 4 * 256, receiver.firmwareBlocks);
        receiver.refuseFirmware = false;
        // With the device's firmware version set to "3500", the update is refused.
        receiver.firmwareVersion = "3500";
        assertFalse(mbwblue.BTCMDMBWBLUEFirmwareUpdate());
    }

    @Test
    public void bidirectionalFrameIsSentAndReadBack() {
        MBWBLUE mbwblue = connectedDriver();
        // An 8-byte address and a 3-byte payload are copied into the driver's send buffers.
        byte[] address = MbwblueReceiver.hex("4304785634120107");
        System.arraycopy(address, 0, mbwblue.BTBidiAddress, 0, 8);
        System.arraycopy(MbwblueReceiver.hex("0A0B0C"), 0, mbwblue.BTBidiBuffer, 0, 3);
        assertTrue(mbwblue.BTCMDBidiSendRadioFrame2((byte) 0x44, (byte) 0, (byte) 0, (byte) 5, (byte) 0, (byte) 1));
        // The buffers are zeroed so the read below must restore them from the device.
        Arrays.fill(mbwblue.BTBidiAddress, (byte) 0);
        Arrays.fill(mbwblue.BTBidiBuffer, (byte) 0);
        // The read returns 3 bytes and restores both the address and the payload, and the byte
        // after the payload stays zero.
        assertEquals(3, mbwblue.BTCMDBidiReadSendRadioFrameBuffer((byte) 5));
        assertArrayEquals(address, Arrays.copyOf(mbwblue.BTBidiAddress, 8));
        assertArrayEquals(MbwblueReceiver.hex("0A0B0C00"), Arrays.copyOf(mbwblue.BTBidiBuffer, 4));
    }

    @Test
    public void switchOffEndsTheAnswers() {
        MBWBLUE mbwblue = connectedDriver();
        // ROM reads work before the switch-off and fail after it.
        assertTrue(mbwblue.BTCMDReadROMLeg());
        assertTrue(mbwblue.BTCMDSwitchOff());
        assertFalse(mbwblue.BTCMDReadROMLeg());
    }

    @Test
    public void clearRadioFrameBufferDropsQueuedFrames() {
        MBWBLUE mbwblue = connectedDriver();
        receiver.queue(MbwblueReceiver.hex(PLAIN));
        // The clear drops the queued frame, so the following radio read finds nothing.
        assertTrue(mbwblue.BTCMDClearRadioFrameBuffer());
        assertFalse(mbwblue.BTCMDReadRadio());
    }

    @Test
    public void addressFromName() {
        MBWBLUE mbwblue = new MBWBLUE("");
        mbwblue.AvailableDevicesList();
        // "868 V3" finds the paired receiver's address, while "434" finds none and gives an empty
        // string.
        assertEquals(MbwblueReceiver.ADDRESS, mbwblue.AvailableDevicesGetAddressFromName("868 V3"));
        assertEquals("", mbwblue.AvailableDevicesGetAddressFromName("434"));
    }

    @Test
    public void replyWithABadCrcIsRefused() {
        MBWBLUE mbwblue = connectedDriver();
        // A reply with a bad CRC is refused. The next good reply succeeds and fills
        // BTSerialNumber.
        receiver.badCrc = true;
        assertFalse(mbwblue.BTCMDReadROMLeg());
        receiver.badCrc = false;
        assertTrue(mbwblue.BTCMDReadROMLeg());
        assertEquals(MbwblueReceiver.SERIAL_NUMBER, mbwblue.BTSerialNumber);
    }
}
