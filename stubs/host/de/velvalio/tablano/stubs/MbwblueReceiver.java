package de.velvalio.tablano.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.UUID;

/**
 * Stand-in for the MBWBLUE receiver (a device), paired behind Robolectric's Bluetooth shadows. It
 * answers each command that MBWBLUE writes while it is written (under Robolectric SystemClock.sleep
 * passes no real time), with the reply length MBWBLUE waits for and the driver's CRC-16
 * (polynomial 0x3D65, initial value 0, high byte first). Queued telegrams go out one per read-radio
 * command.
 */
public final class MbwblueReceiver extends PipedOutputStream {
    public static final String NAME = "MBWBLUE 868 V3";
    public static final String ADDRESS = "00:80:25:4D:42:57";
    public static final String SERIAL_NUMBER = "22100457";
    private static final int RSSI = 73;

    private final PipedOutputStream toDriver;
    private final Deque<byte[]> telegrams = new ArrayDeque<>();
    private byte[] bidiFrame = new byte[0];
    private volatile boolean on = true;
    private volatile char model = 'X';
    /** Four digits, shown as "d.ddd"; older than the update image's 3.43. */
    public volatile String firmwareVersion = "3420";
    /** Replies go out with a wrong CRC. */
    public volatile boolean badCrc = false;
    /** Firmware writes are answered with the error status 0xFF. */
    public volatile boolean refuseFirmware = false;
    /** What the device was told: the receive mode byte, the firmware blocks written. */
    public volatile int receiveMode = -1;
    public volatile int firmwareBlocks = 0;

    private MbwblueReceiver(PipedOutputStream toDriver) {
        this.toDriver = toDriver;
    }

    /** Bluetooth on, its permissions granted, and the receiver paired. */
    public static MbwblueReceiver pair(Application application) throws IOException {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        MbwblueReceiver receiver = new MbwblueReceiver(shadowOf(socket).getInputStreamFeeder());
        shadowOf(socket).setOutputStream(receiver);
        return receiver;
    }

    /** A line of the start: "frame HEX", "model LETTER", "off" or "on". */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "frame":
                queue(hex(words[1]));
                break;
            case "model":
                model = words[1].charAt(0);
                break;
            case "off":
            case "on":
                on = words[0].equals("on");
                break;
            default:
                throw new IllegalArgumentException("Unknown device line: " + line);
        }
    }

    /** Queues a wireless M-Bus telegram, L-field first, without CRC bytes. */
    public synchronized void queue(byte[] telegram) {
        telegrams.add(telegram);
    }

    @Override
    public void write(int b) {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] frame, int offset, int length) {
        if (!on || length < 4) {
            return;
        }
        int command = frame[offset + 3] & 0xFF;
        byte[] reply;
        switch (command) {
            case 0x09: // firmware version and device letter
                reply = reply(command, 11);
                System.arraycopy(firmwareVersion.getBytes(), 0, reply, 4, 4);
                reply[8] = (byte) model;
                break;
            case 0x00: // ROM read: the serial number at bytes 4..11
                reply = reply(command, 70);
                System.arraycopy(SERIAL_NUMBER.getBytes(), 0, reply, 4, 8);
                break;
            case 0x15: // receiver mode
                reply = reply(command, 7);
                receiveMode = frame[offset + 4];
                break;
            case 0x45: // clear radio buffer
                reply = reply(command, 7);
                telegrams.clear();
                break;
            case 0x7F: // switch off, after this reply
                reply = reply(command, 7);
                on = false;
                break;
            case 0x4B: // bidirectional send
                reply = reply(command, 7);
                bidiFrame = Arrays.copyOfRange(frame, offset + 4, offset + 276);
                break;
            case 0x7E: // firmware block, status at 4
                reply = reply(command, 7);
                reply[4] = (byte) (refuseFirmware ? 0xFF : 0);
                firmwareBlocks++;
                break;
            case 0x10: // read radio, legacy layout: status at 4 (0xFF: none), RSSI at 11, telegram at 12
                reply = reply(command, 255);
                byte[] telegram = telegrams.poll();
                reply[4] = (byte) (telegram == null ? 0xFF : 0);
                reply[11] = RSSI;
                if (telegram != null) {
                    System.arraycopy(telegram, 0, reply, 12, Math.min(telegram.length, 241));
                }
                break;
            case 0x40: // read radio, Gen3 layout: telegram at 5 (L-field 0: none), RSSI at 261
                reply = reply(command, 296);
                telegram = telegrams.poll();
                if (telegram != null) {
                    System.arraycopy(telegram, 0, reply, 5, Math.min(telegram.length, 256));
                }
                reply[261] = RSSI;
                break;
            case 0x4C: // bidirectional read: the port, the frame length at 6, address and buffer
                reply = reply(command, 278);
                reply[4] = frame[offset + 4];
                if (bidiFrame.length > 0 && bidiFrame[3] == frame[offset + 4]) {
                    System.arraycopy(bidiFrame, 8, reply, 12, 8);
                    System.arraycopy(bidiFrame, 17, reply, 21, 255);
                    int used = 255;
                    while (used > 0 && reply[20 + used] == 0) {
                        used--;
                    }
                    reply[6] = (byte) used;
                }
                break;
            default:
                return;
        }
        int crc = crc(reply, reply.length - 2) ^ (badCrc ? 1 : 0);
        reply[reply.length - 2] = (byte) (crc >> 8);
        reply[reply.length - 1] = (byte) crc;
        try {
            toDriver.write(reply);
        } catch (IOException e) {
            // The driver closed its end
        }
    }

    private static byte[] reply(int command, int length) {
        byte[] reply = new byte[length];
        reply[0] = 0x01;
        reply[1] = (byte) 0xFE;
        reply[2] = (byte) length;
        reply[3] = (byte) command;
        return reply;
    }

    static int crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x3D65 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
