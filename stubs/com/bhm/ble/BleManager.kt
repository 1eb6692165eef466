// Replacement for BleCore (com.bhm.ble), which is not served: only the members this project
// calls, built on Android's BluetoothAdapter, BluetoothDevice.connectGatt and BluetoothGatt
// (reads, writes, notifications, MTU, RSSI). Callbacks run on the main thread, as in BleCore.
package com.bhm.ble

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bhm.ble.attribute.BleOptions
import com.bhm.ble.callback.BleConnectCallback
import com.bhm.ble.callback.BleMtuChangedCallback
import com.bhm.ble.callback.BleNotifyCallback
import com.bhm.ble.callback.BleReadCallback
import com.bhm.ble.callback.BleRssiCallback
import com.bhm.ble.callback.BleWriteCallback
import com.bhm.ble.data.BleConnectFailType
import com.bhm.ble.data.BleDescriptorGetType
import com.bhm.ble.device.BleDevice
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("MissingPermission")
class BleManager private constructor() {
    private var context: Application? = null
    private var options = BleOptions.builder().build()
    private val handler = Handler(Looper.getMainLooper())
    private val links = ConcurrentHashMap<String, Link>()

    private val adapter: BluetoothAdapter?
        get() = (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: BluetoothAdapter.getDefaultAdapter()

    val isBleSupport: Boolean get() = adapter != null

    val isBleEnable: Boolean get() = adapter?.isEnabled == true

    val allConnectedDevice: MutableList<BleDevice>?
        get() = links.values.filter { it.connected }.map { it.bleDevice }.toMutableList()

    fun init(context: Application, option: BleOptions? = null) {
        this.context = context
        option?.let { options = it }
    }

    fun connect(address: String, isForceConnect: Boolean = false, bleConnectCallback: BleConnectCallback.() -> Unit) {
        val callback = BleConnectCallback().apply(bleConnectCallback)
        val bluetoothAdapter = adapter
        val device = runCatching { bluetoothAdapter?.getRemoteDevice(address.uppercase()) }.getOrNull()
        val bleDevice = BleDevice(device, device?.let { runCatching { it.name }.getOrNull() }, address.uppercase(), 0)
        val fail: BleConnectFailType? = when {
            bluetoothAdapter == null -> BleConnectFailType.UnSupportBle
            !bluetoothAdapter.isEnabled -> BleConnectFailType.BleDisable
            device == null -> BleConnectFailType.NullableBluetoothDevice
            else -> null
        }
        if (fail != null) {
            callback.fail?.invoke(bleDevice, fail)
            return
        }
        links[bleDevice.deviceAddress!!]?.let {
            if (it.connected) {
                callback.success?.invoke(it.bleDevice, it.gatt)
                return
            }
            if (!isForceConnect) {
                callback.fail?.invoke(bleDevice, BleConnectFailType.AlreadyConnecting)
                return
            }
            it.gatt?.close()
        }
        val link = Link(bleDevice, callback)
        links[bleDevice.deviceAddress] = link
        callback.start?.invoke(bleDevice)
        handler.postDelayed(link.connectTimeout, options.connectMillisTimeOut)
        link.gatt = device!!.connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE)
    }

    fun isConnected(bleDevice: BleDevice?) = bleDevice?.deviceAddress?.let { isConnected(it) } == true

    fun isConnected(address: String) = links[address.uppercase()]?.connected == true

    private fun link(bleDevice: BleDevice) = bleDevice.deviceAddress?.let { links[it.uppercase()] }

    fun writeData(
        bleDevice: BleDevice, serviceUUID: String, writeUUID: String, data: ByteArray, writeType: Int?,
        bleWriteCallback: BleWriteCallback.() -> Unit
    ) {
        val callback = BleWriteCallback().apply(bleWriteCallback)
        val link = link(bleDevice)
        val c = link?.characteristic(serviceUUID, writeUUID)
        if (link == null || c == null) {
            callback.fail?.invoke(bleDevice, 1, 1, IllegalStateException("characteristic not found: $writeUUID"))
            callback.complete?.invoke(bleDevice, false)
            return
        }
        link.writes[c.uuid] = data to callback
        val type = writeType ?: BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val ok = if (Build.VERSION.SDK_INT >= 33) {
            link.gatt!!.writeCharacteristic(c, data, type) == 0
        } else {
            @Suppress("DEPRECATION")
            c.writeType = type
            @Suppress("DEPRECATION")
            c.setValue(data) && link.gatt!!.writeCharacteristic(c)
        }
        if (!ok) link.writeDone(c.uuid, BluetoothGatt.GATT_FAILURE)
    }

