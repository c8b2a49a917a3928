package com.velvemex.mbusracxv3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Client for a device over Bluetooth RFCOMM/SPP. Every command fills BTOutBuffer, sets the
 * expected reply length in BTInBufferLen and calls BTSend, which adds and checks a 16-bit CRC.
 * Instances are not synchronised, and all buffers and result fields are shared between calls.
 */
public final class MBWBLUE
{
    // Member
    // UUID for SPP (Serial Port Profile)
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public int  BTInBufferLen, BTOutBufferLen;
    private Set<BluetoothDevice> BTPairedDevices;
    public  String BTSerialNumber;

    private int[] CRCTable = new int[] {
            0, 15717, 31434, 18351, 62868, 51441, 36702, 45627, 54861, 60200, 44167, 37346, 9177,
            7868, 22803, 25718, 37375, 44186, 60213, 54864, 25707, 22798, 7841, 9156, 18354, 31447, 15736, 29, 45606,
            36675, 51436, 62857, 7835, 9214, 25681, 22836, 60175, 54890, 37317, 44192, 51414, 62899, 45596, 36729,
            15682, 39, 18312, 31469, 36708, 45569, 62894, 51403, 31472, 18325, 58, 15711, 22825, 25676, 9187, 7814,
            44221, 37336, 54903, 60178, 15670, 83, 18428, 31385, 51362, 62919, 45672, 36621, 60283, 54814, 37297, 44244,
            7919, 9098, 25637, 22848, 44233, 37292, 54787, 60262, 22877, 25656, 9111, 7922, 31364, 18401, 78, 15659,
            36624, 45685, 62938, 51391, 9133, 7880, 22887, 25602, 54841, 60252, 44275, 37270, 62944, 51333, 36650,
            45647, 116, 15633, 31422, 18395, 45650, 36663, 51352, 62973, 18374, 31395, 15628, 105, 25631, 22906, 7893,
            9136, 37259, 44270, 60225, 54820, 31340, 18185, 166, 15811, 36856, 45725, 62770, 51287, 44065, 37188, 55019,
            60302, 22965, 25808, 9087, 7706, 60307, 55030, 37209, 44092, 7687, 9058, 25805, 22952, 15838, 187, 18196,
            31345, 51274, 62767, 45696, 36837, 25847, 22930, 7741, 9048, 37219, 44038, 60329, 54988, 45754, 36831,
            51312, 62741, 18222, 31307, 15844, 129, 62728, 51309, 36802, 45735, 156, 15865, 31318, 18227, 9029, 7712,
            22927, 25834, 54993, 60340, 44059, 37246, 18266, 31295, 15760, 245, 45774, 36779, 51204, 62817, 37143,
            44146, 60381, 54968, 25731, 23014, 7753, 9004, 54949, 60352, 44143, 37130, 9009, 7764, 23035, 25758, 232,
            15757, 31266, 18247, 62844, 51225, 36790, 45779, 22977, 25764, 8971, 7790, 44117, 37168, 54943, 60410,
            36748, 45801, 62790, 51235, 31256, 18301, 210, 15799, 51262, 62811, 45812, 36753, 15786, 207, 18272, 31237,
            7795, 8982, 25785, 23004, 60391, 54914, 37165, 44104
    };

    private int CRCValue;

    // Update
    // Update vars
    private MBWBLUE2_P0Update BTUpdateP0 = new MBWBLUE2_P0Update();
    private MBWBLUE2_P1Update BTUpdateP1 = new MBWBLUE2_P1Update();
    private MBWBLUE2_P2Update BTUpdateP2 = new MBWBLUE2_P2Update();
    private MBWBLUE2_P3Update BTUpdateP3 = new MBWBLUE2_P3Update();
    private MBWBLUE2_P4Update BTUpdateP4 = new MBWBLUE2_P4Update();
    /**
     * Copied once at construction from the bundled update data.
     */
    public String BTUpdateFWVersion = BTUpdateP0.FWVersion;
    /**
     * 100 means idle or finished. A firmware update sets it to 0 and counts up.
     */
    public int BTProgress = 100;

    // Public
    public boolean BTAdapterOK = false;
    public int  BTGen3 = 0;
    public int  BTFreq = 868; // MHz
    public int  BTCurReceiveMode = 0; // 0 MBT, 1 RAC
    public int  BTCurReceiverFreq = 868; // MHz
    public int  BTTelgRSSI = 0;
    public int  BTTelgTimeType = 0;
    public int  BTTelgYear = 0;
    public int  BTTelgMonth = 0;
    public int  BTTelgDay = 0;
    public int  BTTelgSeconds = 0;
    public int  BTTelgMicrosec = 0;
    public int  BTStatisticsGoodFrameTS = 0;
    public int  BTStatisticsGoodFrameCA = 0;
    public int  BTStatisticsGoodFrameCB = 0;
    public int  BTStatisticsError36 = 0;
    public int  BTStatisticsErrorCRC = 0;
    public String BTDeviceName = ""; // MBT1BLUE 8xx, MBWBLUE 8xx, MBT1BLUE V3 4xx, MBWBLUE V3 4xx
    public String BTMACAddress = ""; // MAC Address
    public String BTFWVersion = ""; // Firmware Version
    public String BTDevType = ""; // Device type MBT1BLUE V2, MBWBLUE V2, MBT1BLUE V3, MBWBLUE V3
    private BluetoothAdapter BTAdapter = null;
    private BluetoothSocket BTSocket = null;
    private OutputStream BTOutStream = null;
    private InputStream BTInStream = null;
    private int MBWThreadStep = 0;

    public boolean MBWThreadRuns = false;
    public boolean MBWThreadBreak = false;

    private AvailDev AvailableDevices = new AvailDev();

    /**
     * 1024 bytes covers the largest frame sent, 276 bytes plus 2 CRC bytes, and the largest reply,
     * 296 bytes.
     */
    public byte[] BTOutBuffer = new byte[1024];
    public byte[] BTInBuffer = new byte[1024];
    public byte[] BTBidiAddress = new byte[12];
    public byte[] BTBidiBuffer = new byte[300];

