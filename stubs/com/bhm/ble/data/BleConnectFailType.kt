// Replacement for BleCore (com.bhm.ble), which is not served: only the members this project
// calls.
package com.bhm.ble.data

sealed class BleConnectFailType {
    object UnSupportBle : BleConnectFailType()
    object NoBlePermission : BleConnectFailType()
    object NullableBluetoothDevice : BleConnectFailType()
    object BleDisable : BleConnectFailType()
    class ConnectException(val throwable: Throwable) : BleConnectFailType()
    object ConnectTimeOut : BleConnectFailType()
    object AlreadyConnecting : BleConnectFailType()
    object ScanNullableBluetoothDevice : BleConnectFailType()
}
