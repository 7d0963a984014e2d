/*
 * Mutable record of one Bluetooth device: MAC and name start empty, time starts null and active
 * starts false. The two-argument constructor also keeps the BluetoothDevice, which otherwise stays
 * null since nothing else sets it. DataBaseTest fills one through the setters and reads stored
 * rows back as BleData.
 */
package com.calvibex.audio.system.utils;

import android.bluetooth.BluetoothDevice;

public class BleData {
    private String m_mac = "";
    private String m_name = "";
    private String m_time;
    private boolean m_active = false;
    private BluetoothDevice m_bluetoothDevice;

    public BleData() {
    }

    public BleData(BluetoothDevice device, String mac) {
        m_bluetoothDevice = device;
        m_mac = mac;
    }

    public String getMac() {
        return m_mac;
    }

    public void setMac(String mac) {
        m_mac = mac;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getTime() {
        return m_time;
    }

    public void setTime(String time) {
        m_time = time;
    }

    public boolean isActive() {
        return m_active;
    }

    public void setActive(boolean active) {
        m_active = active;
    }

    public BluetoothDevice getBluetoothDevice() {
        return m_bluetoothDevice;
    }
}
