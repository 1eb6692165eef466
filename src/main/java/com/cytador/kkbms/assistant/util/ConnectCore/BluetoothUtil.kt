/*
 * Wraps the FastBLE BleManager singleton so the app can request Bluetooth permissions, turn the
 * adapter on and run scans whose results fill BmsInfoMainConfig.bleDeviceLIst and its RSSI field.
 * A BluetoothUtil instance must have init called before startScan or stopScan act, and init also
 * sets the default scan rule and starts a watchdog coroutine. The top-level functions run one-off
 * scans for a single MAC and report once through a callback. Each hands Shake a key built from
 * that MAC, the wait time and a block that cancels the scan. The other helpers check permissions,
 * read device names only when BLUETOOTH_CONNECT is granted, look for the GAP Device Name
 * characteristic and decode raw name bytes.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat.getSystemService

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.scan.BleScanRuleConfig
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.diffMacAddress

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService
import android.content.Context
import androidx.core.content.ContextCompat
import com.cytador.kkbms.assistant.ui.containsIgnoreCase
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.launchInIOMainThread

/**
 * Holds the scan state for one caller; the scanned devices themselves live in the shared
 * BmsInfoMainConfig.
 */
class BluetoothUtil {
    /**
     * Assigned only inside requestBTPermission, so until that runs checkAndEnableBluetooth does
     * nothing.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private val bleManager: BleManager = BleManager.getInstance()
    /**
     * Set at the start of init and never cleared here; startScan and stopScan return early while
     * it is false.
     */
    private var isInit = false
    /**
     * Whether a scan started by this instance is running, written by the scan callbacks and
     * re-read from bleManager.scanSate when the two may disagree.
     */
    private val scanWorkIng: AtomicBoolean = AtomicBoolean(false)

    //看门狗检测
    private var watchdogScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Suspends in 2500 ms steps for as long as watchdogScope is active, and returns once
     * stopWatchdog cancels that scope.
     */
    @SuppressLint("MissingPermission")
    private suspend fun watchdogFun() {
        while (watchdogScope.isActive) {
            delay(2500)
        }
    }

