package com.velvemex.mbusracxv3;

import android.content.Context;

import org.openmuc.jmbus.Bcd;
import org.openmuc.jmbus.DataRecord;
import org.openmuc.jmbus.DecodingException;
import org.openmuc.jmbus.EncryptionMode;
import org.openmuc.jmbus.SecondaryAddress;
import org.openmuc.jmbus.VariableDataStructure;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wireless M-Bus telegram interpreter and crypto key store. jmbus decodes the telegram and
 * decrypts AES (security mode 5); this class picks the key and fills the public result fields,
 * which stay valid until the next Interpret call.
 */
public final class MBus
{
    // Key types: 0 a 128 bit key for any meter, 1 a 64 bit key, 2 a 128 bit key for one
    // manufacturer code, 3 a 128 bit key for one 8 digit address
    private static final int[] KeyHexLength = {32, 16, 32, 32};

    private final List<List<CryptoKey>> CryptoKeys = new ArrayList<>();

    // Results of the last successful Interpret
    public boolean IsValid = false;
    public int RecYear, RecMonth, RecDay, RecHour, RecMinute, RecSecond;
    public String ManFieldTPL = "";
    public String AdrFieldTPL = "";
    public int TPLStatus = 0;
    public int DRCount = 0;
    public int[] DRDIF_Storage = new int[0];
    public int[] DRVIF = new int[0];
    public String[] DRVIB = new String[0];
    public String[] DRValueStr = new String[0];

    /**
     * The second argument is not used; the only caller passes null.
     */
    public MBus(Context context, Object options)
    {
        for (int i = 0; i < KeyHexLength.length; i++)
        {
            CryptoKeys.add(new ArrayList<>());
        }
    }

    /**
     * Interprets the telegram at Offset (L-field first, no CRC bytes, at most MaxLength bytes).
     * False when there is no decodable telegram; true when there is, and IsValid tells whether its
     * data could be read (an encrypted telegram without a matching key cannot). Flag is not used.
     */
    public boolean Interpret(byte[] Buffer, int Offset, int MaxLength, boolean Flag)
    {
        if (Offset < 0 || Offset >= Buffer.length)
        {
            return false;
        }
        int length = (Buffer[Offset] & 0xFF) + 1;
        // L, C, manufacturer (2), address (6) and the CI field at least
        if (length < 11 || length > MaxLength || Offset + length > Buffer.length)
        {
            return false;
        }
        byte[] telegram = new byte[length];
        System.arraycopy(Buffer, Offset, telegram, 0, length);

        SecondaryAddress linkAddress = SecondaryAddress.newFromWMBusHeader(telegram, 2);
        SecondaryAddress tplAddress = linkAddress;
        int status = 0;
        int ciField = telegram[10] & 0xFF;
        if (ciField == 0x72 && length >= 23)
        {
            // Long header: address (8), access number, status, configuration (2)
            tplAddress = SecondaryAddress.newFromLongHeader(telegram, 11);
            status = telegram[20] & 0xFF;
        }
        else if (ciField == 0x7A && length >= 15)
        {
            // Short header: access number, status, configuration (2)
            status = telegram[12] & 0xFF;
        }
        String manufacturer = tplAddress.getManufacturerId();
        String address = tplAddress.getDeviceId().toString();

        VariableDataStructure decoded = null;
        boolean encrypted = false;
        for (byte[] key : KeysFor(manufacturer, address))
        {
            Map<SecondaryAddress, byte[]> keyMap = new HashMap<>();
            if (key != null)
            {
                keyMap.put(linkAddress, key);
                keyMap.put(tplAddress, key);
            }
            VariableDataStructure vds = new VariableDataStructure(telegram, 10, length - 10, linkAddress, keyMap);
            try
            {
                vds.decode();
                decoded = vds;
                break;
            }
            catch (DecodingException e)
            {
                encrypted |= vds.getEncryptionMode() != null && vds.getEncryptionMode() != EncryptionMode.NONE;
            }
        }
        if (decoded == null && !encrypted)
        {
            return false;
        }

        LocalDateTime now = LocalDateTime.now();
        RecYear = now.getYear();
        RecMonth = now.getMonthValue();
        RecDay = now.getDayOfMonth();
        RecHour = now.getHour();
        RecMinute = now.getMinute();
        RecSecond = now.getSecond();
        ManFieldTPL = manufacturer;
        AdrFieldTPL = address;
        TPLStatus = status;
        IsValid = decoded != null;

        List<DataRecord> records = IsValid ? decoded.getDataRecords() : new ArrayList<>();
        DRCount = records.size();
        DRDIF_Storage = new int[DRCount];
        DRVIF = new int[DRCount];
        DRVIB = new String[DRCount];
        DRValueStr = new String[DRCount];
        for (int i = 0; i < DRCount; i++)
        {
            DataRecord record = records.get(i);
            byte[] vib = record.getVib();
            DRDIF_Storage[i] = (int) record.getStorageNumber();
            DRVIF[i] = vib.length > 0 ? vib[0] & 0xFF : 0;
            DRVIB[i] = ToHex(vib);
            DRValueStr[i] = ValueString(record, DRVIF[i]);
        }
        return true;
    }

