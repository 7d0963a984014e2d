/*
 * Bound Android service that runs one BLE GATT connection, finds a UART-style characteristic pair
 * and exchanges framed byte packets over it. After initialize() caches the adapter and creates a
 * Handler, connect() opens the GATT link. mGattCallbacks then drives the rest: on connect it
 * starts or reuses service discovery, checkOad() picks the write, notify and device-name
 * characteristics, and incoming notifications are fed to parseData(), which reassembles frames and
 * reports them through BluetoothCallBack. Outgoing data goes through sendData(), which writes
 * 20-byte chunks one at a time, each next chunk posted from the write callback. Results are also
 * announced as broadcast intents, and the shared mBusy flag tracks whether a GATT operation is
 * pending.
 */
package com.calvibex.blelibrary;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.calvibex.audio.system.utils.SendHelper;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 主要和安卓蓝牙接口交互
 */
@SuppressWarnings("all")
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
	final static String TAG = "BluetoothLeService";


	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Set by initialize(), so getInstance() returns null until initialize() has run once.
	 */
	private static BluetoothLeService mThis = null;// 本身的对象
	/**
	 * Set just before each GATT request and cleared by every broadcastUpdate overload and by the
	 * descriptor callbacks; waitIdle() polls it from another thread, hence volatile.
	 */
	private volatile boolean mBusy = false;
	private final static int GATT_WRITE_TIMEOUT = 0;

	/**
	 * Intent actions sent with sendBroadcast; the EXTRA_ keys below carry the address, status,
	 * characteristic UUID and value.
	 */
	public static final String ACTION_GATT_CONNECTED = "android.ble.com.bleandroidframework.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "android.ble.com.bleandroidframework.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "android.ble.com.bleandroidframework.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_NOTIFY = "android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY";

	public static final String ACTION_DATA_READ = "android.ble.com.bleandroidframework.ACTION_DATA_READ";
	public static final String ACTION_DATA_WRITE = "android.ble.com.bleandroidframework.ACTION_DATA_WRITE";
	public static final String ACTION_GET_CHARTACTERISTIC = "android.ble.com.bleandroidframework.ACTION_GET_CHARTACTERISTIC";// 得到特征对象
	public static final String EXTRA_DATA = "android.ble.com.bleandroidframework.EXTRA_DATA";
	public static final String EXTRA_UUID = "android.ble.com.bleandroidframework.EXTRA_UUID";
	public static final String EXTRA_STATUS = "android.ble.com.bleandroidframework.EXTRA_STATUS";
	public static final String EXTRA_ADDRESS = "android.ble.com.bleandroidframework.EXTRA_ADDRESS";
	public static final String ACTION_DATA_LOG = "android.ble.com.bleandroidframework.LOG";

	private String mBluetoothDeviceAddress;

	/**
	 * Filled from the GATT service list after discovery and scanned by checkOad(); onInflated()
	 * empties it before each new discovery.
	 */
	public List<BluetoothGattService> mServiceList = new ArrayList<BluetoothGattService>();

	public static BluetoothLeService getInstance() {
		return mThis;
	}

	/**
	 * Resolved by checkOad() from the fff0 service: fff1 receives outgoing chunks, fff4 sends
	 * notifications, and the device-name entry comes from the 1800 service.
	 */
	public BluetoothGattCharacteristic m_writeGattCharacteristic = null;
	public BluetoothGattCharacteristic m_readGattCharacteristic = null;
	public BluetoothGattCharacteristic m_deviceNameGattCharacteristic = null;

	public BluetoothGattService mOadService = null;
	public BluetoothGattService mConnControlService = null;
	/**
	 * Chunk size for sendData(); fixed at 20, and onMtuChanged does not change it.
	 */
	private int PACKAGE_SIZE = 20;
	/**
	 * Reassembly buffer for notification bytes; position() marks the end of the received data and
	 * m_startPos the first byte not yet consumed by a complete frame.
	 */
	private ByteBuffer m_buffer = ByteBuffer.allocate(300);

	private int m_startPos = 0;

	private int m_offset = 0;
	/**
	 * Once the buffered data passes this many bytes, parseData() compacts or empties the buffer.
	 */
	private int m_maxBufferSize = 200;

	/**
	 * Outgoing transfer state: m_rawData holds a copy of the message, m_dataLength its size,
	 * m_dataPos the next byte to send, and m_sendFinish whether the last chunk has gone out.
	 */
	private int m_dataLength = 0;

	private int m_dataPos = 0;

	private byte[] m_rawData = new byte[256];
	private boolean m_sendFinish = false;
	private BluetoothCallBack m_bluetoothCallBack = null;

	/**
	 * Receives parsed frames and connection events; every call is made on the thread that delivers
	 * the GATT callbacks, and each call site skips it while it is null.
	 */
	public interface BluetoothCallBack {
		// 收到ACK
		public void receiveAck(int cmd);

		// 收到对应数据
		public void receiveData(byte[] value);

		// 收到回复
		public void receiveResponse(int cmd);

		// 连接成功，找到对应特征值
		public void success(String address);

		// 断开
		public void disconnect(String address);

		// 更改名字成功
		public void updateNameSuccess();
	}

	public void setBluetoothCallBack(BluetoothCallBack callBack) {
		m_bluetoothCallBack = callBack;
	}

	/**
	 * Each overload clears mBusy after broadcasting, so any completed callback that broadcasts
	 * marks the service idle.
	 */
	private void broadcastUpdate(final String action, String address, int status) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
		mBusy = false;
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
		mBusy = false;
	}

	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic, int status) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
		mBusy = false;
	}

	/**
	 * Guard used before GATT requests: false until initialize() has found an adapter and connect()
	 * has created a GATT object.
	 */
	private boolean checkGatt() {
		if (mBtAdapter == null) {
			return false;
		}

		if (mBluetoothGatt == null) {
			return false;
		}
		return true;
	}



	/**
	 * Returned by onBind so a bound client in the same process can call the service directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Entry points of the connection flow: connect leads to discovery, discovery leads to
	 * checkOad(), writes advance sendData() chunks, notifications go to parseData().
	 */
	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// After close() sets mBluetoothGatt to null, late callbacks from the closed connection
			// are ignored here.
			if (mBluetoothGatt == null) {
				return;
			}

			String address = gatt.getDevice().getAddress();
			String intentAction;
			try {
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					intentAction = ACTION_GATT_CONNECTED;
					broadcastUpdate(intentAction, address, status);
					// Starts discovery only if the stack has no cached services; otherwise the
					// cached list is copied into mServiceList.
					onInflated();
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					intentAction = ACTION_GATT_DISCONNECTED;
					BtLog.LogOut("status = " + status);
					broadcastUpdate(intentAction, address, status);
					// close() clears mBluetoothDeviceAddress and the buffers; the address was read
					// from gatt beforehand, so the callback still receives it.
					close();
					mBluetoothDeviceAddress = null;
					if (m_bluetoothCallBack != null) {
						m_bluetoothCallBack.disconnect(address);
					}
					break;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			// Cleared first so that checkOad() reports success only when both characteristics are
			// found again in this discovery.
			m_writeGattCharacteristic = null;
			m_readGattCharacteristic = null;
			BluetoothDevice device = gatt.getDevice();
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED,
					device.getAddress(), status);

			displayServices();
			checkOad();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			broadcastUpdate(ACTION_DATA_READ, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			broadcastUpdate(ACTION_DATA_WRITE, characteristic, status);
			// Only writes to the data characteristic advance a chunked transfer; the next chunk
			// runs on m_handler, which needs initialize() to have run, and not on the binder
			// thread that delivered the callback.
			if (characteristic == m_writeGattCharacteristic) {
				// 上一包写完，发下一包
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						onWriteNextPackage();
					}
				});
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Descriptor callbacks do not broadcast, so they clear the busy flag themselves; the
			// notification enable in checkOad() finishes here.
			mBusy = false;
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			mBusy = false;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_NOTIFY, characteristic, BluetoothGatt.GATT_SUCCESS);
			// The notification is broadcast first, then its bytes are appended to the frame
			// buffer, where a single notification may hold part of a frame or several frames.
			parseData(characteristic.getValue());

		}

		// Only passes through; the negotiated MTU is not stored and chunking stays at
		// PACKAGE_SIZE.
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
		};
	};

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding closes the connection, so the GATT link lives only while a client is bound.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must be called before connect(); returns false when the Bluetooth service or adapter is
	 * unavailable.
	 */
	public boolean initialize() {
		mThis = this;
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		mBtAdapter = mBluetoothManager.getAdapter();
		if (mBtAdapter == null) {
			return false;
		}
		// The no-argument Handler binds to the looper of the thread calling initialize(), which is
		// where onWriteNextPackage() runs.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		return true;
		
	}

	private Handler m_handler;

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
	}

	/**
	 * Sends the request only; the value arrives later as an ACTION_DATA_READ broadcast, which
	 * clears mBusy.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (!checkGatt()) {
			return;
		}
		mBusy = true;
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	public boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic, byte value) {
		if (!checkGatt()) {
			return false;
		}
		byte[] val = { value };
		characteristic.setValue(val);
		mBusy = true;
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic, boolean value) {
		if (!checkGatt()) {
			return false;
		}

		byte[] val = { (byte) (value ? 1 : 0) };
		characteristic.setValue(val);
		mBusy = true;
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Sends whatever value is already set on the characteristic; the false return means the stack
	 * did not accept the request, not a write failure reported by the device.
	 */
	public boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		if (!checkGatt()) {
			return false;
		}
		mBusy = true;
		boolean ret = mBluetoothGatt.writeCharacteristic(characteristic);
		if (!ret) {
			BtLog.LogOut("--------------------------------------- failed");
		}
		return ret;
	}

	public int getNumServices() {
		if (mBluetoothGatt == null) {
			return 0;
		}
		return mBluetoothGatt.getServices().size();
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	/**
	 * Same sequence as setCharacteristicNotification() applied to the fff4 characteristic: enable
	 * locally, set the CCC descriptor value, then write it to the device.
	 */
	public boolean setCharacteristicNotificationEnable(boolean enabled) {
		if (!checkGatt() || m_readGattCharacteristic == null) {
			return false;
		}

		boolean success = false;
		success = mBluetoothGatt.setCharacteristicNotification(
				m_readGattCharacteristic, enabled);
		if (success) {
			BluetoothGattDescriptor clientConfig = m_readGattCharacteristic
					.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
			if (clientConfig == null) {
				return false;
			}

			if (enabled) {
				success = clientConfig
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else {
				success = clientConfig
						.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}

			if (success) {
				mBusy = true;
				success = mBluetoothGatt.writeDescriptor(clientConfig);
			}
		}
		return success;
	}

	/**
	 * Two steps are needed: the local call only routes notifications to this app, and the
	 * descriptor write tells the peripheral to send them. A false return at any step skips the
	 * rest.
	 */
	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (!checkGatt()) {
			return false;
		}

		boolean success = false;
		success = mBluetoothGatt
				.setCharacteristicNotification(characteristic, enabled);

		if (success) {
			BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
			if (clientConfig == null)
				return false;

			if (enabled) {
				success = clientConfig
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else {
				success = clientConfig
						.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}

			if (success) {
				mBusy = true;
				success = mBluetoothGatt.writeDescriptor(clientConfig);
			}
		}
		return success;
	}

	public boolean isNotificationEnabled(
			BluetoothGattCharacteristic characteristic) {
		if (!checkGatt()) {
			return false;
		}

		BluetoothGattDescriptor clientConfig = characteristic
				.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
		if (clientConfig == null) {
			return false;
		}

		// Compares the descriptor's locally cached value and issues no remote read, so it reflects
		// the last value set or read.
		byte[] val = clientConfig.getValue();
		if (Arrays.equals(val, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
			return true;
		return false;
	}

	/**
	 * autoConnect is false, so this attempts one direct connection; true means only that a GATT
	 * object was created, and the outcome comes through onConnectionStateChange.
	 */
	public boolean connect(String address) {
		if (mBtAdapter == null || address == null) {
			return false;
		}

		BtLog.LogOut("****************" + address);
		BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}

		BtLog.LogOut("****************startconnect2");
		// API 23 and later accept an explicit transport; TRANSPORT_AUTO lets the stack choose.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		       mBluetoothGatt = device.connectGatt(this, false,
		                mGattCallbacks, BluetoothDevice.TRANSPORT_AUTO);
		   } else {
		       mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
		   }
		mBluetoothDeviceAddress = address;

		return true;
	}

	/**
	 * The state checked is that of the given address, while the disconnect acts on the current
	 * mBluetoothGatt; cleanup follows in the STATE_DISCONNECTED callback.
	 */
	public void disconnect(String address) {
		if (mBtAdapter == null) {
			return;
		}
		if (address == null || address.isEmpty()) {
			return;
		}

		BluetoothDevice device = mBtAdapter
				.getRemoteDevice(address);
		int connectStatus = mBluetoothManager.getConnectionState(device,
				BluetoothProfile.GATT);

		if (mBluetoothGatt != null) {
			if (connectStatus != BluetoothProfile.STATE_DISCONNECTED) {
				mBluetoothGatt.disconnect();
			}
		}
	}

	/**
	 * Same as disconnect(String) but uses the address stored by connect(); it does nothing after
	 * close() has cleared that address.
	 */
	public void disconnect() {
		if (mBtAdapter == null) {
			return;
		}
		if (mBluetoothDeviceAddress == null
				|| mBluetoothDeviceAddress.isEmpty()) {
			return;
		}

		BluetoothDevice device = mBtAdapter
				.getRemoteDevice(mBluetoothDeviceAddress);
		int connectStatus = mBluetoothManager.getConnectionState(device,
				BluetoothProfile.GATT);

		if (mBluetoothGatt != null) {
			if (connectStatus != BluetoothProfile.STATE_DISCONNECTED) {
				mBluetoothGatt.disconnect();
			}
		}
	}

	

	/**
	 * Calls the non-public BluetoothGatt.refresh() by reflection to drop the stack's service
	 * cache; close() passes false, so the refresh happens only for unbonded devices, and any
	 * reflection failure is ignored.
	 */
	private void refreshDeviceCache(BluetoothGatt gatt, boolean skipBond) {
		/*
		 * If the device is bonded, this is up to the stack to keep its cache
		 * clean. If not, the cache needs to be reset
		 */
		boolean refresh = skipBond;

		if (refresh == false) {
			BluetoothDevice device = gatt.getDevice();
			refresh = device.getBondState() == BluetoothDevice.BOND_NONE;
		}

		if (refresh == true) {
			try {
				Method refreshMethod = gatt.getClass().getMethod("refresh");
				if (refreshMethod != null) {
					boolean result = ((Boolean) refreshMethod.invoke(gatt))
							.booleanValue();
					BtLog.LogOut("");
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Releases the GATT object and resets every per-connection field, including the receive
	 * buffer, so the next connect starts from an empty frame state.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			refreshDeviceCache(mBluetoothGatt, false);
			mBluetoothGatt.close();
		}
		m_writeGattCharacteristic = null;
		m_readGattCharacteristic = null;
		m_deviceNameGattCharacteristic = null;
		mBluetoothDeviceAddress = null;
		mBluetoothGatt = null;
		clearBuffer();

	}

	/**
	 * Counts all GATT devices the manager reports as connected, not only this service's link, and
	 * returns 0 while no GATT object exists.
	 */
	public int numConnectedDevices() {
		return mBluetoothGatt != null ? mBluetoothManager.getConnectedDevices(
				BluetoothProfile.GATT).size() : 0;
	}

	/**
	 * Can store null when no GATT object exists, in which case checkOad()'s size() call would
	 * throw.
	 */
	private void displayServices() {
		try {
			mServiceList = getSupportedGattServices();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scans the discovered services: fff0 supplies the write (fff1) and notify (fff4)
	 * characteristics, and 1800 supplies 2a00. Notifications on fff4 are enabled as soon as it is
	 * found. Success is reported only when both fff1 and fff4 are present.
	 */
	private void checkOad() {

		mConnControlService = null;
		for (int i = 0; i < mServiceList.size(); i++) {
			BluetoothGattService service = mServiceList.get(i);
			BtLog.LogOut("uuid = " + service.getUuid().toString());
			if (service.getUuid().equals(GattInfo.OAD_SERVICE_UUID)) {

				mOadService = service;
			}
			if (service.getUuid().equals(GattInfo.CC_SERVICE_UUID)) {
				mConnControlService = service;
			}
			if (service != null
					&& service.getUuid().equals(
							UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
					) {
				List<BluetoothGattCharacteristic> characteristics = service
						.getCharacteristics();
				for (int j = 0; j < characteristics.size(); j++) {
					BluetoothGattCharacteristic characteristic = characteristics
							.get(j);
					if (characteristic != null) {
						if (characteristic.getUuid().equals(
								UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"))) {
							m_writeGattCharacteristic = characteristic;
						}
						if (characteristic.getUuid().equals(
								UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"))) {
							m_readGattCharacteristic = characteristic;
							setCharacteristicNotification(
									m_readGattCharacteristic, true);
						}
					}
				}

			}
			if (service != null
					&& service.getUuid().equals(
							UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"))) {
				List<BluetoothGattCharacteristic> characteristics = service
						.getCharacteristics();
				for (int j = 0; j < characteristics.size(); j++) {
					BluetoothGattCharacteristic characteristic = characteristics
							.get(j);
					BtLog.LogOut(characteristic.getUuid().toString());
					if (characteristic != null
							&& characteristic.getUuid().equals(
									UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"))) {
						m_deviceNameGattCharacteristic = characteristic;
					}
				}
			}
		}

		// Both data characteristics must be found before clients hear of success, so a partial
		// match stays silent.
		if (m_readGattCharacteristic != null && m_writeGattCharacteristic != null) {
			broadcastUpdate(ACTION_GET_CHARTACTERISTIC);
			if (m_bluetoothCallBack != null) {
				m_bluetoothCallBack.success(mBluetoothDeviceAddress);
			}
		}
	}

	/**
	 * Runs on STATE_CONNECTED; clearing the list first keeps services from an earlier connection
	 * out of checkOad().
	 */
	void onInflated() {
		if (mBluetoothGatt != null) {
			mServiceList.clear();
			if (getNumServices() == 0) {
				discoverServices();
			} else {
				displayServices();
			}
		}
	}

	 /**
	  * Results arrive in onServicesDiscovered; a false return leaves the list as it was and no
	  * callback follows.
	  */
	 private void discoverServices(){
		 boolean result = mBluetoothGatt.discoverServices();
		 if(result){
			 mServiceList.clear();
		 }
	 }

	 /**
	  * The write type is switched to no-response only when GattInfo.m_isResponse is true; the type
	  * stays on the characteristic, so later writes keep it.
	  */
	 public boolean writeDataWithNoResponse(byte[] data) {
			if (m_writeGattCharacteristic != null) {
				if (GattInfo.m_isResponse) {
					m_writeGattCharacteristic
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				}
				m_writeGattCharacteristic.setValue(data);
				return writeCharacteristic(m_writeGattCharacteristic);
			}
			return false;
		}

		/**
		 * Does not set a write type, so it uses whichever type the characteristic last had.
		 */
		public boolean writeDataWithResponse(byte[] data) {
			if (m_writeGattCharacteristic != null) {
				m_writeGattCharacteristic.setValue(data);
				return writeCharacteristic(m_writeGattCharacteristic);
			}
			return false;
		}

		public BluetoothGatt getBtGatt(){
			return mBluetoothGatt;
		}
		
		public BluetoothManager getBtManager(){
			return mBluetoothManager;
		}
		
		/**
		 * Polls mBusy every 10 ms for roughly i milliseconds. For example, waitIdle(100) gives i =
		 * 10 and at most 9 polls; it returns true if mBusy cleared before i reached 0. Arguments
		 * below 20 return false without polling.
		 */
		public  boolean waitIdle(int i) {
			i /= 10;
			while (--i > 0) {
				if (mBusy)
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				else
					break;
			}
			return i > 0;
		}
		/**
		 * Discards every buffered byte by rewinding the write position and consumed marker
		 * together.
		 */
		private void clearBuffer() {
			((Buffer) m_buffer).position(0);
			m_startPos = 0;
		}

		public String getAddress(){
			return mBluetoothDeviceAddress;
		}
		/**
		 * Frame layout: HEAD, payload length, command byte, payload, END. A frame at index i thus
		 * spans length + 4 bytes, with END at i + length + 3. Example: HEAD 02 cmd p1 p2 END at
		 * index 0 needs position of at least 6, copies p1 p2 from index 3, and moves m_startPos to
		 * 6.
		 */
		public void parseData(byte[] data) {
			m_buffer.put(data);

			// Compaction: with position 210 and m_startPos 180, the 30 unconsumed bytes move to
			// the front and position becomes 30.
			if (m_buffer.position() > m_maxBufferSize) {

				if (m_startPos != 0 && m_startPos < m_buffer.position()) {
					byte rest[] = new byte[m_buffer.position() - m_startPos];
					SendHelper.arrayCopy(m_buffer.array(), rest, m_startPos,
							m_buffer.position() - m_startPos);
					((Buffer) m_buffer).position(0);

					m_buffer.put(rest);
					m_startPos = 0;
				}
			}
			// If no frame has completed yet (m_startPos 0) and the data is over the limit, the
			// whole buffer is dropped rather than kept growing.
			if (m_buffer.position() > m_maxBufferSize && m_startPos == 0) {
				((Buffer) m_buffer).position(0);
				m_startPos = 0;

			}

			// Scanning starts at the consumed marker, so bytes after the last complete frame are
			// checked again on each call until their frame completes.
			for (int i = m_startPos; i < m_buffer.position(); i++) {
				if (m_buffer.get(i) == SendHelper.HEAD) {// 找到开始标志
					if (i + 1 < m_buffer.position()) {

						// The length byte is signed, so values 0x80 and above read as negative and
						// are rejected by the check below.
						int length = m_buffer.get(i + 1);
						if (length >= 0 && i + length + 3 < m_buffer.position()) {
							// A HEAD byte counts as a frame start only if END sits exactly length
							// + 3 bytes later; otherwise the loop moves on one byte and tries
							// again.
							if (m_buffer.get(i + length + 3) == SendHelper.END) { // 找到结束标志

								byte[] mData = new byte[length];
								SendHelper.arrayCopy(m_buffer.array(), mData,
										i + 3, length);
								// Commands 0 and 1 both deliver the payload; an ACK reports the
								// command from payload index 1, so its payload needs at least two
								// bytes.
								int cmd = m_buffer.get(i+2);
								if (cmd == 0) {
										if(m_bluetoothCallBack!=null){
											m_bluetoothCallBack.receiveData(mData);
										}
								} else if (cmd == 1) {
										if(m_bluetoothCallBack!=null){
											m_bluetoothCallBack.receiveData(mData);
										}
								} else if (cmd == SendHelper.CMD_ACK) {
										if(m_bluetoothCallBack!=null && mData.length > 1){
											m_bluetoothCallBack.receiveAck(mData[1]);
										}
								}else if(cmd == SendHelper.CMD_RENAME){
									if(m_bluetoothCallBack!=null){
										m_bluetoothCallBack.updateNameSuccess();
									}
								}
								// Every complete frame reaches receiveResponse, whatever its
								// command, after any command-specific callback.
								if(m_bluetoothCallBack!=null){
									m_bluetoothCallBack.receiveResponse(cmd);
								}
								// 下一帧从结束标志之后开始
								m_startPos = i + length + 4;
							}
						}
					}
				}

			}

		}

		/**
		 * Formats each byte as two lowercase hex digits preceded by a space, e.g. {0x0A, 0xFF}
		 * becomes " 0a ff", and logs the result.
		 */
		public void printByte(byte[] data) {
			String mStr = "";
			for (int i = 0; i < data.length; i++) {
				String hex = Integer.toHexString(data[i] & 0xFF);
				if (hex.length() == 1) {
					hex = '0' + hex;
				}
				mStr += " " + hex;
			}
			BtLog.LogOutReceiver(mStr);
		}

		/**
		 * Same formatting as printByte(), returning the string instead of logging it.
		 */
		public String byteToString(byte[] data) {
			String mStr = "";
			for (int i = 0; i < data.length; i++) {
				String hex = Integer.toHexString(data[i] & 0xFF);
				if (hex.length() == 1) {
					hex = '0' + hex;
				}
				mStr += " " + hex;
			}
			return mStr;
		}

		/**
		 * Little-endian: b0 is the low byte. 0x34, 0x12 gives 0x1234 = 4660; b1 is sign-extended,
		 * so 0x00, 0xFF gives -256.
		 */
		public static int convertTwoBytesToInt1(byte b0, byte b1) {
			return (((int) b0) & 0x00FF) | (((int) b1) << 8);
		}

		/**
		 * Starts a chunked send: the message is copied into m_rawData and only the first chunk is
		 * written here; onCharacteristicWrite triggers each following chunk. A second call before
		 * the first finishes resets the position.
		 */
		public void sendData(byte[] data) {
			m_dataLength=data.length;
			m_dataPos = 0;
			m_sendFinish = false;
			SendHelper.arrayCopy(data, m_rawData, 0, m_dataLength);
			// Messages shorter than one chunk go out in a single write and the transfer is marked
			// finished at once.
			if (m_dataLength < PACKAGE_SIZE) {
				byte[] mdata = new byte[m_dataLength];
				SendHelper.arrayCopy(m_rawData, mdata, 0, m_dataLength);

				writeDataWithNoResponse(mdata);
				m_sendFinish = true;
			} else {
				// Exactly 20 bytes also finish in one write, because 0 + 20 >= 20.
				if (m_dataPos + PACKAGE_SIZE >= m_dataLength) {
					byte[] mdata = new byte[m_dataLength - m_dataPos];
					SendHelper.arrayCopy(m_rawData, mdata, m_dataPos, m_dataLength
							- m_dataPos);
					writeDataWithNoResponse(mdata);
					m_sendFinish = true;
				} else {
					byte[] mdata = new byte[PACKAGE_SIZE];
					SendHelper.arrayCopy(m_rawData, mdata, m_dataPos, PACKAGE_SIZE);
					writeDataWithNoResponse(mdata);
					m_dataPos += PACKAGE_SIZE;
				}
			}
		}

		/**
		 * Sends the next chunk after a write completes. Example with 45 bytes: sendData writes
		 * 0–19, then this writes 20–39, then 40–44 and sets m_sendFinish so further write
		 * callbacks do nothing.
		 */
		private void onWriteNextPackage() {
			if (m_sendFinish) {
				return;
			}
			
			// Short pause between chunks, taken on the handler thread before the next write.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (m_dataPos + PACKAGE_SIZE >= m_dataLength) {
				byte[] mdata = new byte[m_dataLength - m_dataPos];
				SendHelper.arrayCopy(m_rawData, mdata, m_dataPos, m_dataLength
						- m_dataPos);
				writeDataWithNoResponse(mdata);

				m_dataPos = m_dataLength;

				m_sendFinish = true;
			} else {
				byte[] mdata = new byte[PACKAGE_SIZE];
				SendHelper.arrayCopy(m_rawData, mdata, m_dataPos, PACKAGE_SIZE);
				writeDataWithNoResponse(mdata);
				m_dataPos += PACKAGE_SIZE;
			}

		}

		/**
		 * True as soon as connect() has created a GATT object, even before the link is up, and
		 * false after close().
		 */
		public boolean isConnect() {
			return mBluetoothGatt == null ? false : true;
		}

		/**
		 * The first two bytes of mData are dropped and the rest becomes the new device name, so
		 * mData needs at least two bytes; the write is skipped when no 2a00 characteristic was
		 * found.
		 */
		public void writeName(byte[] mData) {
			byte[] newData = new byte[mData.length - 2];
			SendHelper.arrayCopy(mData, newData, 2, mData.length - 2);
			SendHelper.printByte(mData);
			if (m_deviceNameGattCharacteristic != null) {
				m_deviceNameGattCharacteristic.setValue(newData);
				mBluetoothGatt.writeCharacteristic(m_deviceNameGattCharacteristic);
			}
		}

}
