package com.cytador.kkbms.assistant.util.ConnectCore

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.cytador.kkbms.assistant.ui.containsIgnoreCase
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.diffMacAddress
import com.cytador.kkbms.assistant.util.launchInIOMainThread
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 手动判断给定 Mac 地址的蓝牙设备是否在周围
 *
 * @param targetMac 目标蓝牙设备 MAC 地址
 * @param waitTime 等待时间
 * @param onResult 回调函数，返回是否扫到指定设备
 */
@SuppressLint("MissingPermission")
fun isTargetDeviceNearby(
    targetMac: String,
    waitTime: Long = 5500L,
    onResult: (hasDevice: Boolean) -> Unit
) {
    // Makes sure onResult runs only once, whichever of the scan callbacks reports first.
    var isFound = false

    val bleManager = BleManager.getInstance()
    bleManager.scan(object : BleScanCallback() {

        override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
            // Reports false only if no matching MAC was seen before the scan ended.
            if (!isFound) {
                isFound = true
                onResult(false)
            }
        }

        override fun onLeScan(bleDevice: BleDevice) {
            // The MAC match is not case-sensitive. A match reports true once and stops the scan
            // early.
            if (containsIgnoreCase(bleDevice.mac, targetMac) && !isFound) {
                isFound = true
                onResult(true)
                bleManager.cancelScan()
            }
        }

        override fun onScanning(bleDevice: BleDevice) {
            if (containsIgnoreCase(bleDevice.mac, targetMac) && !isFound) {
                isFound = true
                onResult(true)
                bleManager.cancelScan()
            }
        }

        override fun onScanStarted(success: Boolean) {
        }

    })

    // The timer key includes the MAC, so each target address gets its own timer entry.
    Shake.set("isTargetDeviceNearby_>>>${targetMac}", waitTime) {
        if (isFound) {
            try {
                bleManager.cancelScan()
            } catch (_: Exception) {
            }
        }
    }
}


/**
 * 确保已获得扫描 BLE 及发送通知所需的最小权限集
 * 返回当前是否已满足（缺少的权限会自动弹窗申请）
 */
fun ensureBluetoothPermissions(activity: Activity): Boolean = runCatching {
    // 扫描 BLE 结果仍被系统当作位置信息的一部分对待，因此需要定位权限
    val needed = mutableListOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    // API33+ 需要通知权限
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        needed += Manifest.permission.POST_NOTIFICATIONS
    }

    // 未授予的部分重新弹窗请求
    val missing = needed.filter {
        // Checks every permission on every call, including ones granted earlier.
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isNotEmpty()) {
        // The request is asynchronous, so false is returned now. The caller must check again after
        // the user responds.
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 45326)
        return false
    }

    // Any exception while checking or requesting also yields false.
    true
}.getOrElse { false }

/**
 * 蓝牙是否已经打开
 */
fun isBluetoothEnabled(): Boolean = runCatching {
    // Any exception while reading the adapter state is treated as disabled.
    BleManager.getInstance().isBlueEnable
}.getOrElse { false }

/**
 * 获取蓝牙设备
 */
