package com.calvibex.blelibrary;

import java.util.UUID;

public class GattInfo {
	/**
	 * Standard Bluetooth descriptor; writing it turns a characteristic's notifications or
	 * indications on.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	// TI connection control service: its second characteristic takes connection parameter requests
	public static final UUID CC_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
	public static boolean m_isResponse = false;
}
