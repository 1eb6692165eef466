/*
 * Tracks the link state and signal strength of one BLE device using the Nordic BleManager base
 * class. connect(macAddress) resolves the address through the system Bluetooth adapter and
 * enqueues a timed connect, and an atomic flag blocks repeat connects until a failure, a
 * disconnect or stop() clears it. The observer registered in init turns each link event into a
 * STATE_CODE_BMS_DEVICE value stored in the shared BmsInfoMainConfig, then pushes it with
 * putNavRemote(). readRssiInfo() stores and pushes the RSSI, or on failure maps the status to a
 * state code and reports an RSSI of 0.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import java.util.concurrent.atomic.AtomicBoolean
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.observer.ConnectionObserver

class OnlyGetBleDeviceInfo (context: Context): BleManager(context) {
    /**
     * True from the moment a connect is enqueued until the connect fails, the link goes down, or
     * stop(). While
     * true, connect(macAddress) does nothing.
     */
    private var mIsActive = AtomicBoolean(false)
    private val isActive get() = mIsActive.get()
    private fun setActive(value: Boolean) {
        mIsActive.set(value)
    }
    val handler = Handler(Looper.getMainLooper())
    /**
     * Remote device resolved by the last accepted connect(macAddress); stop() resets it to null.
     */
    var device: BluetoothDevice? = null
    /**
     * Clears the device and the flag, so the next connect(macAddress) is accepted even if no
     * disconnect callback arrives.
     */
    fun stop() {
        disconnect()
        close()
        device = null
        setActive(false)
    }
    @SuppressLint("MissingPermission")
    fun connect(macAddress: String) {
        // A call made while a connect is queued or the link is up is dropped, not queued a second
        // time.
        if (isActive) return
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
        // With no manager or adapter the call returns before the flag is set, so a later call can
        // retry.
        val bluetoothAdapter = bluetoothManager?.adapter?:return
        device = bluetoothAdapter.getRemoteDevice(macAddress)?:return
        val mdevice = device?:return
        // The timeout is in milliseconds; if the link is not up within 2 s, the library reports it
        // through onDeviceFailedToConnect.
        connect(mdevice)
            .timeout(2000)
            .enqueue()
        // The flag is raised only after the request is enqueued.
        setActive(true)
    }
    // Maps a request failure status to the BMS device state code
    private fun statusToStateCode(status: Int): STATE_CODE_BMS_DEVICE {
        // Example: -5 gives CONNECT_TIMEOUT, -3 and -8 both give UUID_UNKNOWN, and an unlisted
        // value such as -9 gives UNKNOWN.
        return when (status) {
            -100 -> STATE_CODE_BMS_DEVICE.BLUETOOTH_IS_DISABLED
            -8 -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UUID_UNKNOWN
            -7 -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_DISCONNECT_START
            -6 -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_ROGUE
            -5 -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_TIMEOUT
            -4 -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_GATT_FAIL
            -3 -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UUID_UNKNOWN
            -2 -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_FAIL
            -1 -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_DISCONNECTED
            else -> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_UNKNOWN
        }
    }
    init {
        setConnectionObserver(object : ConnectionObserver {
            override fun onDeviceConnecting(device: BluetoothDevice) {
                Log.d("BLE %s","正在连接: ${device.address}")
                try {
                    // Anything thrown while reading the name is swallowed, so the state update
                    // below still runs.
                    BmsInfoMainConfig.setBleName(device.name)
                }catch (e: Throwable){

                }
                // A connect that starts right after a disconnect began is reported as a reconnect.
                // Example: the state is CONNECT_DISCONNECT_START, so it becomes RECONNECTING; from
                // DISCONNECTED it becomes CONNECTING.
                BmsInfoMainConfig.deviceStatusCode = when(BmsInfoMainConfig.deviceStatusCode){
                    STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_DISCONNECT_START ->
                        STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_RECONNECTING
                    else-> STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTING
                }
                BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
            }

            override fun onDeviceConnected(device: BluetoothDevice) {
                Log.d("BLE %s","已连接: ${device.address}")
                try {
                    BmsInfoMainConfig.setBleName(device.name)
                }catch (e: Throwable){

                }
                BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
                BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
            }

            override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
                Log.d("BLE %s","连接失败 ")
                setActive(false)
                // The same code is stored whatever the reason value is.
                BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_GATT_FAIL
                BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
            }

            // Sets CONNECTED again after the library finishes setting up the link, refreshing the
            // name as well.
            override fun onDeviceReady(device: BluetoothDevice) {
                try {
                    BmsInfoMainConfig.setBleName(device.name)
                } catch (e: Throwable) {

                }
                BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
                BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
            }

            override fun onDeviceDisconnecting(device: BluetoothDevice) {
                // The flag is cleared here, on a failed connect, on disconnect and in stop(), so
                // connect(macAddress) is accepted again once a disconnect begins.
                setActive(false)
                BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_DISCONNECT_START
                BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
                XLog.i("BLE %s","正在断开连接: ")
            }

            override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
                setActive(false)
                BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_DISCONNECTED
                BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
            }
        })
    }
    fun readRssiInfo(){
        readRssi()
            .with { bleDevice, rssi ->
                try {
                    BmsInfoMainConfig.setBleName(bleDevice.name)
                    // The RSSI is stored before putRssiRemote() so the push carries the new value.
                    BmsInfoMainConfig.bluetoothRssi = rssi
                    BmsInfoMainConfig.bmsInfoStrings?.putRssiRemote()
                }catch (e: Throwable){

                }
            }
            .fail { _, status ->
                BmsInfoMainConfig.deviceStatusCode = statusToStateCode(status)
                BmsInfoMainConfig.bluetoothRssi = 0
                BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
                BmsInfoMainConfig.bmsInfoStrings?.putRssiRemote()
            }
            .enqueue()
    }
}
