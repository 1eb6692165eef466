/*
 * Opens a BLE link to a BMS behind an RS485 bridge and sets up the command polling for it.
 * connectBleFromRs485 registers an observer that writes each link event into
 * BmsInfoMainConfig.deviceStatusCode and publishes it with putNavRemote. It then builds three
 * Rs485BleSendCommandQueue instances, which the observer pauses and resumes. The start-up queue
 * runs first. Its quit callback discards it and starts the fast and lazy queues, and from then on
 * onDeviceReady resumes those two directly.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.bluetooth.BluetoothDevice
import android.content.Context

import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bBmsRs485BleManager
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.util.isValidUUID

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import no.nordicsemi.android.ble.observer.ConnectionObserver

/**
 * Returns null both when isValidUUID rejects the string and when parsing throws, so callers need
 * only a null check.
 */
fun fromUUIDString(uuid:String): UUID? {
    try{
        if(uuid.isValidUUID()){
            return UUID.fromString(uuid)
        }
    }
    catch (_:Exception){
    }

    return  null;
}
fun connectBleFromRs485(context: Context,macAddress:String) {
    var initOK = AtomicBoolean(false);
    var device = BmsInfoMainConfig.getDevice(macAddress);
    // The observer below captures these variables and reads them when it runs. They are assigned
    // only after connect(), so every callback uses safe calls, and they stay null for good if the
    // early return is taken.
    var SendCMDQueueLazy :Rs485BleSendCommandQueue?  = null //慢数据
    var SendCMDQueueFast : Rs485BleSendCommandQueue? = null //实时数据
    var SendCMDQueueInit: Rs485BleSendCommandQueue? = null //InitOK
    bBmsRs485BleManager?.setConnectionObserver(object :ConnectionObserver{
        override fun onDeviceConnecting(device: BluetoothDevice) {
            XLog.i("BLE %s","正在连接: ${device.address}")
            // A connect attempt that follows a started disconnect is reported as a reconnect; any
            // other attempt is reported as a plain connect.
            BmsInfoMainConfig.deviceStatusCode = when (BmsInfoMainConfig.deviceStatusCode) {
                    STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_DISCONNECT_START ->STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_RECONNECTING
                    else->STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTING
                }
            BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
        }

        override fun onDeviceConnected(device: BluetoothDevice) {
            XLog.i("BLE %s","已连接: ${device.address}");
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
            BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
        }

        override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
            XLog.e("BLE %s","连接失败 ")
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_GATT_FAIL
            BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
        }

        override fun onDeviceReady(device: BluetoothDevice) {
            XLog.i("BLE %s","服务已准备好")
            bBmsRs485BleManager?.isActive = true
            // A null start-up queue means it has already quit or was never built, so the periodic
            // queues resume here. While it still exists, only it resumes, and its quit callback
            // starts the others.
            if (SendCMDQueueInit == null){
                SendCMDQueueLazy?.resume()
                SendCMDQueueFast?.resume()
            }
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
            BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
            SendCMDQueueInit?.resume()
        }

        override fun onDeviceDisconnecting(device: BluetoothDevice) {
            // The periodic queues and the start-up queue are paused here.
            SendCMDQueueLazy?.pause()
            SendCMDQueueFast?.pause()
            SendCMDQueueInit?.pause()

            bBmsRs485BleManager?.isActive = false
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_DISCONNECT_START
            BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
            XLog.i("BLE %s","正在断开连接: ")
        }

        override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
            SendCMDQueueLazy?.pause()
            SendCMDQueueFast?.pause()
            SendCMDQueueInit?.pause()

            bBmsRs485BleManager?.isActive = false
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_DISCONNECTED
            BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
            XLog.i("BLE %s","断开连接: $reason" )
        }
    })
    bBmsRs485BleManager!!.connect(macAddress);
    // With no write characteristic UUID, or with the debug query switch on, the link is still
    // connected and tracked by the observer, but no queue is built and no command is sent.
    if (device.basedRs485.writeSubUUID.isEmpty() || bConfig._debug._DEBUG_NO_BMS_QUERY){
        return
    }

    SendCMDQueueLazy = Rs485BleSendCommandQueue(bBmsRs485BleManager!!, 600)
    SendCMDQueueFast = Rs485BleSendCommandQueue(bBmsRs485BleManager!!)
    SendCMDQueueInit = Rs485BleSendCommandQueue(bBmsRs485BleManager!!, 0, false)
    // Between them, the fast and lazy queues poll all six command types that the start-up queue
    // sends.
    SendCMDQueueFast!!.setCommandQueue(listOf(
        TowerBms485Code2.CM_ANALOG_C2 to 1300L,
        TowerBms485Code2.CM_SWITCHING to 1500L,
        TowerBms485Code2.CM_ANALOG to 1500L
    ))
    SendCMDQueueLazy!!.setCommandQueue(listOf(
        TowerBms485Code2.CM_DEVICE_SN_NAME to 2000L,
        TowerBms485Code2.CM_CAPACITIES to 3500L,
        TowerBms485Code2.CM_THRESHOLD_CONFIG to 5500L,
    ))
    // This list has eleven entries. CM_THRESHOLD_CONFIG appears four times, and CM_ANALOG_C2 and
    // CM_ANALOG twice each.
    SendCMDQueueInit!!.setCommandQueue(listOf(
        TowerBms485Code2.CM_DEVICE_SN_NAME to 800L,
        TowerBms485Code2.CM_ANALOG_C2 to 800L,
        TowerBms485Code2.CM_ANALOG to 800L,
        TowerBms485Code2.CM_SWITCHING to 800L,
        TowerBms485Code2.CM_CAPACITIES to 1800L,
        TowerBms485Code2.CM_THRESHOLD_CONFIG to 1800L,
        TowerBms485Code2.CM_ANALOG_C2 to 1800L,
        TowerBms485Code2.CM_ANALOG to 800L,
        TowerBms485Code2.CM_THRESHOLD_CONFIG to 1800L,
        TowerBms485Code2.CM_THRESHOLD_CONFIG to 1800L,
        TowerBms485Code2.CM_THRESHOLD_CONFIG to 1800L,

    ))

    // Setting SendCMDQueueInit to null makes later onDeviceReady calls resume the periodic queues
    // themselves. If the link is inactive when this runs, the resume is skipped and left to the
    // next onDeviceReady.
    SendCMDQueueInit!!.queueQuitCallBack = {
        XLog.i("Send Command Queue Init Quit")
        SendCMDQueueInit = null;
        initOK.set(true)
        if (bBmsRs485BleManager?.isActive == true) {
            SendCMDQueueFast!!.resume()
            SendCMDQueueLazy!!.resume()
        }
    }
}
