/*
 * Robolectric tests of BluetoothLeService, connected to an AudioDevice through Robolectric's
 * Bluetooth shadows. Host.prepare supplies the service, and the callback set in setUp writes each
 * event into m_got as a short string. Two tests connect and then check what the device kept from
 * the app's writes. The other two feed notification bytes straight to parseData and check which
 * callbacks fire, and in what order.
 */
package com.calvibex.blelibrary;

import static com.calvibex.blelibrary.BleUtilTest.f;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvibex.audio.system.Statics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AudioDevice;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    private final List<String> m_got = new ArrayList<>();
    private BluetoothLeService m_service;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        m_service = Host.prepare();
        m_service.setBluetoothCallBack(new BluetoothLeService.BluetoothCallBack() {
            public void receiveAck(int cmd) { m_got.add("ack " + cmd); }
            public void receiveData(byte[] value) { m_got.add("data " + Arrays.toString(value)); }
            public void receiveResponse(int cmd) { m_got.add("response " + cmd); }
            public void success(String address) { m_got.add("success"); }
            public void disconnect(String address) { m_got.add("disconnect"); }
            public void updateNameSuccess() { m_got.add("renamed"); }
        });
    }

    private AudioDevice connect() {
        AudioDevice device = new AudioDevice("00:11:22:33:44:55", "Room");
        // With m_oad cleared, the device offers no OAD service on connection.
        device.m_oad = false;
        m_service.initialize();
        m_service.connect(device.m_address);
        Host.advance(100);
        // Once the connection has had 100 ms, success must be the only event reported.
        assertEquals(Arrays.asList("success"), m_got);
        return device;
    }

    @Test
    public void sendsDataLongerThanAPackageInTwentyBytePackages() {
        AudioDevice device = connect();
        // These 25 bytes hold five frames, more than one 20-byte package, yet the device must
        // still read all five commands in order.
        m_service.sendData(f(0xE0, 2, 0x06, 10, 0xEF, 0xE0, 2, 0x07, 3, 0xEF, 0xE0, 2, 0x08, 2, 0xEF,
                0xE0, 2, 0x09, 1, 0xEF, 0xE0, 2, 0x00, 2, 0xEF));
        Host.advance(100);
        assertEquals(Arrays.asList(6, 7, 8, 9, 0), device.m_commands);
        // The last frame, command 0x00 with 2, sets the input.
        assertEquals(2, device.m_input);
    }

    @Test
    public void writesNothingOnceTheLinkHasDropped() {
        AudioDevice device = connect();
        // After the drop, a write with response returns false and the rename has no effect, so the
        // name stays "Room" and no save is counted.
        device.dropLink();
        Host.advance(100);
        assertFalse(m_service.writeDataWithResponse(f(0xE0, 0, 0x05, 0xEF)));
        m_service.writeName(f(0xFF, 0xFE, 'B', 0));
        assertEquals("Room", device.m_name);
        assertEquals(0, device.m_saveCount);
    }

    @Test
    public void handsOverAStateFrameSplitAcrossNotifications() {
        // Here the length byte counts only the data: 3 for 7, 8, 9. Nothing reaches the callback
        // until the EF arrives, and then the data and the response for command 1 come together.
        m_service.parseData(f(0xE0, 3, 0x01, 7));
        m_service.parseData(f(8, 9));
        assertTrue(m_got.isEmpty());
        m_service.parseData(f(0xEF));
        assertEquals(Arrays.asList("data [7, 8, 9]", "response 1"), m_got);
    }

    @Test
    public void routesEachCommandAndSkipsABrokenFrame() {
        // One notification may hold several frames, handled in order. Command 0 with data 5 gives
        // the data and response 0, and command 2 with data 0, 6 gives ack 6 and response 2.
        m_service.parseData(f(0xE0, 1, 0x00, 5, 0xEF, 0xE0, 2, 0x02, 0, 6, 0xEF));
        // Command 0x0A gives renamed before its response, and command 2 with a single data byte
        // gives only response 2, with no ack.
        m_service.parseData(f(0xE0, 0, 0x0A, 0xEF, 0xE0, 1, 0x02, 6, 0xEF));
        // This frame ends in 0x00 instead of EF and reports nothing, yet the next notification is
        // still read.
        m_service.parseData(f(0xE0, 1, 0x05, 0, 0x00));
        m_service.parseData(f(0xE0, 0, 0x05, 0xEF));
        assertEquals(Arrays.asList("data [5]", "response 0", "ack 6", "response 2", "renamed", "response 10",
                "response 2", "response 5"), m_got);
    }
}