    fun readData(bleDevice: BleDevice, serviceUUID: String, readUUID: String, bleReadCallback: (BleReadCallback) -> Unit) {
        val callback = BleReadCallback().also(bleReadCallback)
        val link = link(bleDevice)
        val c = link?.characteristic(serviceUUID, readUUID)
        if (link == null || c == null) {
            callback.fail?.invoke(bleDevice, IllegalStateException("characteristic not found: $readUUID"))
            return
        }
        link.reads[c.uuid] = callback
        if (!link.gatt!!.readCharacteristic(c)) {
            link.reads.remove(c.uuid)
            callback.fail?.invoke(bleDevice, IllegalStateException("readCharacteristic failed: $readUUID"))
        }
    }

    fun notify(
        bleDevice: BleDevice, serviceUUID: String, notifyUUID: String, bleDescriptorGetType: BleDescriptorGetType,
        bleNotifyCallback: (BleNotifyCallback) -> Unit
    ) {
        val callback = BleNotifyCallback().also(bleNotifyCallback)
        val link = link(bleDevice)
        val c = link?.characteristic(serviceUUID, notifyUUID)
        if (link == null || c == null || !link.gatt!!.setCharacteristicNotification(c, true)) {
            callback.fail?.invoke(bleDevice, notifyUUID, IllegalStateException("setCharacteristicNotification failed: $notifyUUID"))
            return
        }
        link.notifies[c.uuid] = callback
        val value = if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        val descriptors = descriptors(c, bleDescriptorGetType)
        if (descriptors.isEmpty()) {
            callback.success?.invoke(bleDevice, notifyUUID)
            return
        }
        link.pendingDescriptors[c.uuid] = descriptors.size
        descriptors.forEach { link.writeDescriptor(it, value) }
    }

    fun stopNotify(bleDevice: BleDevice, serviceUUID: String, notifyUUID: String, bleDescriptorGetType: BleDescriptorGetType): Boolean? {
        val link = link(bleDevice) ?: return false
        val c = link.characteristic(serviceUUID, notifyUUID) ?: return false
        link.notifies.remove(c.uuid)
        descriptors(c, bleDescriptorGetType).forEach { link.writeDescriptor(it, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) }
        return link.gatt!!.setCharacteristicNotification(c, false)
    }

    private fun descriptors(c: BluetoothGattCharacteristic, type: BleDescriptorGetType) = when (type) {
        BleDescriptorGetType.AllDescriptor -> c.descriptors.toList()
        BleDescriptorGetType.Default -> listOfNotNull(c.getDescriptor(CLIENT_CONFIG))
    }

    fun setMtu(bleDevice: BleDevice, mtu: Int, bleMtuChangedCallback: BleMtuChangedCallback.() -> Unit) {
        val callback = BleMtuChangedCallback().apply(bleMtuChangedCallback)
        val link = link(bleDevice)
        if (link == null || !link.gatt!!.requestMtu(mtu)) {
            callback.fail?.invoke(bleDevice, IllegalStateException("requestMtu failed"))
            return
        }
        link.mtu = callback
    }

    fun readRssi(bleDevice: BleDevice, bleRssiCallback: (BleRssiCallback) -> Unit) {
        val callback = BleRssiCallback().also(bleRssiCallback)
        val link = link(bleDevice)
        if (link == null || !link.gatt!!.readRemoteRssi()) {
            callback.fail?.invoke(bleDevice, IllegalStateException("readRemoteRssi failed"))
            return
        }
        link.rssi = callback
    }

    /** Ends a connection attempt that has not succeeded yet. */
    fun stopConnect(bleDevice: BleDevice) {
        link(bleDevice)?.takeIf { !it.connected }?.let {
            handler.removeCallbacks(it.connectTimeout)
            links.remove(bleDevice.deviceAddress!!.uppercase(), it)
            it.gatt?.disconnect()
            it.gatt?.close()
        }
    }

    fun disConnect(bleDevice: BleDevice) {
        bleDevice.deviceAddress?.let { disConnect(it) }
    }

    fun disConnect(address: String) {
        links[address.uppercase()]?.let {
            it.activeDisconnect = true
            it.callback.disConnecting?.invoke(true, it.bleDevice, it.gatt, 0)
            it.gatt?.disconnect()
        }
    }

    fun disConnectAll() {
        links.keys.toList().forEach { disConnect(it) }
    }

    fun closeAll() {
        links.values.forEach {
            handler.removeCallbacks(it.connectTimeout)
            it.gatt?.close()
        }
        links.clear()
    }

