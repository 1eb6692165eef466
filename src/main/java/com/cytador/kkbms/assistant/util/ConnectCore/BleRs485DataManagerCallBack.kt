/*
 * Open listener with empty defaults for a BLE manager built on a different BLE library. It covers
 * the connection lifecycle, RSSI, device state codes and parsed device data such as analog
 * readings, thresholds, serial number, capacities and switching states.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.bluetooth.BluetoothGatt
import com.bhm.ble.data.BleConnectFailType
import com.bhm.ble.device.BleDevice
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import unnamed.Analog
import unnamed.AnalogC2
import unnamed.SingerThresholds

/**
 * 回调
 */
open class BleRs485DataManagerCallBack {

    /**
     * gatt is nullable here, so an override must handle a missing GATT.
     */
    open fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?) { }


    /**
     * Receives the whole BluetoothGatt rather than a filtered UUID set, leaving any filtering to
     * the override.
     */
    open fun onGattList(gatt: BluetoothGatt) { }
    /**
     * 当该连接失败时执行此方法操作。
     */
    open fun onConnectFail(connectFailType: BleConnectFailType, msg: String) {}
    /**
     * 该设备已取消连接，或可能断开连接。
     */
    open fun onDisConnected( ) {}

    /**
     * 正在断开连接。
     */
    open fun onDisConnecting() { }

    open fun onRssi(rssi: Int ) { }

    open  fun onAnalog(analog: Analog) {}

    open  fun onAnalogC2(analog: AnalogC2) {}

    open  fun onSingerThresholds(input: SingerThresholds, isUpdate: Boolean ) {}

    open  fun onDeviceSn(deviceSn: String ) {}

    open  fun onCellCapacities(input: Pair<Double,Double> ) {}

    /**
     * Switching states arrive as a list of strings.
     */
    open  fun onSwitching(switching: List<String>) {}

    open  fun onStartConnect() { }

    open fun onStateCode(code: STATE_CODE_BMS_DEVICE) { }

}
