// Replacement for FastBle (com.clj.fastble), which is not served: only the members this project
// calls, over Android's BluetoothDevice. Java, like the original, so that callers may treat the
// name as nullable or not.
package com.clj.fastble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;
    private int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getMac() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "BleDevice{name=" + getName() + ", mac=" + getMac() + ", rssi=" + rssi + "}";
    }
}
