// Replacement for BleCore (com.bhm.ble), which is not served: only the members this project
// calls. The callbacks are set in the caller's block (BleCore's DSL) and
// called by com.bhm.ble.BleManager.
package com.bhm.ble.callback

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.bhm.ble.data.BleConnectFailType
import com.bhm.ble.device.BleDevice

class BleConnectCallback {
    internal var start: ((BleDevice) -> Unit)? = null
    internal var fail: ((BleDevice, BleConnectFailType) -> Unit)? = null
    internal var disConnecting: ((Boolean, BleDevice, BluetoothGatt?, Int) -> Unit)? = null
    internal var disConnected: ((Boolean, BleDevice, BluetoothGatt?, Int) -> Unit)? = null
    internal var success: ((BleDevice, BluetoothGatt?) -> Unit)? = null
    fun onConnectStart(value: (BleDevice) -> Unit) { start = value }
    fun onConnectFail(value: (BleDevice, BleConnectFailType) -> Unit) { fail = value }
    fun onDisConnecting(value: (Boolean, BleDevice, BluetoothGatt?, Int) -> Unit) { disConnecting = value }
    fun onDisConnected(value: (Boolean, BleDevice, BluetoothGatt?, Int) -> Unit) { disConnected = value }
    fun onConnectSuccess(value: (BleDevice, BluetoothGatt?) -> Unit) { success = value }
}

class BleWriteCallback {
    internal var fail: ((BleDevice, Int, Int, Throwable) -> Unit)? = null
    internal var success: ((BleDevice, Int, Int, ByteArray) -> Unit)? = null
    internal var complete: ((BleDevice, Boolean) -> Unit)? = null
    fun onWriteFail(value: (BleDevice, Int, Int, Throwable) -> Unit) { fail = value }
    fun onWriteSuccess(value: (BleDevice, Int, Int, ByteArray) -> Unit) { success = value }
    fun onWriteComplete(value: (BleDevice, Boolean) -> Unit) { complete = value }
}

class BleReadCallback {
    internal var fail: ((BleDevice, Throwable) -> Unit)? = null
    internal var success: ((BleDevice, ByteArray) -> Unit)? = null
    fun onReadFail(value: (BleDevice, Throwable) -> Unit) { fail = value }
    fun onReadSuccess(value: (BleDevice, ByteArray) -> Unit) { success = value }
}

class BleNotifyCallback {
    internal var changed: ((BleDevice, BluetoothGattCharacteristic, ByteArray) -> Unit)? = null
    internal var fail: ((BleDevice, String, Throwable) -> Unit)? = null
    internal var success: ((BleDevice, String) -> Unit)? = null
    fun onCharacteristicChanged(value: (BleDevice, BluetoothGattCharacteristic, ByteArray) -> Unit) { changed = value }
    fun onNotifyFail(value: (BleDevice, String, Throwable) -> Unit) { fail = value }
    fun onNotifySuccess(value: (BleDevice, String) -> Unit) { success = value }
}

class BleRssiCallback {
    internal var success: ((BleDevice, Int) -> Unit)? = null
    internal var fail: ((BleDevice, Throwable) -> Unit)? = null
    fun onRssiSuccess(value: (BleDevice, Int) -> Unit) { success = value }
    fun onRssiFail(value: (BleDevice, Throwable) -> Unit) { fail = value }
}

class BleMtuChangedCallback {
    internal var fail: ((BleDevice, Throwable) -> Unit)? = null
    internal var changed: ((BleDevice, Int) -> Unit)? = null
    fun onSetMtuFail(value: (BleDevice, Throwable) -> Unit) { fail = value }
    fun onMtuChanged(value: (BleDevice, Int) -> Unit) { changed = value }
}