    private String DeviceTypeName;

    // *** public methods ***

    public MBWBLUE(String DeviceType)
    {
        // check for bluetooth
        BTAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, DeviceTypeName stays null. The device list returns early on
        // !BTAdapterOK, so that null is never used as a filter.
        if (BTAdapter == null)
        {
            // Device does not support Bluetooth
            BTAdapterOK = false;
            return;
        }

        BTAdapterOK = true;

        DeviceTypeName = DeviceType;
        // An empty type falls back to "MBWBLUE", so the paired list is filtered by name substring.
        if ("".equals(DeviceTypeName))
        {
            DeviceTypeName = "MBWBLUE";
        }
    }

    public void Destroy()
    {
        // Destroy all objects and kill sub threads
        if (AvailableDevices != null)
        {
            // Destroy the device objekt
            AvailableDevices = null;
        }

        if (BTOutBuffer != null)
        {
            // Destroy the byte buffer
            BTOutBuffer = null;
        }
        if (BTInBuffer != null)
        {
            // Destroy the byte buffer
            BTInBuffer = null;
        }

        // Tell the Thread to break
        MBWThreadBreak = true;

        if (BTSocket != null)
        {
            try
            {
                // The socket is closed before its streams, as in BTDisConnect.
                BTSocket.close();
            }
            catch (IOException NoStream)
            {}
        }

        if (BTOutStream != null)
        {
            try
            {
                BTOutStream.close();
            }
            catch (IOException NoStream)
            {}
        }

        if (BTInStream != null)
        {
            try
            {
                BTInStream.close();
            }
            catch (IOException NoStream)
            {}
        }
    }

    // BT
    public void AvailableDevicesList()
    {
        // Create available devices list

        AvailableDevices.Clear();
        if (!BTAdapterOK)
        {
            return;
        }

        // Get paired devices and let the user select a device
        BTPairedDevices = BTAdapter.getBondedDevices();
        for(BluetoothDevice device : BTPairedDevices)
        {
            // Create List with the devices
            if (device.getName() != null)
            {
                // This is a substring match, so "MBWBLUE" also matches names such as "MBWBLUE V3
                // 434".
                if (device.getName().contains(DeviceTypeName))
                {
                    AvailableDevices.Add(device.getName(), device.getAddress());
                }
            }
        }
    }

    public int AvailableDevicesCount()
    {
        return AvailableDevices.ADCount;
    }

    public String AvailableDevicesName(int Index)
    {
        // An Index equal to ADCount reads a cleared slot and so also returns "".
        if (Index > AvailableDevices.ADCount)
        {
            return "";
        }
        return AvailableDevices.Name[Index];
    }

    public String AvailableDevicesAddress(int Index)
    {
        if (Index > AvailableDevices.ADCount)
        {
            return "";
        }
        return AvailableDevices.Address[Index];
    }

    public String AvailableDevicesGetAddressFromName(String DeviceName)
    {
        int i;
        for (i = 0; i < AvailableDevicesCount(); i++)
        {
            // The first name containing the given text wins. An empty text matches the first
            // entry.
            if (AvailableDevices.Name[i].contains(DeviceName))
            {
                return AvailableDevices.Address[i];
            }
        }
        return "";
    }

    public boolean BTConnect(String MACAddress)
    {
        // Connect to the device with the delivered MAC Address
        // Return the connection status
        // False not
        // True ready for communication

        BTMACAddress = "";
        // Any earlier connection is closed first, so one instance holds at most one socket.
        if (BTSocket != null)
        {
            try
            {
                BTSocket.close();
                BTSocket = null;
            }
            catch (IOException NoStream)
            {}
        }
        if (BTOutStream != null)
        {
            try
            {
                BTOutStream.close();
                BTOutStream = null;
            }
            catch (IOException NoStream)
            {}
        }
        if (BTInStream != null)
        {
            try
            {
                BTInStream.close();
                BTInStream = null;
            }
            catch (IOException NoStream)
            {}
        }

        // get Bluetooth Device
        BluetoothDevice myDevice = BTAdapter.getRemoteDevice(MACAddress);

        // Create Socket for communication
        try
        {
            BTSocket = myDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        }
        catch (IOException e)
        {
            // Socket create failed, no connection
            return false;
        }

        // Connect to the Module over socket
        BTAdapter.cancelDiscovery();
        try
        {
            // Connection to the device over socket
            BTSocket.connect();
        }
        catch (IOException e)
        {
            // Connection failed, close socket and quit
            try
            {
                if (BTSocket != null)
                {
                    BTSocket.close();
                    BTSocket = null;
                    // Final BT No Connection return
                    return false;
                }
            }
            catch (IOException NoStream)
            {}
        }

        // check if is connected
        if (!BTSocket.isConnected())
        {
            // No device connected
            if (BTSocket != null)
            {
                try
                {
                    BTSocket.close();
                    BTSocket = null;
                }
                catch (IOException NoStream)
                {}
            }
            if (BTOutStream != null)
            {
                try
                {
                    BTOutStream.close();
                    BTOutStream = null;
                }
                catch (IOException NoStream)
                {}
            }
            if (BTInStream != null)
            {
                try
                {
                    BTInStream.close();
                    BTInStream = null;
                }
                catch (IOException NoStream)
                {}
            }
            // Final BT No Connection return
            return false;
        }

        // Device is connected, create Streams
        try
        {
            BTOutStream = BTSocket.getOutputStream();
        }
        catch (IOException NoStream)
        {}
        try
        {
            BTInStream = BTSocket.getInputStream();
        }
        catch (IOException NoStream)
        {}

        // Everything is OK
        BTMACAddress = MACAddress;
        return true;
    }

    public void BTDisConnect()
    {
        // Disconnect and close from the Bluetooth
        if (BTSocket != null)
        {
            try
            {
                BTSocket.close();
                BTSocket = null;
            }
            catch (IOException NoStream)
            {}
        }
        if (BTOutStream != null)
        {
            try
            {
                BTOutStream.close();
                BTOutStream = null;
            }
            catch (IOException NoStream)
            {}
        }
        if (BTInStream != null)
        {
            try
            {
                BTInStream.close();
                BTInStream = null;
            }
            catch (IOException NoStream)
            {}
        }
    }

