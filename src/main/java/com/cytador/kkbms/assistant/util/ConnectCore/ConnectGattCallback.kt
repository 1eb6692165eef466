/*
 * Turns FastBle connection events into the result of a suspended connect call. Each outcome
 * resumes the CancellableContinuation at most once with true or false, guarded by isActive, and
 * reports progress to manager.callback as state codes. On success it stores the device name and
 * sorts the device by its filtered GATT services: more than three marks a tower device and fills
 * manager.gattList, otherwise the BMS is stopped through IpcMain. It then stores gatt and
 * bleDevice on atThis and clears the connect timer. On disconnect it reads RSSI, reports how the
 * link ended and shuts the manager down.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.bluetooth.BluetoothGatt
import android.util.Log
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.util.DeviceGattInfo
import com.cytador.kkbms.assistant.util.TimerManager
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * watchdogForTimeout is a TimerManager id that is cleared once a connect outcome is reached;
 * manager supplies the callbacks, gattList and lastTime, while atThis receives gatt and bleDevice.
 */
internal class ConnectGattCallback(private val manager: BleDataManager,
                                   private val continuation: CancellableContinuation<Boolean>,
                                   private val watchdogForTimeout: Int, private val  atThis:BleDataManager): BleGattCallback() {

    override fun onStartConnect() {
        manager.callback?.onStartConnect()
        manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_READY)
    }

    override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
        Log.d("onConnectFail","${bleDevice.toString()}  $exception")
        // A second resume on this continuation would throw, so once a watchdog or another event
        // has resumed it, these callbacks and the timer clear are skipped.
        if (continuation.isActive) {
            continuation.resume(false)
            manager.callback?.onConnectFail()
            manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UNKNOWN)
            TimerManager.clearTimeout(watchdogForTimeout)
        }
    }

    override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
        /**
         *  获取 ble 名称, 初始化 gatt 列表
         */
        try {
            val nameStr = bleDevice.name
            // The DeviceGattInfo is created only when no gattStore exists yet, so an existing
            // store is kept across connections.
            val infoGatt = BmsInfoMainConfig.device.gattStore?: DeviceGattInfo(gatt, nameStr)
            if (BmsInfoMainConfig.device.gattStore == null) {
                BmsInfoMainConfig.device.gattStore = infoGatt
            }
            XLog.d("BT::NAME  ::-------->  $nameStr")
            BmsInfoMainConfig.setBleName(nameStr)
            bConfig.sendDeviceHeartbeat()
            // Only negative RSSI values are forwarded; zero or positive readings are dropped.
            if (bleDevice.rssi < 0) {
                manager.callback?.onRssi(bleDevice.rssi.toInt())
            }

            //gatt 的初始化
            if (manager.gattList.isEmpty()) {
                // Services are classified only while gattList is empty, so on a later connect the
                // stored list is reported unchanged.
                val list = BleReadyGattListManager.filterGattList(gatt.services)

                // 记录设备是否支持 2A00 特征
                if (!BmsInfoMainConfig.device.isDevice2A00Feature) {
                    if (is2A00Feature(gatt.services)) {
                        BmsInfoMainConfig.device.isDevice2A00Feature = true
                    }
                }

                // Both branches return, which skips the resume at the end of the method; the
                // continuation then stays pending until the watchdog or a disconnect resumes it.
                if (list.size<=3){
                    if(BleReadyGattListManager.filterGattAllList(gatt.services).isNotEmpty() && !BmsInfoMainConfig.device.isSkipBasedRS485Test){
                        BmsInfoMainConfig.device.deviceBasedTower = false
                        IpcMain.stopBms()
                        IpcMain.sendBmsState(STATE_CODE_BMS_DEVICE.BMS_DEVICE_AGREEMENT_CHANGE)
                        return
                    }else{
                        manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UUID_UNKNOWN)
                        IpcMain.stopBms()
                        return
                    }
                }else{
                    // 塔式设备
                    BmsInfoMainConfig.device.deviceBasedTower = true
                    bConfig.isUserAsTower = true
                    manager.gattList.addAll(list)
                }
            }
            if (manager.gattList.isNotEmpty()) {
                manager.callback?.onGattList(manager.gattList)
            }

            // onDisConnected later reads atThis.bleDevice for its RSSI request.
            atThis.apply {
                this.gatt = gatt
                this.bleDevice = bleDevice
            }
            manager.lastTime.set(System.currentTimeMillis())
            if (continuation.isActive) {
                manager.callback?.onConnectSuccess()
                if (manager.gattList.isEmpty()) {
                    manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_FAIL)

                } else {
                    manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_START)
                    //进入密码验证流程
                }
                TimerManager.clearTimeout(watchdogForTimeout)
            }
        }catch (e:Exception){
            if (continuation.isActive){
                continuation.resume(false)
            }
        }
        // Reached after the try finishes or its catch has already resumed with false; the isActive
        // check stops a second resume, which would throw.
        if (continuation.isActive){
            continuation.resume(true)
        }
    }

    override fun onDisConnected(
        isActiveDisConnected: Boolean,
        device: BleDevice,
        gatt: BluetoothGatt,
        status: Int
    ) {
        try {
            Log.d("onDisConnected","${manager.bleDevice.toString()}  $gatt $status $isActiveDisConnected")
            // The RSSI result arrives through this callback, separately from the cleanup below.
            atThis.bleManager?.readRssi(atThis.bleDevice!! ,object :BleRssiCallback(){
                override fun onRssiSuccess(rssi: Int) {
                    // For example, -60 sends a heartbeat and reports -60, -105 is reported without
                    // a heartbeat, and 5 does neither.
                    if (rssi in -99..-1) {
                        bConfig.sendDeviceHeartbeat()
                    }
                    if (rssi > 0) return
                    manager.callback?.onRssi(rssi)
                }
                override fun onRssiFailure(exception: BleException) {}
            })
            if (continuation.isActive) continuation.resume(false)
            if (atThis.gatt==null) atThis.gatt = gatt
            if (atThis.bleDevice == null) atThis.bleDevice = manager.bleDevice
            manager.callback?.onDisConnected()
            // A disconnect the app requested reports DISCONNECTED; any other disconnect is
            // reported as a GATT authentication failure.
            if (isActiveDisConnected) {
                manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_DISCONNECTED)
            } else {
                manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_GATT_FAIL)
            }
            BleDataManager.removeWorkMacAddress(atThis.macAddressStr)
            manager.stopWatchdog()
            manager.stop("onDisConnected< isActiveDisConnected: $isActiveDisConnected   $status >")
        }catch (e:Exception){
            // Only the flags are logged, and any steps after the throwing call are skipped.
            Log.e("BleDataManager","onDisConnected< isActiveDisConnected: $isActiveDisConnected   $status >")
        }
    }

}
