/*
 * Plain JUnit tests of BleUtil's two advertisement parsers, parseParsedAd and parseAdertisedData,
 * fed hand-built scan records made of length, type and data structures. Each record goes to both
 * parsers, and both must find the same UUIDs and local name. They must read 16-, 32- and 128-bit
 * UUIDs, drop the zeros after the name, and stop at a zero length or at a length that runs past
 * the end. For the same record, the two parsers give opposite isTargetUUID answers.
 */
package com.calvibex.blelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleUtilTest {

    /**
     * Package visible, so BluetoothLeServiceTest can also build byte arrays from unsigned hex with
     * it.
     */
    static byte[] f(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    /**
     * Expands a 16- or 32-bit UUID, given as 8 hex digits, onto the Bluetooth base UUID.
     */
    private static UUID uuid(String head) {
        return UUID.fromString(head + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void readsTheAudioDeviceAdvertisement() {
        // The structures are: flags 0x06; a 16-bit UUID list holding 0x6688, low byte first; and
        // the complete local name "R1" in UTF-16LE, followed by zero padding.
        byte[] record = f(2, 0x01, 0x06, 3, 0x03, 0x88, 0x66, 5, 0x09, 'R', 0, '1', 0, 0, 0, 0);
        ParsedAd ad = BleUtil.parseParsedAd(record);
        assertEquals(6, ad.flags);
        assertEquals(Arrays.asList(uuid("00006688")), ad.uuids);
        assertEquals("R1", ad.localName);
        // For the same record ParsedAd accepts the target and BleAdvertisedData does not; the next
        // test has the reverse.
        assertTrue(ad.isTargetUUID());
        BleAdvertisedData data = BleUtil.parseAdertisedData(record);
        assertEquals(ad.uuids, data.getUuids());
        assertEquals("R1", data.getName());
        assertFalse(data.isTargetUUID());
    }

    @Test
    public void readsUuidsOfEverySizeAndANameEndedByZeros() {
        // The record holds two 16-bit UUIDs (type 0x03), one 32-bit UUID (0x05) and one 128-bit
        // UUID (0x07). Each is stored low byte first, so DD CC BB AA reads as aabbccdd. The name
        // A, B is followed by four zero bytes.
        byte[] record = f(5, 0x03, 0xAA, 0x55, 0xF0, 0xFF, 5, 0x05, 0xDD, 0xCC, 0xBB, 0xAA,
                17, 0x07, 0, 0, 0, 0, 0, 0, 0, 0xB0, 0, 0x40, 0x51, 0x04, 0xC0, 0xFF, 0, 0xF0,
                7, 0x09, 'A', 0, 'B', 0, 0, 0);
        List<UUID> expected = Arrays.asList(uuid("000055aa"), uuid("0000fff0"), uuid("aabbccdd"),
                UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
        ParsedAd ad = BleUtil.parseParsedAd(record);
        assertEquals(expected, ad.uuids);
        assertEquals("AB", ad.localName);
        assertFalse(ad.isTargetUUID());
        BleAdvertisedData data = BleUtil.parseAdertisedData(record);
        assertEquals(expected, data.getUuids());
        assertEquals("AB", data.getName());
        assertTrue(data.isTargetUUID());
    }

    @Test
    public void readsServiceDataAndManufacturerAndGoesOnAfterThem() {
        // The service data (type 0x16) starts with its 16-bit UUID 55AA, so only 1, 2, 3 remain as
        // data. The manufacturer structure (type 0xFF) holds the id 0x004C plus one more byte. The
        // name that comes after both must still be read.
        byte[] record = f(6, 0x16, 0xAA, 0x55, 1, 2, 3, 4, 0xFF, 0x4C, 0x00, 9, 3, 0x09, 'A', 0);
        BleAdvertisedData data = BleUtil.parseAdertisedData(record);
        assertArrayEquals(f(1, 2, 3), data.getServiceData());
        assertEquals("A", data.getName());
        ParsedAd ad = BleUtil.parseParsedAd(record);
        assertEquals(0x4C, ad.manufacturer);
        assertEquals("A", ad.localName);
    }

    @Test
    public void stopsAtAZeroLengthOrALengthPastTheEnd() {
        // Both records give their flags, which come before the zero length in the first record and
        // before the length of 9, past the end, in the second. The UUID list after that point is
        // never read.
        for (byte[] record : new byte[][]{f(2, 0x01, 0x06, 0, 3, 0x03, 0x88, 0x66), f(2, 0x01, 0x06, 9, 0x03, 0x88, 0x66)}) {
            ParsedAd ad = BleUtil.parseParsedAd(record);
            assertEquals(6, ad.flags);
            assertTrue(ad.uuids.isEmpty());
            assertTrue(BleUtil.parseAdertisedData(record).getUuids().isEmpty());
        }
        // A null record gives no UUIDs and a null name instead of an exception.
        BleAdvertisedData none = BleUtil.parseAdertisedData(null);
        assertTrue(none.getUuids().isEmpty());
        assertNull(none.getName());
    }
}