    /**
     * Index -1 adds a key, another index replaces that slot. False for an unknown key type, a key
     * that is not hex of its type's size, or a slot that does not exist.
     */
    public boolean CryptoKeysAddOrModify(int KeyType, int Index, String KeyHex, String Match)
    {
        if (KeyType < 0 || KeyType >= KeyHexLength.length || KeyHex == null
                || !KeyHex.matches("[0-9a-fA-F]{" + KeyHexLength[KeyType] + "}"))
        {
            return false;
        }
        List<CryptoKey> keys = CryptoKeys.get(KeyType);
        CryptoKey key = new CryptoKey(FromHex(KeyHex), Match == null ? "" : Match);
        if (Index == -1)
        {
            keys.add(key);
            return true;
        }
        if (Index < 0 || Index >= keys.size())
        {
            return false;
        }
        keys.set(Index, key);
        return true;
    }

    /**
     * The number of slots of a key type, deleted ones below the last kept key included.
     */
    public int CryptoKeysGetKeyCount(int KeyType)
    {
        if (KeyType < 0 || KeyType >= KeyHexLength.length)
        {
            return 0;
        }
        return CryptoKeys.get(KeyType).size();
    }

    /**
     * Empties a slot; the other keys keep their indices.
     */
    public boolean CryptoKeysDelete(int KeyType, int Index)
    {
        if (KeyType < 0 || KeyType >= KeyHexLength.length)
        {
            return false;
        }
        List<CryptoKey> keys = CryptoKeys.get(KeyType);
        if (Index < 0 || Index >= keys.size())
        {
            return false;
        }
        keys.set(Index, null);
        // Trailing empty slots are dropped
        while (!keys.isEmpty() && keys.get(keys.size() - 1) == null)
        {
            keys.remove(keys.size() - 1);
        }
        return true;
    }

    // Keys to try, in order: no key, the keys for the address, for the manufacturer, for any meter
    private List<byte[]> KeysFor(String Manufacturer, String Address)
    {
        List<byte[]> result = new ArrayList<>();
        result.add(null);
        for (int type : new int[] {3, 2, 0})
        {
            for (CryptoKey key : CryptoKeys.get(type))
            {
                if (key != null && (type == 0 || key.Match.equalsIgnoreCase(type == 3 ? Address : Manufacturer)))
                {
                    result.add(key.Key);
                }
            }
        }
        return result;
    }

    private static String ValueString(DataRecord Record, int Vif)
    {
        Object value = Record.getDataValue();
        if (value instanceof Date)
        {
            // VIF 0x6C is a date (type G), 0x6D a date and time (type F)
            String pattern = (Vif & 0x7F) == 0x6C ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm";
            return new SimpleDateFormat(pattern).format((Date) value);
        }
        if (value instanceof Number || value instanceof Bcd)
        {
            Double scaled = Record.getScaledDataValue();
            if (scaled != null)
            {
                return BigDecimal.valueOf(scaled).stripTrailingZeros().toPlainString();
            }
        }
        return value instanceof byte[] ? ToHex((byte[]) value) : String.valueOf(value);
    }

    private static String ToHex(byte[] Bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : Bytes)
        {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] FromHex(String Hex)
    {
        byte[] bytes = new byte[Hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(Hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static final class CryptoKey
    {
        final byte[] Key;
        final String Match;

        CryptoKey(byte[] Key, String Match)
        {
            this.Key = Key;
            this.Match = Match;
        }
    }
}
