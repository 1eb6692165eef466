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

class BluetoothUtil {
    private var bluetoothAdapter: BluetoothAdapter? = null
    private val bleManager: BleManager = BleManager.getInstance()
    private var isInit = false
    private val scanWorkIng: AtomicBoolean = AtomicBoolean(false)

    //看门狗检测
    private var watchdogScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @SuppressLint("MissingPermission")
    private suspend fun watchdogFun() {
        // Ends when the scope is cancelled; delay also throws on cancellation.
        while (watchdogScope.isActive) {
            delay(2500)
        }
    }

    private fun isPermissionGranted(context: Application, permissionToCheck: String) =
        ActivityCompat.checkSelfPermission(
            context,
            permissionToCheck
        ) == PackageManager.PERMISSION_GRANTED

    fun requestBTPermission(
        context: Application,
        requestBluetoothPermissionLauncher: ActivityResultLauncher<Array<String>>
    ) {
        val bluetoothManager =
            getSystemService(context, BluetoothManager::class.java) ?: return
        // Returning here leaves the adapter null, so checkAndEnableBluetooth then does nothing.
        this.bluetoothAdapter = bluetoothManager.adapter ?: return
        val isAllGranted = isPermissionGranted(context, Manifest.permission.BLUETOOTH_SCAN)
                && isPermissionGranted(context, Manifest.permission.BLUETOOTH_ADVERTISE)
                && isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && isPermissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
        // All four permissions are requested together when any one is missing. Nothing is launched
        // when all are granted.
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
        // Local copy of the mutable property so the null check holds for the calls below.
        val bluetoothAdapter = bluetoothAdapter
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled) {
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
            // Reached only when not initialised or the flag is set. With the flag clear this means
            // not initialised, so no scan starts.
            if (!scanWorkIng.get()) return
            // Re-sync the flag with the actual scanner state; skip if still scanning
            scanWorkIng.set(bleManager.scanSate == BleScanState.STATE_SCANNING)
            // Still scanning after the re-sync, so a second scan is not started on top of it.
            if (scanWorkIng.get()) return
        }
        // Created per call, so each new scan starts its RSSI throttle from zero and the first
        // matching result always refreshes.
        var lastRssiRefreshTime = AtomicLong(0L)
        // A positive one-shot timeout takes precedence. Zero or negative falls back to the
        // default, e.g. once = 0 uses bluetoothDiscoveryTimeout.
        var bluetoothDiscoveryTimeout = bConfig.bluetoothDiscoveryTimeoutOnce.get()
        if (bluetoothDiscoveryTimeout <= 0L) {
            bluetoothDiscoveryTimeout = bConfig.bluetoothDiscoveryTimeout
        }
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setScanTimeOut(bluetoothDiscoveryTimeout)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
        // The operate timeout follows the scan timeout chosen for this scan.
        bleManager.setOperateTimeout(bluetoothDiscoveryTimeout.toInt())
            .scan(object : BleScanCallback() {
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
                    // Devices are keyed by MAC. A repeat sighting replaces the stored entry, so
                    // the list holds the latest record and RSSI.
                    val indexRexist =
                        BmsInfoMainConfig.bleDeviceLIst.indexOfFirst { it.mac == bleDevice.mac }
                    if (indexRexist != -1) {
                        //列表已经有这个设备
                        BmsInfoMainConfig.bleDeviceLIst[indexRexist] = bleDevice
                    } else {
                        BmsInfoMainConfig.bleDeviceLIst.add(bleDevice)
                    }
                    if (diffMacAddress(
                            bleDevice.mac,
                            BmsInfoMainConfig.macAddress
                        )
                    ) {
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
                    BmsInfoMainConfig.bleDeviceLIst.add(bleDevice)
                    XLog.d("SCANN", bleDevice.toString())
                }
            })
    }

    fun stopScan() {
        try {
            if (!this.isInit || !scanWorkIng.get()) return
            // Cancels only when the scanner is not idle. The flag is re-read afterwards, so it
            // stays true if the scanner still reports scanning.
            if (bleManager.scanSate != BleScanState.STATE_IDLE) {
                bleManager.cancelScan()
                scanWorkIng.set(bleManager.scanSate == BleScanState.STATE_SCANNING)
            }
        } catch (_: Exception) {
        }
    }

    fun init(
        context: Application,
        requestBluetoothPermissionLauncher: ActivityResultLauncher<Array<String>>?,
        startBluetoothIntentForResult: ActivityResultLauncher<Intent>?
    ) {
        isInit =  true
        if (Build.VERSION.SDK_INT >= 26) {
            requestBluetoothPermissionLauncher?.let { requestBTPermission(context, it) }
            startBluetoothIntentForResult?.let { checkAndEnableBluetooth(it) }
            requestBluetoothPermissionLauncher?.let { requestBTPermission(context, it) }
        }
        bleManager.init(context)
        BleManager.getInstance().enableLog(false).setReConnectCount(1, 5000)
            .setOperateTimeout(
                bConfig.bluetoothDiscoveryTimeout.toInt()
            )
        // Runs even after the enable prompt was launched, because launch returns before the user
        // answers.
        if (!bleManager.isBlueEnable) {
            bleManager.enableBluetooth()
        }
        // Default 15 s rule. startScan replaces it with the configured timeout on every scan.
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setScanTimeOut(15000)
            .build()
        bleManager.initScanRule(scanRuleConfig)
        watchdogScope.launch {
            watchdogFun()
        }

    }

    private fun stopWatchdog() {
        // A cancelled scope cannot launch again, so a later init would not restart the watchdog.
        if (watchdogScope.isActive) {
            watchdogScope.cancel()
        }
    }

}
