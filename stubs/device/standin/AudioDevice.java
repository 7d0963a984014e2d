/*
 * Stand-in for the BLE audio device, on Robolectric's Bluetooth shadows: it advertises, accepts a
 * GATT connection, keeps the values of every frame the app writes and answers as the app expects.
 * It is not a model of the real firmware.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AudioDevice {
    public static final UUID SERVICE = uuid16("fff0");
    public static final UUID WRITE = uuid16("fff1");
    public static final UUID NOTIFY = uuid16("fff4");
    public static final UUID GAP = uuid16("1800");
    public static final UUID NAME = uuid16("2a00");
    public static final UUID CCC = uuid16("2902");
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    public final String m_address;
    public String m_name;
    public int m_rssi = -50;
    /** When false the device takes every frame but answers none. */
    public boolean m_answer = true;
    public boolean m_oad = true;

    // The state it reports: input, volume, high, low, TDA quarter, noise switch and noise value.
    public int m_input = 1;
    public int m_volume = 12;
    public int m_high = 6;
    public int m_low = 4;
    public int m_tda = 2;
    public int m_noiseOn = 1;
    public int m_noise = 3244;
    public int m_saveCount = 0;
    /** Year since 2000, month, day, hour, minute, second and weekday of the last clock frame. */
    public byte[] m_clock = null;
    /** Every command byte written, in order. */
    public final List<Integer> m_commands = new ArrayList<>();

    // Its firmware image: the low bit of the version tells slot A (0) or B (1); length in words.
    public short m_imageVersion = 2;
    public short m_imageLength = 16;
    public volatile int m_blocks = 0;
    public byte[] m_imageHeader = null;

    private final BluetoothDevice m_device;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt m_gatt;
    private BluetoothGattCallback m_appCallback;
    private BluetoothGattCharacteristic m_notify;
    private BluetoothGattCharacteristic m_identify;
    private final ByteArrayOutputStream m_pending = new ByteArrayOutputStream();

    public AudioDevice(String address, String name) {
        m_address = address;
        m_name = name;
        m_device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(m_device).setName(name);
        shadowOf(m_device).setGattConnectionInterceptor(this::accept);
    }

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Flags, the 16-bit service UUID 6688 and the local name in UTF-16LE, as it advertises. */
    public byte[] scanRecord() {
        byte[] name = m_name.getBytes(StandardCharsets.UTF_16LE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0x88, 0x66}, 0, 7);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** Sends one advertisement to every scan that is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(m_device, m_rssi, scanRecord());
        }
    }

    /** Drops the link, as when the device is switched off. */
    public void dropLink() {
        if (m_gatt != null) {
            shadowOf(m_gatt).notifyDisconnection(m_address);
        }
    }

    public boolean isConnected() {
        return m_gatt != null && shadowOf(m_gatt).isConnected();
    }

    private void accept(BluetoothGatt gatt) {
        m_gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        m_appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Listener());
        int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int perms = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;

        BluetoothGattService audio = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        audio.addCharacteristic(new BluetoothGattCharacteristic(WRITE, props, perms));
        m_notify = notifying(NOTIFY, props, perms);
        audio.addCharacteristic(m_notify);
        shadow.addDiscoverableService(audio);
        shadow.allowCharacteristicNotification(m_notify);

        BluetoothGattService gap = new BluetoothGattService(GAP, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gap.addCharacteristic(new BluetoothGattCharacteristic(NAME, props, perms));
        shadow.addDiscoverableService(gap);

        if (m_oad) {
            BluetoothGattService oad = new BluetoothGattService(OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            m_identify = notifying(OAD_IDENTIFY, props, perms);
            oad.addCharacteristic(m_identify);
            oad.addCharacteristic(notifying(OAD_BLOCK, props, perms));
            shadow.addDiscoverableService(oad);
            shadow.allowCharacteristicNotification(m_identify);
        }
        // The app keeps the gatt only once connectGatt has returned.
        m_handler.post(() -> shadowOf(gatt).notifyConnection(m_address));
    }

    private static BluetoothGattCharacteristic notifying(UUID id, int props, int perms) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, props, perms);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private synchronized void written(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        UUID id = characteristic.getUuid();
        if (id.equals(WRITE)) {
            m_pending.write(value, 0, value.length);
            readFrames();
        } else if (id.equals(NAME)) {
            m_name = new String(value, StandardCharsets.UTF_16LE);
        } else if (id.equals(OAD_IDENTIFY)) {
            if (value.length == 1 && value[0] == (m_imageVersion & 1)) {
                byte[] header = {(byte) m_imageVersion, (byte) (m_imageVersion >> 8),
                        (byte) m_imageLength, (byte) (m_imageLength >> 8)};
                notify(m_identify, header);
            } else if (value.length > 1) {
                m_imageHeader = value.clone();
                m_blocks = 0;
            }
        } else if (id.equals(OAD_BLOCK) && value.length == 18) {
            m_blocks++;
        }
    }

    /** Frames are E0, length (command and payload), command, payload, EF. */
    private void readFrames() {
        byte[] data = m_pending.toByteArray();
        int start = 0;
        while (data.length - start >= 4) {
            if (data[start] != (byte) 0xE0) {
                start++;
                continue;
            }
            int length = data[start + 1] & 0xFF;
            int end = start + 2 + length;
            if (end >= data.length) {
                break;
            }
            if (data[end] == (byte) 0xEF) {
                byte[] payload = new byte[Math.max(length - 1, 0)];
                System.arraycopy(data, start + 3, payload, 0, payload.length);
                handle(data[start + 2] & 0xFF, payload);
                start = end + 1;
            } else {
                start++;
            }
        }
        m_pending.reset();
        m_pending.write(data, start, data.length - start);
    }

    private void handle(int cmd, byte[] payload) {
        m_commands.add(cmd);
        int value = payload.length > 0 ? payload[0] & 0xFF : 0;
        switch (cmd) {
            case 0x00: m_input = value; break;
            case 0x06: m_volume = value; break;
            case 0x07: m_high = value; break;
            case 0x08: m_low = value; break;
            case 0x09: m_tda = value; break;
            case 0x0C: m_noiseOn = value; break;
            case 0x0F: m_noise = (value << 8) | (payload[1] & 0xFF); break;
            case 0x05: m_saveCount++; break;
            case 0x01:
                if (payload.length == 7) {
                    m_clock = payload;
                }
                break;
            default: break;
        }
        if (!m_answer) {
            return;
        }
        if (cmd == 0x01 && payload.length == 0) {
            answer(cmd, new byte[]{(byte) m_input, 0, (byte) m_volume, (byte) m_high, (byte) m_low,
                    (byte) m_tda, (byte) m_noiseOn, (byte) (m_noise >> 8), (byte) m_noise});
        } else {
            answer(cmd, new byte[0]);
        }
    }

    /** Notifies the frame E0, data length, command, data, EF on fff4. */
    private void answer(int cmd, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) 0xE0;
        frame[1] = (byte) data.length;
        frame[2] = (byte) cmd;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = (byte) 0xEF;
        notify(m_notify, frame);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        m_handler.post(() -> {
            characteristic.setValue(value);
            m_appCallback.onCharacteristicChanged(m_gatt, characteristic);
        });
    }

    /** Hands every event to the app's callback and reads what the app wrote. */
    private class Listener extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The phone's Bluetooth manager lists the link while it is up.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, m_device);
            } else {
                ShadowBluetoothManager.reset();
            }
            m_appCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            m_appCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            m_appCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            written(characteristic);
            m_appCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            m_appCallback.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
