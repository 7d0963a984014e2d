/*
 * Exercises DeviceAdapter directly, with no activity. History entries go in as BleData and scanned
 * devices as BluetoothDevice, with names and signal values added through separate maps. Each row
 * is rendered by getView and read back through its ViewHolder tag. The list holds a history
 * header, the history rows, a new-device header, then the scanned devices not already in history;
 * a single saved device is padded to two rows with an empty placeholder. Tests check row order and
 * counts, merging and replacing history, duplicate scans, and resetting a recycled view for a scan
 * row.
 */
package com.calvibex.audio.system.newadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;
import com.calvibex.audio.system.utils.BleData;
import com.chy.srlibrary.ViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdapterTest {

    private static final String A = "00:00:00:00:00:0A";
    private static final String B = "00:00:00:00:00:0B";
    private static final String C = "00:00:00:00:00:0C";
    private static final String D = "00:00:00:00:00:0D";
    private Context m_context;
    private DeviceAdapter m_adapter;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        m_context = RuntimeEnvironment.getApplication();
        m_adapter = new DeviceAdapter(m_context);
    }

    private static BleData saved(String mac, String name) {
        BleData data = new BleData();
        data.setMac(mac);
        data.setName(name);
        return data;
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    private ViewHolder row(int position) {
        // A null convertView and parent mean each call builds a fresh row, so no state carries
        // over between checks.
        return (ViewHolder) m_adapter.getView(position, null, null).getTag();
    }

    private static String text(ViewHolder holder) {
        return holder.m_deviceName.getText().toString();
    }

    @Test
    public void listsHistoryThenNewDevicesUnderTheirHeaders() {
        m_adapter.addHistoryDevice(Arrays.asList(saved(A, "Room 1")));
        m_adapter.addDevice(device(D));
        m_adapter.addNameMap(D, "Room 2");
        // A signal value of 65 is expected to show the signal_1 drawable.
        m_adapter.addSinalMap(D, 65);
        // Five rows: history header, A, placeholder, new-device header, D.
        assertEquals(5, m_adapter.getCount());
        assertEquals(m_context.getString(R.string.history_device), row(0).m_deviceTitle.getText().toString());
        assertEquals(View.VISIBLE, row(0).m_titleLayout.getVisibility());
        ViewHolder history = row(1);
        assertEquals(A, history.m_mac);
        assertEquals("Room 1", text(history));
        // History rows can be swiped and scanned rows cannot.
        assertTrue(history.m_isSwipe);
        // A has not been scanned, so its signal icon is hidden.
        assertEquals(View.INVISIBLE, history.m_signal.getVisibility());
        ViewHolder placeholder = row(2);
        assertEquals("", placeholder.m_mac);
        assertEquals(View.INVISIBLE, placeholder.m_infoLayout.getVisibility());
        assertEquals(View.INVISIBLE, placeholder.m_titleLayout.getVisibility());
        assertEquals(m_context.getString(R.string.new_device), row(3).m_deviceTitle.getText().toString());
        ViewHolder scanned = row(4);
        assertEquals(D, scanned.m_mac);
        assertEquals("Room 2", text(scanned));
        assertFalse(scanned.m_isSwipe);
        assertEquals(R.drawable.signal_1, shadowOf(scanned.m_signal.getBackground()).getCreatedFromResId());
    }

    @Test
    public void mergesHistoryIntoPlaceholdersAndMarksSavedDevicesInRange() {
        m_adapter.addHistoryDevice(Arrays.asList(saved(A, "a"), saved(B, "b"), saved(C, "c")));
        // A repeated MAC is merged in place: A is renamed a2 at index 0, and the count stays 5,
        // which is the header, three history rows and the new-device header.
        m_adapter.addHistoryDevice(Arrays.asList(saved(A, "a2")));
        assertEquals(5, m_adapter.getCount());
        assertEquals("a2", m_adapter.getHistoryData(0).getName());
        assertEquals(C, m_adapter.getHistoryData(2).getMac());
        // An index past the history returns null.
        assertNull(m_adapter.getHistoryData(3));

        // A is already in history, so it is only marked active and not added again. D is added
        // once despite two scans, giving 6 rows.
        m_adapter.addDevice(device(A));
        m_adapter.addDevice(device(D));
        m_adapter.addDevice(device(D));
        assertEquals(6, m_adapter.getCount());
        assertTrue(m_adapter.deviceIsActive(A));
        assertTrue(m_adapter.deviceIsActive(D));
        assertFalse(m_adapter.deviceIsActive(B));
        // An active history row with no name entry shows the unknown-name string rather than its
        // saved name a2.
        assertEquals(m_context.getString(R.string.unknow), text(row(1)));
        m_adapter.addNameMap(A, "Old");
        // The latest name for a MAC wins.
        m_adapter.addNameMap(A, "Lab");
        assertEquals("Lab", text(row(1)));
        assertEquals(View.VISIBLE, row(1).m_signal.getVisibility());

        // Replaces the whole history: C plus a placeholder with an empty MAC, the two headers and
        // D make 5 rows. A also leaves the active set.
        m_adapter.resetHistoryDevice(Arrays.asList(saved(C, "c")));
        assertEquals(5, m_adapter.getCount());
        assertEquals(C, m_adapter.getHistoryData(0).getMac());
        assertEquals("", m_adapter.getHistoryData(1).getMac());
        assertFalse(m_adapter.deviceIsActive(A));
    }

    @Test
    public void scanRowReusingAnOutOfRangeHistoryRowShowsItsSignal() {
        m_adapter.addHistoryDevice(Arrays.asList(saved(A, "Room 1")));
        m_adapter.addDevice(device(D));
        // A row built for history position 1, where A is out of range, is recycled for scan
        // position 4, D. getView must restore the visible signal, the full arrow alpha and the
        // white text.
        View view = m_adapter.getView(1, null, null);
        ViewHolder scanned = (ViewHolder) m_adapter.getView(4, view, null).getTag();
        assertEquals(D, scanned.m_mac);
        assertEquals(View.VISIBLE, scanned.m_signal.getVisibility());
        assertEquals(1.0f, scanned.m_arrow.getAlpha(), 0);
        assertEquals(m_context.getColor(R.color.white), scanned.m_deviceName.getCurrentTextColor());
    }
}
