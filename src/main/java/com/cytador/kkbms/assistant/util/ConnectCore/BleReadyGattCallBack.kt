/*
 * Open listener with empty defaults, through which BleReadyGattListManager reports connection
 * events and its filtered characteristic-UUID set.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

open class BleReadyGattCallBack {

    open fun onStartConnect() {}

    open fun onConnectFail(bleDevice: BleDevice, exception: BleException) {}

    open fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {}

    /**
     * isActiveDisConnected comes straight from the library's disconnect callback.
     */
    open fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {}

    /**
     * Receives the manager's own mutable set, not a copy.
     */
    open fun onGattList(gattList: MutableSet<Pair<String, String>>) {}

}