    public boolean BTIsConnected()
    {
        if (BTSocket == null)
        {
            return false;
        }
        // isConnected reflects the socket's own state only. A peer that drops may not show here
        // until I/O fails.
        if (!BTSocket.isConnected())
        {
            return false;
        }
        return true;
    }

    private void BTCalcOutCRC()
    {
        int i;
        int myByte;

        CRCValue = 0;
        for (i = 0; i < BTOutBufferLen; i++)
        {
            myByte = BTOutBuffer[i];
            if (myByte < 0)
            {
                myByte += 256;
            }

            // Each byte is folded in through the table: the index is the high byte of the running
            // CRC XORed with the unsigned data byte, and the low byte moves up into the high byte.
            // Because of the mask with 0xFF00 and the table values, the result always stays within
            // 16 bits.
            CRCValue = (CRCTable[((CRCValue >> 8) & 0x00FF) ^ myByte] ^ ((CRCValue << 8) & 0xFF00));
        }
        // Add CRC to Out Buffer
        BTOutBuffer[BTOutBufferLen++] = (byte)((CRCValue >> 8) & 0xFF);
        BTOutBuffer[BTOutBufferLen++] = (byte)(CRCValue & 0xFF);
    }

    private boolean BTCalcInCRC()
    {
        int i;
        int myByte;

        // A frame needs at least one data byte plus the two CRC bytes, so anything shorter than 3
        // bytes fails.
        if (BTInBufferLen < 3)
        {
            return false;
        }

        CRCValue = 0;
        // The last two bytes hold the received CRC, high byte then low byte, so they are left out
        // of the sum.
        for (i = 0; i < BTInBufferLen - 2; i++)
        {
            myByte = BTInBuffer[i];
            if (myByte < 0)
            {
                myByte += 256;
            }

            CRCValue = (CRCTable[((CRCValue >> 8) & 0x00FF) ^ myByte] ^ ((CRCValue << 8) & 0xFF00));
        }
        // Compare CRC
        if (BTInBuffer[BTInBufferLen - 2] != ((byte)((CRCValue >> 8) & 0xFF)))
        {
            return false;
        }
        if (BTInBuffer[BTInBufferLen - 1] != ((byte)(CRCValue & 0xFF)))
        {
            return false;
        }

        return true;
    }

    public boolean BTSend()
    {
        // Send Out buffer (BTOutBuffer with length BTOutBufferLen) if Bluetooth is connected and read InBuffer (BTInBuffer) with BTInBufferLen length a
        // All transmitted data has a CRC
        // Retrys x times

        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }

        boolean RetStat;
        int			CharCount = 0;
        int         TryCount = 3;
        int         WaitC = 0;

        // Add CRC to out buffer
        BTCalcOutCRC();

        // The CRC is added once, before the retry loop, so every try sends the same frame. Moving
        // BTCalcOutCRC into the loop would append two more bytes on each retry.
        RetStat = false;
        do
        {
            try
            {
                // Unread bytes are dropped before writing, so a late reply to an earlier try is
                // not taken as the reply to this one.
                CharCount = BTInStream.available();
                BTInStream.skip(CharCount);
            } catch (IOException NoStream)
            {}

            // write command
            try
            {
                // Write errors are ignored here. A failed write shows up only as a missing reply
                // and uses up one try.
                BTOutStream.write(BTOutBuffer, 0, BTOutBufferLen);
            } catch (IOException NoStream)
            {}

            // Wait for receive (up to 20 polls of 100 ms)
            WaitC = 20;
            CharCount = 0;
            do
            {
                try
                {
                    CharCount = BTInStream.available();
                } catch (IOException NoStream)
                {}
                if (CharCount != BTInBufferLen)
                {
                    SystemClock.sleep(100);
                }
            }
            while ((--WaitC > 0) && (CharCount != BTInBufferLen));

            RetStat = false;
            try
            {
                // The limit of 1023 keeps the read inside the 1024-byte BTInBuffer. The largest
                // reply used is 296 bytes.
                if ((CharCount == BTInBufferLen) && (CharCount < 1023))
                {
                    CharCount = BTInStream.read(BTInBuffer, 0, BTInBufferLen);
                    // CRC check and error response
                    if (BTCalcInCRC())
                    {
                        RetStat = true;
                    }
                }
                else
                {
                    // Read remaining characters in buffer and skip
                    if (CharCount > 0)
                    {
                        BTInStream.skip(CharCount);
                    }
                }
            } catch (IOException NoStream)
            {}
        }
        while ((--TryCount > 0) && (!RetStat));

