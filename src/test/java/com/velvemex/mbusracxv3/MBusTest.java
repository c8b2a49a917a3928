/*
 * Unit tests for the MBus interpreter and key store, on telegrams built in the test from a fixed
 * link header, a short transport header and data records, plain or AES encrypted here with
 * javax.crypto. They check field extraction, value formatting, the length and CI guards, key
 * choice by address, manufacturer or any meter, and slots keeping their indices on delete.
 */
package com.velvemex.mbusracxv3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class MBusTest {
    static final String KEY = "000102030405060708090A0B0C0D0E0F";
    /**
     * Ten bytes after telegram prepends the L-field, so the CI field lands at index 10, where
     * Interpret reads it.
     */
    static final byte[] HEADER = hex("44" + "4304" + "78563412" + "01" + "07"); // C, "ABC", 12345678, version, water
    /**
     * In 4413D2040000 the 0x40 bit of DIF 0x44 gives storage number 1.
     */
    static final byte[] RECORDS = hex(
            "04133930000002" + "6C513C" + "046D1E08513C" // 12.345 m3, 2026-12-17, 2026-12-17 08:30
            + "4413D2040000" + "015B14");                // storage 1: 1.234 m3; flow temperature 20 C

    @Test
    public void plainTelegramIsDecodedIntoItsFieldsAndValues() {
        MBus mbus = new MBus(null, null);
        // Three leading bytes check that Interpret starts reading at Offset; the short header 7A
        // 2A 13 0000 puts status 0x13 at telegram byte 12.
        byte[] buffer = concat(hex("AABBCC"), telegram(hex("7A2A130000"), RECORDS));

        assertTrue(mbus.Interpret(buffer, 3, 256, false));

        assertTrue(mbus.IsValid);
        assertEquals("ABC", mbus.ManFieldTPL);
        assertEquals("12345678", mbus.AdrFieldTPL);
        assertEquals(0x13, mbus.TPLStatus);
        assertEquals(5, mbus.DRCount);
        assertArrayEquals(new int[] {0x13, 0x6C, 0x6D, 0x13, 0x5B}, mbus.DRVIF);
        assertArrayEquals(new int[] {0, 0, 0, 1, 0}, mbus.DRDIF_Storage);
        assertEquals("12.345", mbus.DRValueStr[0]);
        assertEquals("2026-12-17", mbus.DRValueStr[1]);
        assertEquals("2026-12-17 08:30", mbus.DRValueStr[2]);
        assertEquals("1.234", mbus.DRValueStr[3]);
        assertEquals("5B", mbus.DRVIB[4]);
        // The receive time comes from the clock, so only a lower bound can be checked.
        assertTrue(mbus.RecYear >= 2026);
    }

    @Test
    public void noTelegramWhereNoneCanBeDecoded() {
        MBus mbus = new MBus(null, null);
        byte[] plain = telegram(hex("7A2A130000"), RECORDS);

        // A MaxLength one below the telegram's length of L plus 1 bytes is rejected before any
        // decoding.
        assertFalse(mbus.Interpret(plain, 0, plain.length - 1, false));       // longer than allowed
        assertFalse(mbus.Interpret(hex("0544"), 0, 256, false));             // too short
        assertFalse(mbus.Interpret(telegram(hex("3F00"), RECORDS), 0, 256, false)); // unknown CI field
    }

    @Test
    public void aesTelegramIsReadOnlyWithAMatchingKey() throws Exception {
        byte[] telegram = encryptedTelegram();
        MBus mbus = new MBus(null, null);

        // Without a key the header still decodes, so the call returns true with IsValid false and
        // no records; the address comes from the unencrypted header.
        assertTrue(mbus.Interpret(telegram, 0, 256, false));
        assertFalse(mbus.IsValid);
        assertEquals("12345678", mbus.AdrFieldTPL);
        assertEquals(0, mbus.DRCount);

        // A wrong key that matches the address is tried and fails, so the data stays unreadable.
        assertTrue(mbus.CryptoKeysAddOrModify(3, -1, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", "12345678"));
        assertTrue(mbus.Interpret(telegram, 0, 256, false));
        assertFalse(mbus.IsValid);

        // Index 0 replaces the wrong key in its slot instead of adding a second key.
        assertTrue(mbus.CryptoKeysAddOrModify(3, 0, KEY, "12345678"));
        assertTrue(mbus.Interpret(telegram, 0, 256, false));
        assertTrue(mbus.IsValid);
        assertEquals("12.345", mbus.DRValueStr[0]);

        // A key for another address is not taken; the key for the manufacturer or any meter is
        assertTrue(mbus.CryptoKeysAddOrModify(3, 0, KEY, "87654321"));
        assertTrue(mbus.Interpret(telegram, 0, 256, false));
        assertFalse(mbus.IsValid);
        // The manufacturer match ignores case, so abc fits the ABC header.
        assertTrue(mbus.CryptoKeysAddOrModify(2, -1, KEY, "abc"));
        assertTrue(mbus.Interpret(telegram, 0, 256, false));
        assertTrue(mbus.IsValid);
        assertTrue(mbus.CryptoKeysDelete(2, 0));
        assertTrue(mbus.CryptoKeysAddOrModify(0, -1, KEY, ""));
        assertTrue(mbus.Interpret(telegram, 0, 256, false));
        assertTrue(mbus.IsValid);
    }

    @Test
    public void keySlotsAndTheirCounts() {
        MBus mbus = new MBus(null, null);

        assertFalse(mbus.CryptoKeysAddOrModify(0, -1, KEY.substring(2), ""));   // not 128 bit
        assertFalse(mbus.CryptoKeysAddOrModify(0, -1, "XY" + KEY.substring(2), ""));
        assertFalse(mbus.CryptoKeysAddOrModify(1, -1, KEY, ""));                // not 64 bit
        assertFalse(mbus.CryptoKeysAddOrModify(4, -1, KEY, ""));
        assertTrue(mbus.CryptoKeysAddOrModify(1, -1, "0011223344556677", ""));
        assertFalse(mbus.CryptoKeysAddOrModify(1, 1, "0011223344556677", ""));  // no slot 1
        assertTrue(mbus.CryptoKeysAddOrModify(1, -1, "0011223344556677", ""));
        assertTrue(mbus.CryptoKeysAddOrModify(1, 1, "8899AABBCCDDEEFF", ""));
        assertEquals(2, mbus.CryptoKeysGetKeyCount(1));
        assertEquals(0, mbus.CryptoKeysGetKeyCount(0));

        // Deleting slot 0 leaves slot 1 where it is; the count falls once the last slot is empty
        assertTrue(mbus.CryptoKeysDelete(1, 0));
        // Only trailing empty slots are dropped, so slot 1 keeps the count at 2; emptying it then
        // drops both.
        assertEquals(2, mbus.CryptoKeysGetKeyCount(1));
        assertTrue(mbus.CryptoKeysDelete(1, 1));
        assertEquals(0, mbus.CryptoKeysGetKeyCount(1));
        // The list is empty now, so slot 0 no longer exists.
        assertFalse(mbus.CryptoKeysDelete(1, 0));
    }

    /** A security mode 5 telegram: AES-128-CBC, IV = manufacturer, address, 8 x access number. */
    static byte[] encryptedTelegram() throws Exception {
        // Ten plaintext bytes (the 2F2F check bytes, then the 12.345 m3 record) are padded to one
        // 16 byte block with 2F filler, since NoPadding needs whole blocks.
        byte[] plain = Arrays.copyOf(concat(hex("2F2F"), hex("0413393000002F2F")), 16);
        Arrays.fill(plain, 10, 16, (byte) 0x2F);
        // Starting at HEADER byte 1 skips the C-field.
        byte[] iv = concat(Arrays.copyOfRange(HEADER, 1, 9), hex("2A2A2A2A2A2A2A2A"));
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(KEY), "AES"), new IvParameterSpec(iv));
        // Access number 0x2A matches the IV; the configuration bytes 10 05 carry the security
        // mode.
        return telegram(hex("7A2A001005"), aes.doFinal(plain));
    }

    static byte[] telegram(byte[] tpl, byte[] payload) {
        byte[] body = concat(HEADER, concat(tpl, payload));
        // The L-field counts every byte after itself, so the result is L plus 1 bytes long, as
        // Interpret expects.
        return concat(new byte[] {(byte) body.length}, body);
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