@SuppressLint("MissingPermission")
fun scanBleDevice(
    macAddress: String,
    waitTime: Long = 5500L,
    onBleDevice: (BleDevice?) -> Unit
) {

    val bleManager = BleManager.getInstance()

    val isOk = AtomicBoolean(false)

    bleManager.scan(object : BleScanCallback() {

        override fun onScanStarted(success: Boolean) {
        }

        override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
            // Skipped when a match was already delivered by onLeScan or onScanning.
            if (!isOk.get()) {
                run {
                    // This fallback accepts a matching MAC even when its name is empty, unlike the
                    // live callbacks.
                    scanResultList.forEach { result ->
                        if (macAddress.diffMacAddress(result.mac)) {
                            onBleDevice(result)
                            isOk.set(true)
                            // Leaves onScanFinished so the null result below is not delivered
                            // after a match.
                            return@onScanFinished
                        }
                    }
                }
            }
            onBleDevice(null)
            isOk.set(true)
        }

        override fun onLeScan(bleDevice: BleDevice) {
            if (macAddress.diffMacAddress(bleDevice.mac)) {
                // During the live scan, a device with an empty name is ignored. It can still be
                // picked up from the final result list.
                if (bleDevice.name.isNotEmpty()) {
                    onBleDevice(bleDevice)
                    isOk.set(true)
                    bleManager.cancelScan()
                    return
                }
            }
            if (isOk.get()) {

            }

        }

        override fun onScanning(bleDevice: BleDevice) {
            if (macAddress.diffMacAddress(bleDevice.mac)) {
                if (bleDevice.name.isNotEmpty()) {
                    onBleDevice(bleDevice)
                    isOk.set(true)
                    bleManager.cancelScan()
                    return
                }
            }
            if (isOk.get()) {

            }
        }

    })

    Shake.set("scanBleDevice::>>>${macAddress}", waitTime) {
        // getAndSet makes sure the timeout cancels the scan only once, and only if no result has
        // been marked yet.
        if (!isOk.getAndSet(true)) {
            runCatching {
                bleManager.cancelScan()
            }
        }
    }
}


/**
 * 连接蓝牙设备
 */
@SuppressLint("MissingPermission")
fun connectBleDevice(
    macAddress: String,
    onBleDevice: (BleDevice?) -> Unit,
) {
    launchInIOMainThread {
        com.bhm.ble.BleManager.get()
            .connect(macAddress, false) {
            }
    }
}

/**
 * 是否为有效设备名称
 */
fun isValidBleName(bleName: String?) = bleName?.isNotEmpty() ?: false
        && (bleName !in listOf("N/A", "NULL", "null", "unknown"))

/**
 * 获取蓝牙设备名称
 */
@android.annotation.SuppressLint("MissingPermission")
fun getBleDeviceName(context: Context, device: BluetoothDevice): String? =
    if (ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    ) device.name else null


/**
 * Same rule as the other overloads: null without BLUETOOTH_CONNECT, which BleName turns into an
 * empty string.
 */
@android.annotation.SuppressLint("MissingPermission")
fun getBleDeviceName(context: Context, device: com.bhm.ble.device.BleDevice): String? =
    if (ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    ) device.deviceName else null

@android.annotation.SuppressLint("MissingPermission")
fun getBleDeviceName(context: Context, device: BleDevice): String? =
    if (ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    ) device.name else null

/**
 * 获取蓝牙设备名称
 */
fun com.bhm.ble.device.BleDevice.BleName(context: Context) = getBleDeviceName(context, this) ?: ""

/**
 * 获取蓝牙设备名称
 */
fun BluetoothDevice.BleName(context: Context) = getBleDeviceName(context, this) ?: ""

/**
 * 获取蓝牙设备名称
 */
fun BleDevice.BleName(context: Context) = getBleDeviceName(context, this) ?: ""

/**
 * 判断是否有2A00服务号
 */
fun is2A00Feature(service: List<BluetoothGattService>): Boolean {
    service.forEach { serviceData ->
        if (serviceData.uuid.toString().contains("00001800-0000-1000-8000-00805f9b34fb", true)) {
            serviceData.characteristics.forEach { character ->
                if (character.uuid.toString()
                        .contains("00002a00-0000-1000-8000-00805f9b34fb", true)
                ) {
                    return true
                }
            }
        }
    }
    return false
}

/**
 * 转为对应的蓝牙名称
 */
fun bleByteToName(bytes: ByteArray?): String = run {
    if (bytes == null) {
        return ""
    }
    // UTF-8 解码失败时退回 ISO-8859-1，并截取第一个 '\0' 之前的部分
    val names = runCatching {
        String(bytes, Charsets.UTF_8)
    }.getOrElse {
        runCatching {
            String(bytes, Charsets.ISO_8859_1)
        }.getOrElse { "" }
    }.trim().split(0.toChar())

    // An empty array splits into a single empty string, so the result is "".
    names.firstOrNull().orEmpty()
}