        return RetStat;
    }

    private int BTConvertByteToInt(byte[] inBuf, int StartPos)
    {
        // Convert 1 Byte to int
        int	myByte;

        // get byte and check for char
        myByte = inBuf[StartPos];
        if (myByte < 0)
        {
            myByte += 256;
        }

        // return int
        return myByte;
    }

    /**
     * Bytes are read little-endian and unsigned. For example, 0x34 0x12 gives 0x1234 = 4660.
     */
    private int BTConvertByte2ToInt(byte[] inBuf, int StartPos)
    {
        // Converts 2 Bytes to int
        int		i, ChVal;

        // get first byte and check for char
        ChVal = inBuf[StartPos];
        if (ChVal < 0)
        {
            ChVal += 256;
        }
        // Get second byte and check for char
        i = inBuf[StartPos + 1];
        if (i < 0)
        {
            i += 256;
        }
        ChVal += (i * 256);

        // return int
        return ChVal;
    }

    private int BTConvertByte3ToInt(byte[] inBuf, int StartPos)
    {
        // converts 3 Bytes to int
        int		i, ChVal;

        // get first byte and check for char
        ChVal = inBuf[StartPos];
        if (ChVal < 0)
        {
            ChVal += 256;
        }
        // Get second byte and check for char
        i = inBuf[StartPos + 1];
        if (i < 0)
        {
            i += 256;
        }
        ChVal += (i * 256);
        // get third byte and check for char
        i = inBuf[StartPos + 2];
        if (i < 0)
        {
            i += 256;
        }
        ChVal += (i * 65536);
        // return int
        return ChVal;
    }

    /**
     * With a fourth byte of 0x80 or more, the sum wraps to a negative int by Java arithmetic. For
     * example, FF FF FF FF gives -1.
     */
    private int BTConvertByte4ToInt(byte[] inBuf, int StartPos)
    {
        // Converts 4 Bytes to int
        int		i, ChVal;

        // get first byte and check for char
        ChVal = inBuf[StartPos];
        if (ChVal < 0)
        {
            ChVal += 256;
        }
        // Get second byte and check for char
        i = inBuf[StartPos + 1];
        if (i < 0)
        {
            i += 256;
        }
        ChVal += (i * 256);
        // get third byte and check for char
        i = inBuf[StartPos + 2];
        if (i < 0)
        {
            i += 256;
        }
        ChVal += (i * 65536);
        // get fourth byte and check for char
        i = inBuf[StartPos + 3];
        if (i < 0)
        {
            i += 256;
        }
        ChVal += (i * 16777216);
        // return int
        return ChVal;
    }

    // BT Commands
    public boolean BTCMDRequestFirmwareVersionLeg()
    {
        // Get Device Info with the ExMessageLeg commands
        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return false;
        }

        char[]		FirmwareVersionStr = new char[5];

        // Results are reset first, so a failed request leaves frequency 0 and an empty version.
        BTFreq = 0; // no device info
        BTGen3 = 0; // no device info
        BTFWVersion = "";
        BTDevType = "";

        // Send command and check response
        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x06; // length
        BTOutBuffer[3] = (byte)0x09; // command
        BTOutBufferLen = 4;
        BTInBufferLen = 11;

        if (!BTSend())
        {
            // no data
            return false;
        }

        if (BTInBufferLen != 11)
        {
            return false;
        }

        // Bytes 4..7 become a version string with a dot after the first digit. For example,
        // '1','2','3','4' becomes "1.234", which is parsed as a double for the update check.
        FirmwareVersionStr[0] = (char)BTInBuffer[4];
        FirmwareVersionStr[1] = '.';
        FirmwareVersionStr[2] = (char)BTInBuffer[5];
        FirmwareVersionStr[3] = (char)BTInBuffer[6];
        FirmwareVersionStr[4] = (char)BTInBuffer[7];
        BTFWVersion = String.valueOf(FirmwareVersionStr);
        // Byte 8 is a device letter. An unknown letter leaves BTDevType empty and BTFreq and
        // BTGen3 at 0, as reset above, while the method still returns true.
        switch (BTInBuffer[8])
        {
            case (byte)'P':
                BTDevType = "MBT1BLUE 868";
                BTFreq = 868;
                BTGen3 = 0;
                break;
            case (byte)'Q':
                BTDevType = "MBT1BLUE 434";
                BTFreq = 434;
                BTGen3 = 0;
                break;
            case (byte)'T':
                BTDevType = "MBWBLUE 868 V2";
                BTFreq = 868;
                BTGen3 = 0;
                break;
            case (byte)'U':
                BTDevType = "MBWBLUE 434 V2";
                BTFreq = 434;
                BTGen3 = 0;
                break;
            case (byte)'X':
                BTDevType = "MBWBLUE 868 V3";
                BTFreq = 868;
                BTGen3 = 1;
                break;
            case (byte)'Y':
                BTDevType = "MBWBLUE 434 V3";
                BTFreq = 434;
                BTGen3 = 1;
                break;
            default:
                break;
        }

        return true;
    }

    public boolean BTCMDReadROMLeg()
    {
        // Get Device Serial Number with the ExMessageLeg commands
        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return false;
        }

        // Bytes 4..11 are turned into eight chars, one per byte, with no decoding.
        char[]		SerialNumberStr = new char[8];

        BTSerialNumber = "";

        // Send command and check response
        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x07; // length
        BTOutBuffer[3] = 0x00; // command
        BTOutBuffer[4] = 0x20; // address 0x20 Serial Number
        BTOutBufferLen = 5;
        BTInBufferLen = 70;

        if (!BTSend())
        {
            // no data
            return false;
        }

        if (BTInBufferLen != 70)
        {
            return false;
        }

        SerialNumberStr[0] = (char)BTInBuffer[4];
        SerialNumberStr[1] = (char)BTInBuffer[5];
        SerialNumberStr[2] = (char)BTInBuffer[6];
        SerialNumberStr[3] = (char)BTInBuffer[7];
        SerialNumberStr[4] = (char)BTInBuffer[8];
        SerialNumberStr[5] = (char)BTInBuffer[9];
        SerialNumberStr[6] = (char)BTInBuffer[10];
        SerialNumberStr[7] = (char)BTInBuffer[11];

        // Set Serial Number
        BTSerialNumber = String.valueOf(SerialNumberStr);

        return true;
    }

    public boolean BTCMDReceiverModeLeg()
    {
        // Set the receiver mode and switch to the receiver
        // Reset the statistics
        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return false;
        }

        // Clear statistics
        BTStatisticsGoodFrameTS = 0;
        BTStatisticsGoodFrameCA = 0;
        BTStatisticsGoodFrameCB = 0;
        BTStatisticsError36 = 0;
        BTStatisticsErrorCRC = 0;

        // Send command and check response
        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x07; // length
        BTOutBuffer[3] = (byte)0x15; // command
        // Byte 4 puts the frequency in the high nibble (0x10 for 434) and the mode in bit 0 (1 for
        // RAC).
        if ((BTCurReceiverFreq == 868) && (BTCurReceiveMode == 0))
        {
            BTOutBuffer[4] = (byte)0; // Rec Mode 868 MBT
        } else if ((BTCurReceiverFreq == 868) && (BTCurReceiveMode == 1))
        {
            BTOutBuffer[4] = (byte)1; // Rec Mode 868 RAC
        } else if ((BTCurReceiverFreq == 434) && (BTCurReceiveMode == 0))
        {
            BTOutBuffer[4] = (byte)0x10; // Rec Mode 434 MBT
        } else if ((BTCurReceiverFreq == 434) && (BTCurReceiveMode == 1))
        {
            BTOutBuffer[4] = (byte)0x11; // Rec Mode 434 RAC
        }

        BTOutBufferLen = 5;
        BTInBufferLen = 7;

        if (!BTSend())
        {
            // no data
            return false;
        }

        if (BTInBufferLen != 7)
        {
            return false;
        }

        return true;
    }

    public boolean BTCMDClearRadioFrameBuffer()
    {
        // Clean the receive buffer
        // Reset the statistics
        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return false;
        }

        // Clear statistics
        BTStatisticsGoodFrameTS = 0;
        BTStatisticsGoodFrameCA = 0;
        BTStatisticsGoodFrameCB = 0;
        BTStatisticsError36 = 0;
        BTStatisticsErrorCRC = 0;

        // Send command and check response
        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x06; // length
        BTOutBuffer[3] = (byte)0x45; // command

        BTOutBufferLen = 4;
        BTInBufferLen = 7;

        if (!BTSend())
        {
            // no data
            return false;
        }

        if (BTInBufferLen != 7)
        {
            return false;
        }

        return true;
    }

    public boolean BTCMDReadRadioLeg()
    {
        // Read if a telegram is available and receive it over ExMessageLeg
        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return false;
        }

        // Send command and check response
        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x06; // length
        BTOutBuffer[3] = 0x10; // command

        BTOutBufferLen = 4;
        BTInBufferLen = 255;

        if (!BTSend())
        {
            // no data
            return false;
        }

        if (BTInBufferLen != 255)
        {
            return false;
        }

        // Check for telegram
        if ((BTInBuffer[0] != (byte)0x01)
        || ((BTInBuffer[1] != (byte)0xFE)
        || ((BTInBuffer[3] != (byte)0x10)
        || (BTInBuffer[4] == (byte)0xFF))))
        {
            return false;
        }

        // Read telegram values
        BTTelgRSSI = BTConvertByteToInt(BTInBuffer, 11);
        // 0x10 sets only bit 4, so only the microseconds field below is meaningful in this mode.
        BTTelgTimeType = 0x10; // 0 no absollut timestamp; bit0 year; bit1 month over year; bit2 day over month; bit3 seconds over day; bit4 microseconds over day (from BCD BM Radio)
        BTTelgYear = -1; // If available the year from BCD BM
        BTTelgMonth = -1; // If available the month from BCD BM (1..12)
        BTTelgDay = -1; // If available the day from BCD BM (1..31)
        BTTelgSeconds = 0x00; // If available the seconds over day from BCD BM
        BTTelgMicrosec = -1; // If available the microseconds over day from BCD BM
        // Bytes 6..9 overwrite the -1 set just above.
        BTTelgMicrosec = BTConvertByte4ToInt(BTInBuffer, 6);

        // Statistics not available in the Leg command mode
        BTStatisticsGoodFrameTS = 0;
        BTStatisticsGoodFrameCA = 0;
        BTStatisticsGoodFrameCB = 0;
        BTStatisticsError36 = 0;
        BTStatisticsErrorCRC = 0;

        return true;
    }

    public boolean BTCMDReadRadio()
    {
        // Read if a telegram is available and receive it
        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return false;
        }

        // Send command and check response
        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x06; // length
        BTOutBuffer[3] = 0x40; // command

        BTOutBufferLen = 4;
        BTInBufferLen = 296;

        if (!BTSend())
        {
            // no data
            return false;
        }

        if (BTInBufferLen != 296)
        {
            return false;
        }

        // Check for telegram
        if ((BTInBuffer[0] != (byte)0x01)
        || ((BTInBuffer[1] != (byte)0xFE)
        || ((BTInBuffer[3] != (byte)0x40)
        || (BTInBuffer[4] != 0)
        || (BTInBuffer[5] == 0))))
        {
            return false;
        }

        // Read telegram values
        BTTelgRSSI = BTConvertByteToInt(BTInBuffer, 261);
        // These offsets sit after the telegram area of the reply: RSSI at 261, the time type at
        // 262, the single bytes at 263..265, and two 4-byte values at 266 and 270.
        BTTelgTimeType = BTConvertByteToInt(BTInBuffer, 262); // 0 no absollut timestamp; bit0 year; bit1 month over year; bit2 day over month; bit3 seconds over day; bit4 microseconds over day (from BCD BM Radio)
        BTTelgYear = BTConvertByteToInt(BTInBuffer, 263); // If available the year from BCD BM
        BTTelgMonth = BTConvertByteToInt(BTInBuffer, 264); // If available the month from BCD BM (1..12)
        BTTelgDay = BTConvertByteToInt(BTInBuffer, 265); // If available the day from BCD BM (1..31)
        BTTelgSeconds = BTConvertByte4ToInt(BTInBuffer, 266); // If available the seconds over day from BCD BM
        BTTelgMicrosec = BTConvertByte4ToInt(BTInBuffer, 270); // If available the microseconds over day from BCD BM

        // The counters follow the time fields: five 4-byte values from 274 to 293. 294 data bytes
        // plus 2 CRC bytes make the 296 that were asked for.
        BTStatisticsGoodFrameTS = BTConvertByte4ToInt(BTInBuffer, 274);
        BTStatisticsGoodFrameCA = BTConvertByte4ToInt(BTInBuffer, 278);
        BTStatisticsGoodFrameCB = BTConvertByte4ToInt(BTInBuffer, 282);
        BTStatisticsError36 = BTConvertByte4ToInt(BTInBuffer, 286);
        BTStatisticsErrorCRC = BTConvertByte4ToInt(BTInBuffer, 290);

        return true;
    }

    public boolean BTCMDSwitchOff()
    {
        // Switch MBWBLUE off
        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return false;
        }

        // Send command and check response
        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x06; // length
        BTOutBuffer[3] = 0x7F; // command

        BTOutBufferLen = 4;
        BTInBufferLen = 7;

        if (!BTSend())
        {
            // no data
            return false;
        }

        if (BTInBufferLen != 7)
        {
            return false;
        }

        return true;
    }

    public boolean BTCMDBidiSendRadioFrame2(byte HeaderControl, byte HeaderTAF, byte HeaderType, byte Port, byte ProgMode, byte PollCycle)
    {
        // Save the message with the address from BTBidiAddress and with the content from BTBidiBuffer
        // Only mode2 is supported, the message is set in buffer until poll
        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return false;
        }

        // Send command and check response
        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x16; // length
        BTOutBuffer[3] = 0x4B; // command

        // Set Mode and softtime
        BTOutBuffer[4] = HeaderControl; // Header control code
        BTOutBuffer[5] = HeaderTAF; // Header TAF
        BTOutBuffer[6] = HeaderType; // Header type
        BTOutBuffer[7] = Port; // Port (FF broadcast)
        BTOutBuffer[8] = ProgMode; // Programming values
        BTOutBuffer[9] = (byte)0xA0; // Pollmode bit7, Pollraw bit3, Poll bit2; RawPort bit1-0
        BTOutBuffer[10] = (byte)0x86; // Receive mode bit7, wtmbus N bit6, Varback bit5, TAF7 bit3, TAF9 bit2
        BTOutBuffer[11] = (byte)0x01; // CI-Feld x01MBUS, x03Kamstrup, x04Sensostar, x05QotomKNX, x06NTLBridge, x07IUW-Meterbus, x1BTPL SK
        // Add address to out buffer
        BTOutBuffer[12] = BTBidiAddress[0];
        BTOutBuffer[13] = BTBidiAddress[1];
        BTOutBuffer[14] = BTBidiAddress[2];
        BTOutBuffer[15] = BTBidiAddress[3];
        BTOutBuffer[16] = BTBidiAddress[4];
        BTOutBuffer[17] = BTBidiAddress[5];
        BTOutBuffer[18] = BTBidiAddress[6];
        BTOutBuffer[19] = BTBidiAddress[7];
        BTOutBuffer[20] = PollCycle;
        // Add buffer
        for (int i = 0; i < 255; i++)
        {
            BTOutBuffer[21 + i] = BTBidiBuffer[i];
        }

        BTOutBufferLen = 276;
        BTInBufferLen = 7;

        if (!BTSend())
        {
            // no data
            return false;
        }

        if (BTInBufferLen != 7)
        {
            return false;
        }

        // Check telegram
        if ((BTInBuffer[0] != (byte)0x01)
        || ((BTInBuffer[1] != (byte)0xFE)
        || ((BTInBuffer[3] != (byte)0x4B)
        || (BTInBuffer[4] != (byte)0))))
        {
            return false;
        }

        return true;
    }

    public int BTCMDBidiReadSendRadioFrameBuffer(byte Port)
    {
        // Read the last Bidirectional telegram buffer
        // Return the telegram length, if -1 not available
        if (BTSocket == null)
        {
            // No device available
            return -1;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return -1;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return -1;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return -1;
        }

        // Send command and check response
        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x07; // length
        BTOutBuffer[3] = 0x4C; // command
        BTOutBuffer[4] = Port;

        BTOutBufferLen = 5;
        // Max size
        BTInBufferLen = 278;

        if (!BTSend())
        {
            // no data
            return -1;
        }

        if (BTInBufferLen != 278)
        {
            return -1;
        }

        // Check telegram
        if ((BTInBuffer[0] != (byte)0x01)
                || ((BTInBuffer[1] != (byte)0xFE)
                || ((BTInBuffer[3] != (byte)0x4C)
                || ((BTInBuffer[4] != Port)))))
        {
            return -1;
        }

        // Return Address from telegram
        BTBidiAddress[0] = BTInBuffer[12];
        BTBidiAddress[1] = BTInBuffer[13];
        BTBidiAddress[2] = BTInBuffer[14];
        BTBidiAddress[3] = BTInBuffer[15];
        BTBidiAddress[4] = BTInBuffer[16];
        BTBidiAddress[5] = BTInBuffer[17];
        BTBidiAddress[6] = BTInBuffer[18];
        BTBidiAddress[7] = BTInBuffer[19];
        // Add buffer
        for (int i = 0; i < 255; i++)
        {
            BTBidiBuffer[i] = BTInBuffer[21 + i];
        }

        // Byte 6 holds the telegram length, in the range 0..255.
        return BTConvertByteToInt(BTInBuffer, 6);
    }

    public boolean BTCMDMBWBLUEFirmwareUpdate()
    {
        // Try to update firmware
        double DAmVersion;
        double DNeuVersion;
        int	i, i1, i2;
        int FWWord;
        long LuqAklFWBlock = 0;
        long LuqNeuFWBlock = 0;

        // Progress starts at 0 and gets single steps during the version checks. It is only forced
        // to 100 on success, so on failure it stays at the value where the update stopped.
        BTProgress = 0;

        if (BTSocket == null)
        {
            // No device available
            return false;
        }
        if (BTOutStream == null)
        {
            // No device available for send
            return false;
        }
        if (BTInStream == null)
        {
            // No device available for receive
            return false;
        }
        if (!BTIsConnected())
        {
            // No device connected
            return false;
        }

        // Get info
        BTProgress++;
        if (!BTCMDRequestFirmwareVersionLeg())
        {
            // Could not get info
            return false;
        }
        BTProgress++;
        if (BTFWVersion.isEmpty())
        {
            // Version is empty, no update possible
            return false;
        }
        BTProgress++;

        // Now check version, if file is newer continue
        DAmVersion = Double.parseDouble(BTFWVersion) + 0.0000001;
        DNeuVersion = Double.parseDouble(BTUpdateP0.FWVersion);
        if (DNeuVersion < DAmVersion)
        {
            // New Version is not newer, no update
            return false;
        }

        // Reset firmware page
        LuqAklFWBlock = ((BTUpdateP0.FWUprAddr + 1) & 0x00FFFFFFL) + BTUpdateP0.FWBufferlen - 2048;

        BTOutBuffer[0] = (byte)0x01; // begin char
        BTOutBuffer[1] = (byte)0xFE; // netcode
        BTOutBuffer[2] = (byte)0x8A; // length
        BTOutBuffer[3] = (byte)0x7E; // command
        // Address bytes go low byte first. For example, 0x012345 is sent as 45 23 01 00.
        BTOutBuffer[4] = (byte)(LuqAklFWBlock & 0x00FFL);
        BTOutBuffer[5] = (byte)((LuqAklFWBlock >> 8) & 0x00FFL);
        BTOutBuffer[6] = (byte)((LuqAklFWBlock >> 16) & 0x00FFL);
        BTOutBuffer[7] = (byte)((LuqAklFWBlock >> 24) & 0x00FFL);
        // Fill 128 bytes
        for (i = 0; i < 128; i++)
        {
            // Fill the buffer
            BTOutBuffer[8 + i] = (byte)0xFF;
        }
        // 4 header bytes, 4 address bytes and 128 data bytes make 136 bytes before the CRC. The
        // data here are all 0xFF.
        BTOutBufferLen = 8 + 128;
        BTInBufferLen = 7;

        if (!BTSend())
        {
            // no data
            return false;
        }

        if (BTInBufferLen != 7)
        {
            return false;
        }

        if (BTInBuffer[4] == (byte)0xFF)
        {
            return false;
        }

        // Write firmware page 1
        BTProgress++;

        LuqNeuFWBlock = (BTUpdateP0.FWLowAddr & 0x00FFFFFFL) + BTUpdateP0.FWBufferlen;

        // i1 is a quarter of FWBufferlen. Each of the four page loops covers i1 addresses in steps
        // of 128 bytes, so the four pages together span FWBufferlen.
        i1 = (int)(BTUpdateP0.FWBufferlen >> 2);
        // Progress call counter, shared by all pages
        i2 = 0;

        // The loop variable LuqAklFWBlock is reused after the loop: the next page starts at the
        // address where this loop stopped.
        for (LuqAklFWBlock = LuqNeuFWBlock; LuqAklFWBlock < LuqNeuFWBlock + i1; LuqAklFWBlock = LuqAklFWBlock + 32 * 4)
        {
            // Send block 128 bytes
            BTOutBuffer[0] = (byte)0x01; // begin char
            BTOutBuffer[1] = (byte)0xFE; // netcode
            BTOutBuffer[2] = (byte)0x8A; // length
            BTOutBuffer[3] = (byte)0x7E; // command
            BTOutBuffer[4] = (byte)(LuqAklFWBlock & 0x00FFL);
            BTOutBuffer[5] = (byte)((LuqAklFWBlock >> 8) & 0x00FFL);
            BTOutBuffer[6] = (byte)((LuqAklFWBlock >> 16) & 0x00FFL);
            BTOutBuffer[7] = (byte)((LuqAklFWBlock >> 24) & 0x00FFL);
            // Fill 128 bytes
            for (i = 0; i < 32; i++)
            {
                // Fill the buffer
                // the max Address is 128KB
                int XFICR = (int)((LuqAklFWBlock) & 0x0001FFFFL);

                FWWord = BTUpdateP1.FWCode[(XFICR >> 2) + i];

                // Each firmware word is sent low byte first, filling 4 of the 128 data bytes.
                BTOutBuffer[8 + (i * 4)] = (byte)(FWWord & 0xFF);
                BTOutBuffer[9 + (i * 4)] = (byte)((FWWord >> 8) & 0xFF);
                BTOutBuffer[10 + (i * 4)] = (byte)((FWWord >> 16) & 0xFF);
                BTOutBuffer[11 + (i * 4)] = (byte)((FWWord >> 24) & 0xFF);
            }

            BTOutBufferLen = 8 + 128;
            BTInBufferLen = 7;

            if (!BTSend())
            {
                // no data
                return false;
            }

            if (BTInBufferLen != 7)
            {
                return false;
            }

            if (BTInBuffer[4] == (byte)0xFF)
            {
                return false;
            }

            // BTProgress rises by one every 11 blocks, since i2 counts from 1 to 11 before it is
            // reset. For example, 440 blocks add 40.
            i2++;
            if (i2 > 10)
            {
                // move progressbar
                BTProgress++;
                // reset Progress Call counter
                i2 = 0;
            }
        }

        // Write firmware page 2
        LuqNeuFWBlock = LuqAklFWBlock;

        for (LuqAklFWBlock = LuqNeuFWBlock; LuqAklFWBlock < LuqNeuFWBlock + i1; LuqAklFWBlock = LuqAklFWBlock + 32 * 4)
        {
            // Send block 128 bytes
            BTOutBuffer[0] = (byte)0x01; // begin char
            BTOutBuffer[1] = (byte)0xFE; // netcode
            BTOutBuffer[2] = (byte)0x8A; // length
            BTOutBuffer[3] = (byte)0x7E; // command
            BTOutBuffer[4] = (byte)(LuqAklFWBlock & 0x00FFL);
            BTOutBuffer[5] = (byte)((LuqAklFWBlock >> 8) & 0x00FFL);
            BTOutBuffer[6] = (byte)((LuqAklFWBlock >> 16) & 0x00FFL);
            BTOutBuffer[7] = (byte)((LuqAklFWBlock >> 24) & 0x00FFL);
            // Fill 128 bytes
            for (i = 0; i < 32; i++)
            {
                // Fill the buffer
                // the max Address is 128KB
                int XFICR = (int)((LuqAklFWBlock - i1) & 0x0001FFFFL);

                FWWord = BTUpdateP2.FWCode[(XFICR >> 2) + i];

                BTOutBuffer[8 + (i * 4)] = (byte)(FWWord & 0xFF);
                BTOutBuffer[9 + (i * 4)] = (byte)((FWWord >> 8) & 0xFF);
                BTOutBuffer[10 + (i * 4)] = (byte)((FWWord >> 16) & 0xFF);
                BTOutBuffer[11 + (i * 4)] = (byte)((FWWord >> 24) & 0xFF);
            }

            BTOutBufferLen = 8 + 128;
            BTInBufferLen = 7;

            if (!BTSend())
            {
                // no data
                return false;
            }

            if (BTInBufferLen != 7)
            {
                return false;
            }

            if (BTInBuffer[4] == (byte)0xFF)
            {
                return false;
            }

            i2++;
            if (i2 > 10)
            {
                // move progressbar
                BTProgress++;
                // reset Progress Call counter
                i2 = 0;
            }
        }

        // Write firmware page 3
        LuqNeuFWBlock = LuqAklFWBlock;

        for (LuqAklFWBlock = LuqNeuFWBlock; LuqAklFWBlock < LuqNeuFWBlock + i1; LuqAklFWBlock = LuqAklFWBlock + 32 * 4)
        {
            // Send block 128 bytes
            BTOutBuffer[0] = (byte)0x01; // begin char
            BTOutBuffer[1] = (byte)0xFE; // netcode
            BTOutBuffer[2] = (byte)0x8A; // length
            BTOutBuffer[3] = (byte)0x7E; // command
            BTOutBuffer[4] = (byte)(LuqAklFWBlock & 0x00FFL);
            BTOutBuffer[5] = (byte)((LuqAklFWBlock >> 8) & 0x00FFL);
            BTOutBuffer[6] = (byte)((LuqAklFWBlock >> 16) & 0x00FFL);
            BTOutBuffer[7] = (byte)((LuqAklFWBlock >> 24) & 0x00FFL);
            // Fill 128 bytes
            for (i = 0; i < 32; i++)
            {
                // Fill the buffer
                // the max Address is 128KB
                int XFICR = (int)((LuqAklFWBlock - (2 * i1)) & 0x0001FFFFL);

                FWWord = BTUpdateP3.FWCode[(XFICR >> 2) + i];

                BTOutBuffer[8 + (i * 4)] = (byte)(FWWord & 0xFF);
                BTOutBuffer[9 + (i * 4)] = (byte)((FWWord >> 8) & 0xFF);
                BTOutBuffer[10 + (i * 4)] = (byte)((FWWord >> 16) & 0xFF);
                BTOutBuffer[11 + (i * 4)] = (byte)((FWWord >> 24) & 0xFF);
            }

            BTOutBufferLen = 8 + 128;
            BTInBufferLen = 7;

            if (!BTSend())
            {
                // no data
                return false;
            }

            if (BTInBufferLen != 7)
            {
                return false;
            }

            if (BTInBuffer[4] == (byte)0xFF)
            {
                return false;
            }

            i2++;
            if (i2 > 10)
            {
                // move progressbar
                BTProgress++;
                // reset Progress Call counter
                i2 = 0;
            }
        }

        // Write firmware page 4
        LuqNeuFWBlock = LuqAklFWBlock;

        for (LuqAklFWBlock = LuqNeuFWBlock; LuqAklFWBlock < LuqNeuFWBlock + i1; LuqAklFWBlock = LuqAklFWBlock + 32 * 4)
        {
            // Send block 128 bytes
            BTOutBuffer[0] = (byte)0x01; // begin char
            BTOutBuffer[1] = (byte)0xFE; // netcode
            BTOutBuffer[2] = (byte)0x8A; // length
            BTOutBuffer[3] = (byte)0x7E; // command
            BTOutBuffer[4] = (byte)(LuqAklFWBlock & 0x00FFL);
            BTOutBuffer[5] = (byte)((LuqAklFWBlock >> 8) & 0x00FFL);
            BTOutBuffer[6] = (byte)((LuqAklFWBlock >> 16) & 0x00FFL);
            BTOutBuffer[7] = (byte)((LuqAklFWBlock >> 24) & 0x00FFL);
            // Fill 128 bytes
            for (i = 0; i < 32; i++)
            {
                // Fill the buffer
                // the max Address is 128KB
                int XFICR = (int)((LuqAklFWBlock - (3 * i1)) & 0x0001FFFFL);

                FWWord = BTUpdateP4.FWCode[(XFICR >> 2) + i];

                BTOutBuffer[8 + (i * 4)] = (byte)(FWWord & 0xFF);
                BTOutBuffer[9 + (i * 4)] = (byte)((FWWord >> 8) & 0xFF);
                BTOutBuffer[10 + (i * 4)] = (byte)((FWWord >> 16) & 0xFF);
                BTOutBuffer[11 + (i * 4)] = (byte)((FWWord >> 24) & 0xFF);
            }

            BTOutBufferLen = 8 + 128;
            BTInBufferLen = 7;

            if (!BTSend())
            {
                // no data
                return false;
            }

            if (BTInBufferLen != 7)
            {
                return false;
            }

            if (BTInBuffer[4] == (byte)0xFF)
            {
                return false;
            }

            i2++;
            if (i2 > 10)
            {
                // move progressbar
                BTProgress++;
                // reset Progress Call counter
                i2 = 0;
            }
        }

        // The final value is set directly, whatever the block count added.
        BTProgress = 100;

        return true;
    }

    // Private type
    private class AvailDev
    {
        public int ADCount = 0;
        /**
         * There are fixed 100 slots. Clear fills them with "", so unused slots read as empty
         * strings.
         */
        public String[] Name = new String[100];
        public String[] Address = new String[100];

        public AvailDev()
        {
            Clear();
        }

        public void Clear()
        {
            int i;
            ADCount = 0;
            for (i = 0; i < 100; i++)
            {
                Name[i] = "";
                Address[i] = "";
            }
        }

        public void Add(String DevName, String DevMAC)
        {
            Name[ADCount] = DevName;
            Address[ADCount] = DevMAC;
            // ADCount stops at 99. Any later Add overwrites slot 99, which is not counted, so at
            // most 99 devices are listed.
            if (ADCount < 99)
            {
                ADCount++;
            }
        }
    }
}
