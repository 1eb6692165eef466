/*
 * Connects to a BMS over BLE with the Nordic BleManager, using read and write service and
 * characteristic UUIDs stored for the given MAC in BmsInfoMainConfig. Incoming notification
 * fragments go into an Rs485PacketReassembler, and each finished non-empty packet is handed to
 * BmsInfoMainConfig.putRs485Data. A main-looper Runnable reads RSSI every 3 seconds and writes it,
 * or a failure state code, into the shared BmsInfoMainConfig. Outgoing commands go through
 * writeWait or write, which skip sending while isSendCommandMutual is set unless forced. connect
 * starts the link, the library then calls isRequiredServiceSupported and initialize, and stop
 * tears it all down.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.util.Shake
import kotlinx.coroutines.delay
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.data.Data
import unnamed.TowerBms485TtlHelper
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class Rs485BleManager(context: Context, macAddress: String) : BleManager(context) {
    private var bluetoothGatt: BluetoothGatt? = null
    internal var notifyChar: BluetoothGattCharacteristic? = null
    internal var writeChar: BluetoothGattCharacteristic? = null
    var device: BluetoothDevice? = null
    val deviceStore = BmsInfoMainConfig.getDevice(macAddress);
    /**
     * UUIDs are resolved once, at construction; a null pair leaves that side unconfigured, and
     * isRequiredServiceSupported skips it.
     */
    private val SERVICE_UUID: UUID? = fromUUIDString(deviceStore.basedRs485.readServiceUUID)
    private val NOTIFY_UUID: UUID? = fromUUIDString(deviceStore.basedRs485.readSubUUID)
    private val SERVICE_WRITE_UUID: UUID?=fromUUIDString(deviceStore.basedRs485.writeServiceUUID)
    private val NOTIFY_WRITE_UUID: UUID?=fromUUIDString(deviceStore.basedRs485.writeSubUUID)

    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        bluetoothGatt = gatt
        // Rejects only when both sides are unconfigured, or when a configured side's
        // characteristic is missing. Example: read UUIDs set and write UUIDs null gives true with
        // writeChar null, so write() later returns without sending.
        val serviceR = SERVICE_UUID == null || NOTIFY_UUID == null
        val serviceW= SERVICE_WRITE_UUID == null || NOTIFY_WRITE_UUID==null
        if(serviceR and serviceW)
            return false
        if (!serviceR){
        val service = gatt.getService(SERVICE_UUID)
        notifyChar = service?.getCharacteristic(NOTIFY_UUID)
        if (notifyChar == null)
            return false
        }
        if(!serviceW){
            val service = gatt.getService(SERVICE_WRITE_UUID)
           writeChar = service?.getCharacteristic(NOTIFY_WRITE_UUID)
            if (writeChar == null)
                return false
        }

        return true
    }

    override fun initialize() {
        // The notification callback is registered before notifications are enabled, so no fragment
        // arrives without a handler.
        setNotificationCallback(notifyChar)
            .with { device, data ->

                val rawData = data.value ?: return@with
                packetTask.addFragment(rawData)

            }
        enableNotifications(notifyChar)
            .enqueue()
        packetTask.setCallBack {
            // Empty reassembled packets are dropped before logging and storage.
            if(it.isEmpty()) return@setCallBack
            if (bConfig._debug._DEBUG_DEBUG_BT) {
                XLog.d("${TowerBms485TtlHelper.getRs485DataType(it)}"+" -> ${TowerBms485TtlHelper.hex2str(it)}")
            }

            BmsInfoMainConfig.putRs485Data(it)
        }

       // Removing pending callbacks first keeps a repeat initialize, for example after a
       // reconnect, from starting a second polling loop.
       handler.removeCallbacks(rssiTask)
       rssiTask.run()
    }

    override fun onServerReady(server: BluetoothGattServer) {
        super.onServerReady(server)
    }

    override fun log(priority: Int, message: String) {
        // Android priorities below WARN (5) are suppressed unless Bluetooth debugging is on; WARN
        // and above always log.
        if (!bConfig._debug._DEBUG_DEBUG_BT && priority in 0 until 5) return
        if (message.contains("value: (0x) ")) {
            val msg = message.split("value: (0x) ").toMutableList()
            if (msg.size < 2) return XLog.d(message)
            // Turns the library's dash-separated hex such as "01-0A" into "01 0A".
            msg[1] = msg[1].split("-").joinToString(" ")
            XLog.d(msg.joinToString("value: (0x) "))
        } else {
            XLog.d(message)
        }
    }


    val handler = Handler(Looper.getMainLooper())
    val rssiTask = object : Runnable {
        override fun run() {
            // Skips the read and only reschedules when Shake.isset is true for this key and 2800
            // ms, and the last RSSI is in -100..0. A failure sets RSSI to 0, which is in that
            // range.
            if (Shake.isset("$macAddress::readRssi", 2800L) && (-100 <= BmsInfoMainConfig.bluetoothRssi && BmsInfoMainConfig.bluetoothRssi < 1)) {
                handler.postDelayed(this, 3000)
                return
            }
            // Without BLUETOOTH_CONNECT no read is enqueued, but the loop still reschedules itself
            // below.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                readRssi().with { device, rssi ->
                    BmsInfoMainConfig.setBleName(device.name)
                    BmsInfoMainConfig.bluetoothRssi = rssi
                    BmsInfoMainConfig.bmsInfoStrings?.putRssiRemote()
                }.fail { device, status ->
                    BmsInfoMainConfig.deviceStatusCode = statusToStateCode(status)
                    BmsInfoMainConfig.bluetoothRssi = 0
                    BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
                    BmsInfoMainConfig.bmsInfoStrings?.putRssiRemote()

                }

                    .enqueue()
            }
            handler.postDelayed(this, 3000)
        }
    }

    /**
     * Waits while a packet is still being reassembled (up to 36 polls of 100 ms), then writes.
     */
    suspend fun writeWait(
        payload: ByteArray,
        isForcedWrite: Boolean = false,
        onWith: ((BluetoothDevice, Data) -> Unit)? = null,
        onFail: ((BluetoothDevice, Int) -> Unit)? = null
    ) {
        // Unlike write(), this returns without calling onWith or onFail.
        if (!isForcedWrite && BmsInfoMainConfig.isSendCommandMutual.get()) {
            return
        }
        var i = 0
        // Polls up to 36 times at 100 ms (about 3.6 s). On the 37th check it resets the
        // reassembler and writes anyway.
        while (packetTask.isProgress()) {
            if (i > 35) {
                XLog.e("packet Task Timeout")
                packetTask.reset()
                break
            }
            delay(100)
            i++
        }
        write(payload, isForcedWrite, onWith, onFail)

    }

    fun write(
        payload: ByteArray,
        isForcedWrite: Boolean = false,
        onWith: ((BluetoothDevice, Data) -> Unit)? = null,
        onFail: ((BluetoothDevice, Int) -> Unit)? = null
    ) {
        if (!isForcedWrite && BmsInfoMainConfig.isSendCommandMutual.get()) {
            // Reports success with an empty Data without sending. If device is null, which it
            // stays unless connect(macAddress) ran, it returns with no callback at all.
            onWith?.invoke(this.device ?: return, Data())
            return
        }
        try {
            // With no write characteristic it returns silently, with neither callback.
            val char = writeChar ?: return
            writeCharacteristic(
                char, payload,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            ).fail { device, status ->
                onFail?.invoke(device, status)
                XLog.d("Write failed")
            }.with { device, data ->
                onWith?.invoke(device, data)
                if (bConfig._debug._DEBUG_DEBUG_BT) {
                    XLog.d(("Write successful  " + data.value?.toHexString()).replace("-"," "))
                }
            }
                .enqueue()
        } catch (e: Exception) {
            XLog.e("Write failed", e)
        }
    }


    /**
     * Used only in the debug log of a successful write; a null value prints as "null".
     */
    private fun ByteArray.toHexString(): String {
        return this.joinToString(" ") { String.format("%02X", it) }
    }

    /**
     * connect 蓝牙
     */
    fun connect(macAddress: String) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        device = bluetoothAdapter.getRemoteDevice(macAddress)
        device?.let {

            // autoConnect with timeout 0 waits for the device indefinitely; failed attempts are
            // retried per the bConfig count and interval.
            connect(it)
                .useAutoConnect(true)
                .timeout(0)
                .retry(bConfig.failedRetriesNumber, bConfig.reconnectionIntervalTime.toInt())
                .enqueue()
        }
    }

    /**
     * 用于析构
     */
    fun stop() {
        handler.removeCallbacks(rssiTask)
        // Stops the RSSI loop first, then disconnects, closes, clears any partial packet and marks
        // the manager inactive.
        disconnect(); close();packetTask.reset();isActive=false
    }

    /**
     * Held in an AtomicBoolean so that isActive reads and writes are thread-safe; stop() is the
     * only code shown that sets it.
     */
    private var mIsActive = AtomicBoolean(false)
    var isActive: Boolean
        get() = mIsActive.get()
        set(value) = mIsActive.set(value)
    val packetTask = Rs485PacketReassembler()


    /**
     * -100 is checked before the when. -3 and -8 both yield UUID_UNKNOWN, and any status not
     * listed yields BMS_DEVICE_STATE_UNKNOWN.
     */
    fun statusToStateCode(status: Int): STATE_CODE_BMS_DEVICE =
        if (status == -100) STATE_CODE_BMS_DEVICE.BLUETOOTH_IS_DISABLED else when (status) {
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