    private inner class Link(var bleDevice: BleDevice, val callback: BleConnectCallback) : BluetoothGattCallback() {
        var gatt: BluetoothGatt? = null
        @Volatile var connected = false
        @Volatile var activeDisconnect = false
        val reads = ConcurrentHashMap<UUID, BleReadCallback>()
        val writes = ConcurrentHashMap<UUID, Pair<ByteArray, BleWriteCallback>>()
        val notifies = ConcurrentHashMap<UUID, BleNotifyCallback>()
        val pendingDescriptors = ConcurrentHashMap<UUID, Int>()
        var mtu: BleMtuChangedCallback? = null
        var rssi: BleRssiCallback? = null
        val connectTimeout = Runnable {
            if (!connected && links.remove(bleDevice.deviceAddress!!, this)) {
                gatt?.disconnect()
                gatt?.close()
                callback.fail?.invoke(bleDevice, BleConnectFailType.ConnectTimeOut)
            }
        }

        fun characteristic(service: String, uuid: String): BluetoothGattCharacteristic? = runCatching {
            gatt?.getService(UUID.fromString(service))?.getCharacteristic(UUID.fromString(uuid))
        }.getOrNull()

        fun writeDescriptor(d: BluetoothGattDescriptor, value: ByteArray) {
            if (Build.VERSION.SDK_INT >= 33) gatt!!.writeDescriptor(d, value)
            else {
                @Suppress("DEPRECATION")
                d.value = value
                @Suppress("DEPRECATION")
                gatt!!.writeDescriptor(d)
            }
        }

        fun writeDone(uuid: UUID, status: Int) {
            val (data, cb) = writes.remove(uuid) ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) cb.success?.invoke(bleDevice, 1, 1, data)
            else cb.fail?.invoke(bleDevice, 1, 1, IllegalStateException("write failed, status=$status"))
            cb.complete?.invoke(bleDevice, status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    handler.removeCallbacks(connectTimeout)
                    links.remove(bleDevice.deviceAddress!!, this)
                    g.close()
                    if (connected) {
                        connected = false
                        callback.disConnected?.invoke(activeDisconnect, bleDevice, g, status)
                    } else {
                        callback.fail?.invoke(bleDevice, BleConnectFailType.ConnectException(IllegalStateException("status=$status")))
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                handler.removeCallbacks(connectTimeout)
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true
                    bleDevice = bleDevice.copy(deviceInfo = g.device, deviceName = runCatching { g.device.name }.getOrNull())
                    callback.success?.invoke(bleDevice, g)
                } else {
                    g.disconnect()
                }
            }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            handler.post {
                val cb = reads.remove(c.uuid) ?: return@post
                if (status == BluetoothGatt.GATT_SUCCESS) cb.success?.invoke(bleDevice, value)
                else cb.fail?.invoke(bleDevice, IllegalStateException("read failed, status=$status"))
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            onCharacteristicRead(g, c, c.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            handler.post { writeDone(c.uuid, status) }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            val data = value.copyOf()
            handler.post { notifies[c.uuid]?.changed?.invoke(bleDevice, c, data) }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            onCharacteristicChanged(g, c, c.value ?: ByteArray(0))
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            handler.post {
                val uuid = d.characteristic.uuid
                val cb = notifies[uuid] ?: return@post
                val left = pendingDescriptors[uuid] ?: return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    pendingDescriptors.remove(uuid)
                    notifies.remove(uuid)
                    cb.fail?.invoke(bleDevice, uuid.toString(), IllegalStateException("descriptor write failed, status=$status"))
                } else if (left <= 1) {
                    pendingDescriptors.remove(uuid)
                    cb.success?.invoke(bleDevice, uuid.toString())
                } else {
                    pendingDescriptors[uuid] = left - 1
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, value: Int, status: Int) {
            handler.post {
                val cb = mtu ?: return@post
                mtu = null
                if (status == BluetoothGatt.GATT_SUCCESS) cb.changed?.invoke(bleDevice, value)
                else cb.fail?.invoke(bleDevice, IllegalStateException("mtu failed, status=$status"))
            }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, value: Int, status: Int) {
            handler.post {
                val cb = rssi ?: return@post
                rssi = null
                bleDevice = bleDevice.copy(rssi = value)
                if (status == BluetoothGatt.GATT_SUCCESS) cb.success?.invoke(bleDevice, value)
                else cb.fail?.invoke(bleDevice, IllegalStateException("rssi failed, status=$status"))
            }
        }
    }

    companion object {
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val instance = BleManager()

        @JvmStatic
        fun get() = instance
    }
}
