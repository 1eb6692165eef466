// Replacement for FastBle (com.clj.fastble), which is not served: only the members this project
// calls, built on Android's BluetoothAdapter, BluetoothLeScanner and BluetoothGatt. Results are
// handed to the callbacks on the main thread, as FastBle does.
package com.clj.fastble

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("MissingPermission")
class BleManager private constructor() {
    private var context: Application? = null
    private var scanRule = BleScanRuleConfig.Builder().build()
    private var operateTimeout = 5000
    private val handler = Handler(Looper.getMainLooper())
    private val links = ConcurrentHashMap<String, Link>()
    private var scanCallback: ScanCallback? = null
    private var finishScan: Runnable? = null

    var scanSate = BleScanState.STATE_IDLE
        private set

    private val adapter: BluetoothAdapter?
        get() = (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: BluetoothAdapter.getDefaultAdapter()

    val isBlueEnable: Boolean get() = adapter?.isEnabled == true

    val allConnectedDevice: List<BleDevice> get() = links.values.filter { it.connected }.map { it.bleDevice }

    fun init(app: Application) {
        context = app
    }

    fun enableLog(enable: Boolean) = this

    fun setReConnectCount(count: Int, interval: Long) = this

    fun setOperateTimeout(timeout: Int) = apply { operateTimeout = timeout }

    fun initScanRule(config: BleScanRuleConfig) {
        scanRule = config
    }

    fun enableBluetooth() {
        adapter?.enable()
    }

    fun scan(callback: BleScanCallback) {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null || scanSate != BleScanState.STATE_IDLE) {
            callback.onScanStarted(false)
            return
        }
        val found = mutableListOf<BleDevice>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                handler.post {
                    if (scanCallback !== this) return@post
                    val device = BleDevice(result.device, result.rssi)
                    callback.onLeScan(device)
                    if (found.none { it.mac == device.mac }) {
                        found.add(device)
                        callback.onScanning(device)
                    }
                }
            }
        }
        val finish = object : Runnable {
            override fun run() {
                if (finishScan !== this) return
                finishScan = null
                scanCallback = null
                handler.removeCallbacks(this)
                runCatching { scanner.stopScan(cb) }
                scanSate = BleScanState.STATE_IDLE
                callback.onScanFinished(found.toMutableList())
            }
        }
        scanCallback = cb
        finishScan = finish
        scanSate = BleScanState.STATE_SCANNING
        callback.onScanStarted(true)
        scanner.startScan(cb)
        handler.postDelayed(finish, scanRule.scanTimeOut)
    }

    fun cancelScan() {
        finishScan?.run()
    }

    fun connect(mac: String, callback: BleGattCallback): BluetoothGatt? =
        connect(BleDevice(adapter!!.getRemoteDevice(mac.uppercase()), 0), callback)

    fun connect(bleDevice: BleDevice, callback: BleGattCallback): BluetoothGatt? {
        callback.onStartConnect()
        if (!isBlueEnable) {
            callback.onConnectFail(bleDevice, BleException(102, "Bluetooth not enable!"))
            return null
        }
        val link = Link(bleDevice, callback)
        links.put(bleDevice.mac.uppercase(), link)?.gatt?.close()
        link.gatt = bleDevice.device.connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE)
        return link.gatt
    }

    fun isConnected(mac: String) = links[mac.uppercase()]?.connected == true

    fun disconnect(bleDevice: BleDevice) {
        links[bleDevice.mac.uppercase()]?.let {
            it.activeDisconnect = true
            it.gatt?.disconnect()
        }
    }

    fun disconnectAllDevice() {
        links.values.forEach { disconnect(it.bleDevice) }
    }

    fun destroy() {
        disconnectAllDevice()
        links.values.forEach { it.gatt?.close() }
        links.clear()
    }

    fun read(bleDevice: BleDevice, uuidService: String, uuidRead: String, callback: BleReadCallback) {
        val link = links[bleDevice.mac.uppercase()]
        val c = link?.characteristic(uuidService, uuidRead)
        if (link == null || c == null) {
            callback.onReadFailure(BleException(101, "this characteristic not support read!"))
            return
        }
        link.reads[c.uuid] = callback
        link.timeout(c.uuid) { link.reads.remove(c.uuid)?.onReadFailure(BleException(100, "Timeout Exception Occurred!")) }
        if (!link.gatt!!.readCharacteristic(c)) {
            link.reads.remove(c.uuid)?.onReadFailure(BleException(101, "gatt readCharacteristic fail"))
        }
    }

    fun write(bleDevice: BleDevice, uuidService: String, uuidWrite: String, data: ByteArray, callback: BleWriteCallback) {
        val link = links[bleDevice.mac.uppercase()]
        val c = link?.characteristic(uuidService, uuidWrite)
        if (link == null || c == null) {
            callback.onWriteFailure(BleException(101, "this characteristic not support write!"))
            return
        }
        link.writes[c.uuid] = data to callback
        link.timeout(c.uuid) { link.writes.remove(c.uuid)?.second?.onWriteFailure(BleException(100, "Timeout Exception Occurred!")) }
        val ok = if (Build.VERSION.SDK_INT >= 33) {
            link.gatt!!.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == 0
        } else {
            @Suppress("DEPRECATION")
            c.setValue(data) && link.gatt!!.writeCharacteristic(c)
        }
        if (!ok) link.writes.remove(c.uuid)?.second?.onWriteFailure(BleException(101, "gatt writeCharacteristic fail"))
    }

    fun readRssi(bleDevice: BleDevice?, callback: BleRssiCallback) {
        val link = bleDevice?.let { links[it.mac.uppercase()] }
        if (link == null || !link.gatt!!.readRemoteRssi()) {
            callback.onRssiFailure(BleException(101, "gatt readRemoteRssi fail"))
            return
        }
        link.rssi = callback
    }

    private inner class Link(val bleDevice: BleDevice, val callback: BleGattCallback) : BluetoothGattCallback() {
        var gatt: BluetoothGatt? = null
        @Volatile var connected = false
        @Volatile var activeDisconnect = false
        val reads = ConcurrentHashMap<UUID, BleReadCallback>()
        val writes = ConcurrentHashMap<UUID, Pair<ByteArray, BleWriteCallback>>()
        var rssi: BleRssiCallback? = null

        fun characteristic(service: String, uuid: String): BluetoothGattCharacteristic? = runCatching {
            gatt?.getService(UUID.fromString(service))?.getCharacteristic(UUID.fromString(uuid))
        }.getOrNull()

        fun timeout(uuid: UUID, onTimeout: () -> Unit) {
            handler.postDelayed({ onTimeout() }, operateTimeout.toLong().coerceAtLeast(1000L))
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) onServicesDiscovered(g, BluetoothGatt.GATT_FAILURE)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    links.remove(bleDevice.mac.uppercase(), this)
                    g.close()
                    if (connected) {
                        connected = false
                        callback.onDisConnected(activeDisconnect, bleDevice, g, status)
                    } else {
                        callback.onConnectFail(bleDevice, BleException(101, "Gatt Exception Occurred! status=$status"))
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true
                    callback.onConnectSuccess(bleDevice, g, status)
                } else {
                    g.disconnect()
                }
            }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            handler.post {
                val cb = reads.remove(c.uuid) ?: return@post
                if (status == BluetoothGatt.GATT_SUCCESS) cb.onReadSuccess(value)
                else cb.onReadFailure(BleException(101, "Gatt Exception Occurred! status=$status"))
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            onCharacteristicRead(g, c, c.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            handler.post {
                val (data, cb) = writes.remove(c.uuid) ?: return@post
                if (status == BluetoothGatt.GATT_SUCCESS) cb.onWriteSuccess(1, 1, data)
                else cb.onWriteFailure(BleException(101, "Gatt Exception Occurred! status=$status"))
            }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, value: Int, status: Int) {
            handler.post {
                val cb = rssi ?: return@post
                rssi = null
                bleDevice.rssi = value
                if (status == BluetoothGatt.GATT_SUCCESS) cb.onRssiSuccess(value)
                else cb.onRssiFailure(BleException(101, "Gatt Exception Occurred! status=$status"))
            }
        }
    }

    companion object {
        private val instance = BleManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
