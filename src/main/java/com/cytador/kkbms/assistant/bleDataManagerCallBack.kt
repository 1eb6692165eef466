/*
 * Receives BLE callbacks and feeds them into the shared BmsInfoMainConfig and bConfig singletons,
 * and forwards state codes over the IPC channel. onGattList merges the discovered GATT entries,
 * copies the device identity into bConfig and stores the tower SN item. onUpdateResult sends each
 * notification to a BmsStoreHelper parser by its characteristic UUID, stores the result with its
 * hex text and timing, and then pushes the matching remote view if bmsInfoStrings is set. onRssi
 * and onCompletion refresh the signal and all remote views.
 */
package com.cytador.kkbms.assistant

import com.clj.fastble.exception.BleException
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.util.BmsStore.BmsStoreUtil
import com.cytador.kkbms.assistant.util.ConnectCore.BleDataManagerCallBack
import com.cytador.kkbms.assistant.util.TowerBms.BmsStoreHelper
import com.cytador.kkbms.assistant.util.isValidMacAddress

class bleDataManagerCallBack : BleDataManagerCallBack() {
    override fun onStateCode(code: STATE_CODE_BMS_DEVICE) {
        IpcMain.sendBmsState(code)
    }

    override fun onGattList(gattList: Set<Pair<String, String>>) {
        // Once entries exist, a new list is dropped when bConfig already holds this device's SN or
        // the current MAC fails validation. It is merged only on first discovery, or when the SN
        // differs and the MAC is valid.
        if (BmsInfoMainConfig.gattList.isNotEmpty()) {
            if ((bConfig.deviceSN == BmsInfoMainConfig.deviceSN || !BmsInfoMainConfig.macAddress.isValidMacAddress())) {
                XLog.e("onGattList<${BmsInfoMainConfig.macAddress}>" + " -> ${gattList.size}")
                return
            }
        }

        // Merging by key keeps older entries that are missing from the new set and overwrites
        // duplicate keys with the new value.
        gattList.forEach {
            BmsInfoMainConfig.gattList[it.first] = it.second
        }

        // Setting deviceSN here makes the guard above skip later lists for the same SN.
        bConfig.deviceSN = BmsInfoMainConfig.deviceSN
        bConfig.macAddress = BmsInfoMainConfig.macAddress
        bConfig.capacityModel = BmsInfoMainConfig.device.capacityModel
        bConfig.seriesJoin = BmsInfoMainConfig.device.seriesJoin

        BmsInfoMainConfig.device.gattList = BmsInfoMainConfig.gattList

        BmsStoreUtil.storeTowerSnItem()

        XLog.d("onGattList -> ${gattList.size}")
    }

    override fun onUpdateResult(
        uuidNotify: String,
        data: ByteArray,
        oidData: ByteArray?,
        isRepeat: Boolean,
        notifyCurrentTime: Long,
        notifyLastTime: Long
    ) {
        // Two lowercase hex digits per byte with no separator, so bytes 0x0A and 0xFF give "0aff"
        // and hex.length is always twice data.size.
        val hex = data.joinToString("") { String.format("%02x", it) } // 获取十六进制数据
        if (bConfig._debug._DEBUG_DEBUG_BT) {
            XLog.d("$uuidNotify -> $hex  ${if (isRepeat) "[保持]" else "[更新]"} 用时 ${notifyCurrentTime - notifyLastTime} ms")
        }

        // Each branch is a separate substring test on the UUID and follows the same order: parse,
        // store, then push the remote view.
        if (uuidNotify.contains("00008902-")) {
            val bleData = BmsStoreHelper.parseBattery8902Data(data)
            BmsInfoMainConfig.put8902Data(bleData, hex, isRepeat, notifyCurrentTime, notifyLastTime)
            BmsInfoMainConfig.bmsInfoStrings?.putStatusCardRemote()
        }

        if (uuidNotify.contains("00008903-")) {
            val bleData = BmsStoreHelper.parseBattery8903Data(data)
            BmsInfoMainConfig.put89034Data(bleData, hex, isRepeat, notifyCurrentTime, notifyLastTime)
            BmsInfoMainConfig.bmsInfoStrings?.putBatVoltageListRemote()
        }

        // 8904 shares put89034Data and the voltage-list push with 8903 and differs only in its
        // parser.
        if (uuidNotify.contains("00008904-")) {
            val bleData = BmsStoreHelper.parseBattery8904Data(data)
            BmsInfoMainConfig.put89034Data(bleData, hex, isRepeat, notifyCurrentTime, notifyLastTime)
            BmsInfoMainConfig.bmsInfoStrings?.putBatVoltageListRemote()
        }
        // 8905 and 8906 share one store method, and the trailing literal passes on which
        // characteristic the exceptions came from.
        if (uuidNotify.contains("00008905-")) {
            val exception = BmsStoreHelper.parseBattery8905Data(data)
            BmsInfoMainConfig.putBatteryException89056List(
                exception,
                hex,
                isRepeat,
                notifyCurrentTime,
                notifyLastTime,
                8905
            )
            BmsInfoMainConfig.bmsInfoStrings?.putBatExceptionListRemote()
        }
        if (uuidNotify.contains("00008906-")) {
            val exception = BmsStoreHelper.parseBattery8906Data(data)
            BmsInfoMainConfig.putBatteryException89056List(
                exception,
                hex,
                isRepeat,
                notifyCurrentTime,
                notifyLastTime,
                8906
            )
            BmsInfoMainConfig.bmsInfoStrings?.putBatExceptionListRemote()
        }

        if (uuidNotify.contains("00008908-")) {
            val equilibrium = BmsStoreHelper.parseBattery8908Data(data)
            BmsInfoMainConfig.putBatteryEquilibrium8908List(
                equilibrium, hex, isRepeat, notifyCurrentTime, notifyLastTime
            )
            BmsInfoMainConfig.bmsInfoStrings?.putQuilibriumListFor8908Remote()
        }
        if (uuidNotify.contains("00008909-")) {
            //hex.length: 40
            if (hex.length < 40) {
                return
            }
            val bleData = BmsStoreHelper.ParseBattery8909Data(data)
            BmsInfoMainConfig.put8909Data(bleData, hex, isRepeat, notifyCurrentTime, notifyLastTime)
            BmsInfoMainConfig.bmsInfoStrings?.putStatusCardExtensionRemote()
        }
    }

    override fun onUpdateResultFail(uuidNotify: String, exception: BleException) {

    }

    override fun onRssi(rssi: Int) {
        // A reading of 0 is ignored, and the stored RSSI and the active-status check stay
        // untouched.
        if (rssi == 0) return
        BmsInfoMainConfig.bluetoothRssi = rssi
        BmsInfoMainConfig.bmsInfoStrings?.putRssiRemote()
        BmsInfoMainConfig.detectBleDeviceActiveStatus()
        XLog.d("onRssi -> $rssi")
    }

    override fun onStop() {

    }

    override fun onCompletion(
        updateKeyList: Set<String>,
        updateTimestampMap: Map<String, Long>,
        updateValueMap: Map<String, ByteArray>
    ) {
        // After a full update round, this pushes every remote view and then runs correctionData on
        // the device when it is not null.
        BmsInfoMainConfig.bmsInfoStrings?.putAllRemote()
        BmsInfoMainConfig.device?.correctionData()
    }
}
