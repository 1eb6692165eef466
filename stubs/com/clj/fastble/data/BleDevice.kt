// Replacement for FastBle (com.clj.fastble), which is not served: only the members this project
// calls, over Android's BluetoothDevice.
package com.clj.fastble.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

class BleDevice(val device: BluetoothDevice, var rssi: Int = 0) {
    val name: String?
        @SuppressLint("MissingPermission") get() = runCatching { device.name }.getOrNull()
    val mac: String get() = device.address

    override fun toString() = "BleDevice{name=$name, mac=$mac, rssi=$rssi}"
}
