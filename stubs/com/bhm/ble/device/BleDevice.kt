// Replacement for BleCore (com.bhm.ble), which is not served: only the members this project
// calls.
package com.bhm.ble.device

import android.bluetooth.BluetoothDevice

data class BleDevice(
    val deviceInfo: BluetoothDevice?,
    val deviceName: String?,
    val deviceAddress: String?,
    val rssi: Int?,
)