    /**
     * True only when ActivityCompat reports PERMISSION_GRANTED for the single permission passed
     * in.
     */
    private fun isPermissionGranted(context: Application, permissionToCheck: String) =
        ActivityCompat.checkSelfPermission(
            context,
            permissionToCheck
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns without asking for anything if the BluetoothManager service or its adapter is
     * missing; otherwise it stores the adapter first, so a later enable request has one to check.
     */
    fun requestBTPermission(
        context: Application,
        requestBluetoothPermissionLauncher: ActivityResultLauncher<Array<String>>
    ) {
        val bluetoothManager =
            getSystemService(context, BluetoothManager::class.java) ?: return
        this.bluetoothAdapter = bluetoothManager.adapter ?: return
        // One missing permission out of the four is enough to request all four again in a single
        // launcher call.
        val isAllGranted = isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)
                && isPermissionGranted(context, Manifest.permission.BLUETOOTH_ADVERTISE)
                && isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && isPermissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
        if (!isAllGranted) {
            requestBluetoothPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                )
            )
        }
    }

    //开启蓝牙
    fun checkAndEnableBluetooth(startBluetoothIntentForResult: ActivityResultLauncher<Intent>) {
        // A local copy lets the nullable var property be smart-cast in the checks below.
        val bluetoothAdapter = bluetoothAdapter
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled) {
                // ACTION_REQUEST_ENABLE asks the user to turn Bluetooth on, and the launcher
                // receives the result.
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startBluetoothIntentForResult.launch(enableBtIntent)
            }
        }
    }

    //蓝牙扫描
    @SuppressLint("MissingPermission")
    fun startScan() {
        //扫描前要先判断工作类是否实例化了蓝牙工具
        if (!this.isInit || scanWorkIng.get()) {
            // Reached either before init or while the flag says a scan is running. With the flag
            // false it returns at once, so an uninitialised instance does not scan. With the flag
            // true, the flag is reset from the manager's real state, and a stale flag (manager
            // idle) lets a new scan start.
            if (!scanWorkIng.get()) return
            // Re-sync the flag with the actual scanner state; skip if still scanning
            scanWorkIng.set(bleManager.scanSate == BleScanState.STATE_SCANNING)
            if (scanWorkIng.get()) return
        }
        // Created fresh for each scan, so the RSSI throttle below starts over with every startScan
        // call.
        var lastRssiRefreshTime = AtomicLong(0L)
        // A positive value in bluetoothDiscoveryTimeoutOnce takes precedence; zero or negative
        // falls back to bluetoothDiscoveryTimeout, and this code does not reset the override.
        var bluetoothDiscoveryTimeout = bConfig.bluetoothDiscoveryTimeoutOnce.get()
        if (bluetoothDiscoveryTimeout <= 0L) {
            bluetoothDiscoveryTimeout = bConfig.bluetoothDiscoveryTimeout
        }
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setScanTimeOut(bluetoothDiscoveryTimeout)
            .build()
        // Replaces the 15000 ms rule installed by init, so this scan stops after the chosen
        // timeout.
        BleManager.getInstance().initScanRule(scanRuleConfig)
        // The operate timeout gets the same value, narrowed from Long with toInt.
        bleManager.setOperateTimeout(bluetoothDiscoveryTimeout.toInt())
            .scan(object : BleScanCallback() {
                // Clears the shared scanning flag, the UI indicator and the local flag together
                // when the scan period ends.
                override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
                    //扫描周期结束
                    BmsInfoMainConfig.scanningWork.set(false)
                    BmsInfoMainConfig.isScanningUiWorkIng.value = false
                    scanWorkIng.set(false)
                }

                //扫描开始
                override fun onScanStarted(success: Boolean) {
                    BmsInfoMainConfig.scanningWork.set(true)
                    scanWorkIng.set(true)
                }

                //当扫描到一个新的设备
                override fun onLeScan(bleDevice: BleDevice) {
                    scanWorkIng.set(true)
                    // The device list stays keyed by MAC: a known device is replaced in place with
                    // its fresh data, and a new one is appended.
                    val indexRexist =
                        BmsInfoMainConfig.bleDeviceLIst.indexOfFirst { it.mac == bleDevice.mac }
                    if (indexRexist != -1) {
                        //列表已经有这个设备
                        BmsInfoMainConfig.bleDeviceLIst[indexRexist] = bleDevice
                    } else {
                        BmsInfoMainConfig.bleDeviceLIst.add(bleDevice)
                    }
                    // RSSI is stored only for a device that diffMacAddress matches against
                    // BmsInfoMainConfig.macAddress.
                    if (diffMacAddress(
                            bleDevice.mac,
                            BmsInfoMainConfig.macAddress
                        )
                    ) {
                        // Worked example: the first hit always passes, because the last time
                        // starts at 0. After that, a hit 500 ms later is skipped and one 1300 ms
                        // after the first is stored.
                        val nowTime = System.currentTimeMillis()
                        // Refresh the RSSI at most every 1.2s.
                        if (nowTime - lastRssiRefreshTime.get() >= 1200L) {
                            lastRssiRefreshTime.set(nowTime)
                            BmsInfoMainConfig.bluetoothRssi = bleDevice.rssi
                        }
                    }
                }

                //扫描中
                override fun onScanning(bleDevice: BleDevice) {
                    scanWorkIng.set(true)
                    // Unlike onLeScan, this only appends unseen MACs and never replaces an
                    // existing entry.
                    if (BmsInfoMainConfig.bleDeviceLIst.none { it.mac == bleDevice.mac }) {
                        BmsInfoMainConfig.bleDeviceLIst.add(bleDevice)
                    }
                    XLog.d("SCANN", bleDevice.toString())
                }
            })
    }

    /**
     * Any exception from the manager is swallowed; the flag is only re-read after a cancel on a
     * non-idle scanner.
     */
    fun stopScan() {
        try {
            if (!this.isInit || !scanWorkIng.get()) return
            if (bleManager.scanSate != BleScanState.STATE_IDLE) {
                bleManager.cancelScan()
                scanWorkIng.set(bleManager.scanSate == BleScanState.STATE_SCANNING)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * isInit is set before anything else, so the instance counts as initialised even if a later
     * step returns early or throws.
     */
    fun init(
        context: Application,
        requestBluetoothPermissionLauncher: ActivityResultLauncher<Array<String>>?,
        startBluetoothIntentForResult: ActivityResultLauncher<Intent>?
    ) {
        isInit =  true
        if (Build.VERSION.SDK_INT >= 26) {
            requestBluetoothPermissionLauncher?.let { requestBTPermission(context, it) }
            startBluetoothIntentForResult?.let { checkAndEnableBluetooth(it) }
        }
        bleManager.init(context)
        // Reconnect is set to one retry at a 5000 ms interval, and the operate timeout to the
        // configured discovery timeout.
        BleManager.getInstance().enableLog(false).setReConnectCount(1, 5000)
            .setOperateTimeout(
                bConfig.bluetoothDiscoveryTimeout.toInt()
            )
        // Turns the adapter on directly through the manager when it is still off, whatever the
        // user chose in the enable dialog.
        if (!bleManager.isBlueEnable) {
            bleManager.enableBluetooth()
        }
        // The default 15000 ms scan timeout, used until startScan installs its own rule.
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setScanTimeOut(15000)
            .build()
        bleManager.initScanRule(scanRuleConfig)
        // Each init call launches another watchdog loop in the same scope.
        watchdogScope.launch {
            watchdogFun()
        }

    }

    private fun stopWatchdog() {
        if (watchdogScope.isActive) {
            watchdogScope.cancel()
        }
    }

}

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
    // isFound lets onResult fire only once, whether a match or the scan's end comes first.
    var isFound = false
    var started = false

    val bleManager = BleManager.getInstance()
    bleManager.scan(object : BleScanCallback() {

        override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
            if (!isFound) {
                isFound = true
                // The scan ended without a MAC match, so the result is false.
                onResult(false)
            }
        }

        override fun onLeScan(bleDevice: BleDevice) {
            // Matching uses containsIgnoreCase of the scanned MAC against targetMac; after a hit
            // the scan is cancelled, and the isFound guard stops onScanFinished from reporting
            // false a second time.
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
            // Records whether the scan actually started, which the cancel block below checks.
            started = success
        }

    })

    Shake.set("isTargetDeviceNearby_>>>${targetMac}", waitTime) {
        // Only a scan that this call started is cancelled, not one that was already running.
        if (!isFound && started) {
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
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is added just there.
        needed += Manifest.permission.POST_NOTIFICATIONS
    }

    // 未授予的部分重新弹窗请求
    val missing = needed.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isNotEmpty()) {
        // The request is asynchronous, so the function returns false now and the outcome arrives
        // through the activity's permission callback with this request code.
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 45326)
        return false
    }

    // Any exception thrown above also yields false through getOrElse.
    true
}.getOrElse { false }

