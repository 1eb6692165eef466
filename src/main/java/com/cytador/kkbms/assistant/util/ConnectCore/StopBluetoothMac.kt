/*
 * Disconnects one device through this manager's bleManager, doing nothing when it is null.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import com.clj.fastble.data.BleDevice

internal fun BleDataManager.stopBluetoothMac(bleDevice: BleDevice) {
    bleManager?.disconnect(bleDevice)
}
