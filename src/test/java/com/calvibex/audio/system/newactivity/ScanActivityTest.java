/*
 * Drives ScanActivity under Robolectric against a simulated BLE host. setUp resets statics and
 * prepares the BluetoothLeService through Host. Tests advertise AudioDevice instances, lay out the
 * pull-to-refresh ListView and tap rows found by MAC. Rows are located through the ViewHolder tag
 * on each list child, so only children laid out in the fixed 480 by 800 frame can be found. Checks
 * cover filtering of scan results, the connect handshake and saving to DataBase, repeats to a
 * silent device, history rows with refresh, and the Bluetooth-off path.
 */
package com.calvibex.audio.system.newactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.audio.system.App;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.Statics;
import com.calvibex.audio.system.database.DataBase;
import com.calvibex.audio.system.dialog.LoadingDialog;
import com.calvibex.audio.system.utils.BleData;
import com.calvibex.audio.system.utils.HelpUtils;
import com.calvibex.blelibrary.BluetoothLeService;
import com.chy.srlibrary.ViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.AudioDevice;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private BluetoothLeService m_service;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        m_service = Host.prepare();
    }

    private ScanActivity startScanning() {
        // setupActivity creates and resumes the activity, and 1000 ms of Host time lets scanning
        // start before devices advertise.
        ScanActivity activity = Robolectric.setupActivity(ScanActivity.class);
        Host.advance(1000);
        return activity;
    }

    private ListView list(ScanActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.pull_refresh_list);
        // A fixed 480 by 800 measure and layout makes the ListView create child rows for the
        // adapter's current data. Callers redo it after data changes so that new rows appear.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The row whose holder carries the given mac, or null. */
    private View row(ListView list, String mac) {
        // Searches only the current children, so a row outside the laid-out area returns null.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewHolder holder = (ViewHolder) list.getChildAt(i).getTag();
            // Comparing from the mac side means a holder with a null m_mac just fails to match.
            if (mac.equals(holder.m_mac)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void tap(ListView list, View row) {
        // Clicks with the row's own position and an id of 0, then gives 100 ms for the connect
        // handling.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Host.advance(100);
    }

    private static String text(View row) {
        return ((ViewHolder) row.getTag()).m_deviceName.getText().toString();
    }

    @Test
    public void scanListsOnlyTheAudioDeviceUnderNewDevicesWithItsNameAndSignal() {
        ScanActivity activity = startScanning();
        AudioDevice device = new AudioDevice("00:11:22:33:44:55", "Room 101");
        // An rssi of -30 is expected to show the signal_1 drawable, as checked below.
        device.m_rssi = -30;
        device.advertise();
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // A second device is fed straight to the registered scan callback with a different
        // advertisement payload, and the test expects it to be left out of the list.
        callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11"), -40,
                new byte[]{3, 0x03, 0x0d, 0x18, 5, 0x09, 'H', 0, 'R', 0});

        ListView list = list(activity);
        View row = row(list, "00:11:22:33:44:55");
        assertNotNull(row);
        assertNull(row(list, "66:55:44:33:22:11"));
        assertEquals("Room 101", text(row));
        assertEquals(R.drawable.signal_1, shadowOf(((ViewHolder) row.getTag()).m_signal.getBackground()).getCreatedFromResId());
        // Two history placeholders come first, then the "new device" header, then the device.
        int position = list.getPositionForView(row);
        ViewHolder header = (ViewHolder) list.getChildAt(position - 1).getTag();
        assertEquals(activity.getString(R.string.new_device), header.m_deviceTitle.getText().toString());
    }

    @Test
    public void tapConnectsSavesTheDeviceAndOpensTheMenu() {
        ScanActivity activity = startScanning();
        AudioDevice device = new AudioDevice("00:11:22:33:44:55", "Room 101");
        device.advertise();
        ListView list = list(activity);
        tap(list, row(list, "00:11:22:33:44:55"));

        assertTrue(device.isConnected());
        // After connecting, notifications are on for the read characteristic, and the first
        // command the device saw is 1.
        assertTrue(m_service.isNotificationEnabled(m_service.m_readGattCharacteristic));
        assertEquals(1, (int) device.m_commands.get(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Room 101", next.getStringExtra(HelpUtils.DEVICE_NAME));
        assertEquals("Room 101", ((App) activity.getApplication()).m_deviceName);
        // Exactly one entry is saved, holding the tapped device's MAC and name.
        List<BleData> saved = DataBase.getInstance(activity.getApplicationContext()).getBleData();
        assertEquals(1, saved.size());
        assertEquals("00:11:22:33:44:55", saved.get(0).getMac());
        assertEquals("Room 101", saved.get(0).getName());
    }

    @Test
    public void silentDeviceIsAskedThreeMoreTimesThenDropped() throws Exception {
        ScanActivity activity = startScanning();
        AudioDevice device = new AudioDevice("00:11:22:33:44:55", "Room 101");
        // With m_answer false the device never replies to commands.
        device.m_answer = false;
        device.advertise();
        ListView list = list(activity);
        tap(list, row(list, "00:11:22:33:44:55"));
        // A LoadingDialog shows while the app waits for a reply.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After 1200 ms of real time and 100 ms of Host time there are four commands, the first
        // plus three repeats. The link is then dropped, an error toast shows and the menu is never
        // started.
        Thread.sleep(1200);
        Host.advance(100);
        assertEquals(4, device.m_commands.size());
        assertFalse(device.isConnected());
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.connect_error), R.id.toast_tv));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedDevicesShowUnderHistoryAndOnlyThoseInRangeConnect() {
        DataBase dataBase = DataBase.getInstance(RuntimeEnvironment.getApplication());
        // The short sleeps keep the five saves apart in time. The checks below expect the first
        // saved device to have no row and the fifth to have one.
        for (int i = 1; i <= 5; i++) {
            BleData data = new BleData();
            data.setMac("00:00:00:00:00:0" + i);
            data.setName("Saved " + i);
            dataBase.saveDevice(data);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        Host.advance(1000);
        ListView list = list(activity);
        assertNull(row(list, "00:00:00:00:00:01"));
        assertEquals("Saved 5", text(row(list, "00:00:00:00:00:05")));
        assertEquals(activity.getString(R.string.history_device),
                ((ViewHolder) list.getChildAt(0).getTag()).m_deviceTitle.getText().toString());

        // Device 2 is saved but not advertising, so tapping it gives the offline notice instead of
        // connecting.
        tap(list, row(list, "00:00:00:00:00:02"));
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.device_offline), R.id.toast_tv));

        AudioDevice device = new AudioDevice("00:00:00:00:00:03", "Saved 3");
        device.advertise();
        // Laid out again so the row for the newly advertising device reflects it.
        list = list(activity);
        tap(list, row(list, "00:00:00:00:00:03"));
        assertTrue(device.isConnected());
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A device saved meanwhile shows after a pull-down refresh.
        BleData data = new BleData();
        data.setMac("00:00:00:00:00:09");
        data.setName("Saved 9");
        // Saved after the activity loaded its history, so it shows only after the refresh below.
        dataBase.saveDevice(data);
        pullDown(activity);
        assertNotNull(row(list(activity), "00:00:00:00:00:09"));
    }

    private void pullDown(ScanActivity activity) {
        View refresh = activity.findViewById(R.id.refresh_view);
        long now = android.os.SystemClock.uptimeMillis();
        // Drags from y 100 to 220, 120 px down over 30 ms, then releases. The Host advance
        // afterwards lets the reload run.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 220, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 100, 220, 0));
        Host.advance(100);
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndDoesNotScan() {
        // Bluetooth is switched off before the activity is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanActivity activity = startScanning();
        assertEquals(activity.getString(R.string.please_open_blue), ShadowToast.getTextOfLatestToast());
        // No LE scan callback is registered, so no scan started.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