/**
 * 蓝牙是否已经打开
 */
fun isBluetoothEnabled(): Boolean = runCatching {
    // A failure reading the adapter state counts as disabled.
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

    // Marks that a device has been delivered, so that onScanFinished does not report null
    // afterwards.
    val isOk = AtomicBoolean(false)

    bleManager.scan(object : BleScanCallback() {

        override fun onScanStarted(success: Boolean) {
        }

        // If no live callback has delivered yet, the final result list is searched by MAC alone;
        // unlike the live callbacks, a name is not required here.
        override fun onScanFinished(scanResultList: MutableList<BleDevice>) {
            if (!isOk.get()) {
                run {
                    scanResultList.forEach { result ->
                        if (macAddress.diffMacAddress(result.mac)) {
                            onBleDevice(result)
                            isOk.set(true)
                            // Leaves onScanFinished right after delivering the match, so the null
                            // report below is skipped.
                            return@onScanFinished
                        }
                    }
                }
            }
            // getAndSet lets the null report happen at most once and never after a match has been
            // marked.
            if (!isOk.getAndSet(true)) onBleDevice(null)
        }

        override fun onLeScan(bleDevice: BleDevice) {
            if (macAddress.diffMacAddress(bleDevice.mac)) {
                // During the scan, a MAC match is taken only once it has a non-empty name, and the
                // scan is then cancelled.
                if (!bleDevice.name.isNullOrEmpty()) {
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
                if (!bleDevice.name.isNullOrEmpty()) {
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
        // The timeout cancels the scan only if no result has been marked yet; onScanFinished then
        // checks the result list.
        if (!isOk.get()) {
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
    // Connects through the com.bhm.ble BleManager, not FastBLE, inside launchInIOMainThread.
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
 * Same permission check as the overload above, but reads deviceName from the com.bhm.ble device
 * type.
 */
@android.annotation.SuppressLint("MissingPermission")
fun getBleDeviceName(context: Context, device: com.bhm.ble.device.BleDevice): String? =
    if (ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    ) device.deviceName else null

/**
 * The overload for FastBLE's BleDevice; without BLUETOOTH_CONNECT it returns null, which the
 * BleName extensions turn into "".
 */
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
    // Looks for the Generic Access service (0x1800) holding the Device Name characteristic
    // (0x2A00), comparing full UUID strings case-insensitively and returning true on the first
    // hit.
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
    // Null input gives an empty name.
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

    // An empty array decodes to "", which splits to [""] and returns "".
    names.firstOrNull().orEmpty()
}
