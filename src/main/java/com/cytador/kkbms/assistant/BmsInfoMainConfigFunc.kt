/*
 * Drives one BMS battery connection held in the shared BmsInfoMainConfig object. It opens a device
 * by MAC and name, starts and stops the link through IpcMain, and turns incoming RS485 frames into
 * battery state. Parsed frames flow from putRs485Data into putAnalog or putAnalogC2, which build a
 * ChBatteryData and push it through put8902Data, put89034Data and put8909Data; each of these first
 * stamps its own refresh time, and getBTRefreshTime and getStagnantTime read those times back to
 * measure how long no data has arrived. detectBleDeviceActiveStatus uses that stagnant time as a
 * watchdog that marks delays and calls the two reset paths. close and resetStore snapshot the
 * readings to the per-device history before clearing them, history readers restore such snapshots
 * when a device page opens, and a delete tag under device/ finishes interrupted device removals.
 */
package com.cytador.kkbms.assistant

import android.os.SystemClock
import android.util.Log

import com.bhm.ble.BleManager
import com.elvishew.xlog.XLog
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.DeviceDatabase.MacAddressUtils
import com.cytador.kkbms.assistant.DeviceDatabase.t_DeviceEntity
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.containsIgnoreCase
import com.cytador.kkbms.assistant.ui.float_.FloatingWindowConfig
import com.cytador.kkbms.assistant.util.BmsConfig.PowerEventUtils
import com.cytador.kkbms.assistant.util.BmsStore.BmsStoreUtil
import com.cytador.kkbms.assistant.util.ConnectCore.isTargetDeviceNearby
import com.cytador.kkbms.assistant.util.ConnectCore.isValidBleName
import com.cytador.kkbms.assistant.util.FsUtil
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.TimerManager
import com.cytador.kkbms.assistant.util.TowerBms.BmsInfoData
import com.cytador.kkbms.assistant.util.TowerBms.BmsPowerChangeItem
import com.cytador.kkbms.assistant.util.TowerBms.BmsStoreHelper
import com.cytador.kkbms.assistant.util.TowerBms.ChBatteryData
import com.cytador.kkbms.assistant.util.TowerBms.chargingCalculationTime
import com.cytador.kkbms.assistant.util.TowerBms.extractCapacity
import com.cytador.kkbms.assistant.util.calculateRealRatedValue
import com.cytador.kkbms.assistant.util.diffMacAddress
import com.cytador.kkbms.assistant.util.formatElapsedTimeMs
import com.cytador.kkbms.assistant.util.isValidMacAddress
import com.cytador.kkbms.assistant.util.launchInIOThread
import com.cytador.kkbms.assistant.util.launchInMainThread
import com.cytador.kkbms.assistant.util.macMask
import com.cytador.kkbms.assistant.util.macToLong
import com.cytador.kkbms.assistant.util.round

import java.io.File
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import unnamed.Analog
import unnamed.AnalogC2
import unnamed.Rs485HeaderType
import unnamed.TowerBms485TtlHelper

/**
 * The members work on the shared BmsInfoMainConfig object by name rather than through this, so
 * every call changes that single state whichever receiver it is made on.
 */
interface BmsInfoMainConfigFunc {

    /**
     * Starts the BMS link for the current MAC. Any running scan is stopped first, and an invalid
     * MAC ends the call with only a log entry. Devices flagged as not Bluetooth-based get the
     * BLUETOOTH_NOT_BASED status, and IpcMain.startBms is still called for them.
     */
    fun SEND_BT_BMS_START() {
        if (BmsInfoMainConfig.scanningWork.get()) {
            IpcMain.stopScan()
        }
        if (!BmsInfoMainConfig.macAddress.isValidMacAddress()) {
            XLog.e("<SEND_BT_BMS_START>  mac地址不合法  ->  %s", BmsInfoMainConfig.macAddress)
            return
        }
        if (BmsInfoMainConfig.device.isDeviceNotBasedBluetooth) {
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_BLUETOOTH_NOT_BASED
        }
        IpcMain.startBms()
    }


    /**
     * Saves a copy of the current readings tagged DATA_AS_HISTORY through BmsStoreUtil, so a later
     * page open can show it as history. A clone that fails isValid is dropped without touching
     * lastUpdateBackupDataStore.
     */
    fun backupStore() {
        val clone = BmsInfoData.clone(BmsInfoMainConfig)
        clone.deviceStatusCode =
            STATE_CODE_BMS_DEVICE.DATA_AS_HISTORY
        if (!clone.isValid()) return
        BmsInfoMainConfig.device.lastUpdateBackupDataStore = System.currentTimeMillis()
        BmsStoreUtil.putBmsInfoData(clone)
        // The tick callback trims the per-device bmsInfo.json to its last 5 lines. It does nothing
        // when the current MAC yields no device directory.
        Shake.setTick("REMOVE::last::lastUpdateBackupDataStore", 2 * HOUR, 5 * MINUTE, true) {
            val deviceDirPath = deviceDirPath()
            if (deviceDirPath == null) return@setTick

            FsUtil.trimContextFileToMaxLines("$deviceDirPath/bmsInfo.json", 5)
        }
    }

    /**
     * Tears down the connection in a fixed order. The command channel is locked first so no
     * command goes out while state is cleared. bmsBtDisconnectNormal is set before the stop so the
     * watchdog in detectBleDeviceActiveStatus does not treat the stop as a fault. The lock is
     * released only after the stop and the flag resets, and the status ends at READY.
     */
    fun close() {
        BmsInfoMainConfig.apply {
            isSendCommandMutual.set(true)
            deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_COMMAND_CHANNEL_LOCKING

            bmsInfoStrings = null
            bmsBtDisconnectNormal.set(true)
            // resetStore backs up the readings before clearing them, so it must run before
            // anything else empties the values; it also zeroes all refresh times and the RSSI.
            resetStore()

            IpcMain.stopBms()

            playLowBattery_30.set(false)
            playLowBattery_15.set(false)
            isSendCommandMutual.set(false)
            nullCapacityLoopCount = 0
            bmsBtWork.set(false)
            deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_READY
        }
    }

    /**
     * True when connectDuration divided by 60 lies between 0 and min. For example, 120 with min 2
     * gives 2 and true, 240 gives 4 and false, and a negative duration always gives false.
     */
    fun connectDurationDiffMin(min: Long): Boolean {
        return BmsInfoMainConfig.connectDuration / 60 in 0..min
    }

    /**
     * Same range check on connectDuration without scaling; for example, 10 with s = 15 is true.
     * detectBleDeviceActiveStatus uses it to leave the first 15 units of a connection alone.
     */
    fun connectDurationDiffS(s: Long): Boolean {
        return BmsInfoMainConfig.connectDuration in 0..s
    }

    fun connectDurationDiffMs(ms: Long): Boolean {
        return BmsInfoMainConfig.connectDuration * 60 in 0..ms
    }

    /**
     * Fills deviceSN, the device's bleName and the entity's bleName only where they are still
     * empty, so the first valid name wins. For XiaoHa devices the SOC embedded in the name is
     * pushed through putSoc on every call. Null, empty or names rejected by isValidBleName are
     * ignored, and any exception inside is swallowed by runCatching.
     */
    fun setBleName(name: String?, isForce: Boolean = false) {
        XLog.d("setBleName  -> %s", "--------$name--------")
        if (name.isNullOrEmpty() || !isValidBleName(name)) return
        runCatching {
            val config = BmsInfoMainConfig
            if (config.deviceSN.isEmpty()) {
                config.deviceSN = name
            }
            if (config.device.isDeviceBasedXiaoHa) {
                putSoc(extractBluetoothDeviceSoc(name))
            }
            if (config.device.bleName.isEmpty()) {
                config.device.bleName = name
                config.deviceEntity.bleName = name
            }
        }
    }

    /**
     * Unlike setBleName, this overwrites the device SN whenever it differs from name. isForce lets
     * a null or invalid name through, which is then stored as an empty string; deviceSN on the
     * config is still filled only when empty.
     */
    fun setDeviceSNCode(name: String?, isForce: Boolean = false) {
        if ((name.isNullOrEmpty() || !isValidBleName(name)) && !isForce) return
        runCatching {
            val config = BmsInfoMainConfig
            if (config.deviceSN.isEmpty()) {
                config.deviceSN = name ?: ""
            }
            if (config.isXiaoHaDevice()) {
                putSoc(extractBluetoothDeviceSoc(name))
            }
            if (config.device.deviceSN != name) {
                config.device.deviceSN = name ?: ""
                config.deviceEntity.deviceSN = name ?: ""
            }
        }
    }

    /**
     * An invalid or empty name clears both the device name and the entity name instead of leaving
     * the old value in place.
     */
    fun setName(name: String?) {
        val config = BmsInfoMainConfig
        if (name.isNullOrEmpty() || !isValidBleName(name)) {
            config.device.name = ""
            config.deviceEntity.name = ""
            return
        }
        runCatching {
            if (config.device.name != name) {
                config.device.name = name
                config.deviceEntity.name = name
            }
        }
    }

    /**
     * Reads the charge level from names made of HBB, digits, any text, then SOC and three digits.
     * For example, "HBB12XSOC085" passes the first pattern, and the second strips "SOC0" and
     * captures "85", giving 85, while "HBB12XSOC100" captures "100". A name with trailing text,
     * such as "HBB12XSOC085A", passes the unanchored test but not the anchored replace, so the
     * unchanged string fails toIntOrNull and 0 is returned; null or non-matching names also give
     * 0.
     */
    fun extractBluetoothDeviceSoc(deviceSN: String?): Int {
        if (deviceSN == null) return 0
        var soc = 0
        if (Regex("^HBB\\d+.+?SOC\\d{3}", RegexOption.IGNORE_CASE).containsMatchIn(deviceSN)) {
            // 从蓝牙名末尾的 SOC 字段取电量
            Regex("^HBB.+?SOC0?(\\d{2,3})$", RegexOption.IGNORE_CASE).replace(deviceSN, "\$1").toIntOrNull()?.let {
                soc = it
            }
        }
        return soc
    }

    /**
     * Uses the same unanchored pattern as the first test in extractBluetoothDeviceSoc, so any name
     * that could carry an SOC field counts as XiaoHa.
     */
    fun isXiaoHa(deviceSN: String?): Boolean {
        if (deviceSN == null) return false
        return Regex("^HBB\\d+.+?SOC\\d{3}", RegexOption.IGNORE_CASE).containsMatchIn(deviceSN)
    }

    /**
     * Runs when the BMS info page is shown for the current MAC and prepares state before data
     * arrives. Order matters: the normal-disconnect flag is cleared and bmsBtWork is set before
     * unHistoryBmsData, so cached history loads into the fresh session. Only then are the strings
     * pushed and the connect start taken from elapsedRealtime. The body runs in runCatching, so a
     * failure skips the remaining steps without an error reaching the caller.
     */
    fun connectPreprocessingDisposableEffect(strings: BmsInfoStrings) {
        runCatching {
            val address = BmsInfoMainConfig.macAddress
            val timeMillis = System.currentTimeMillis()
            XLog.i("[PAGE] :: SHOW_BMS_PAGE -> ${address.macMask()} ::")

            BmsInfoMainConfig.bmsBtDisconnectNormal.set(false)

            BmsInfoMainConfig.bmsInfoStrings = strings

            // Post-increment: with openDeviceNextID at 7, the device gets 7 and the counter
            // becomes 8. The index entry set further down receives the already incremented 8.
            BmsInfoMainConfig.device.connectDeviceNextID = bConfig.openDeviceNextID++

            BmsInfoMainConfig.device.connectionsFrequencyForUser++
            BmsInfoMainConfig.device.basedRs485.isUserSubmissionAuth = false

            BmsInfoMainConfig.bmsBtWork.set(true)
            BmsInfoMainConfig.unHistoryBmsData()

            strings.putAll()

            BmsInfoMainConfig._connectStartTime.set(SystemClock.elapsedRealtime())

            BmsInfoMainConfig.device.lastOpenTime = timeMillis
            BmsInfoMainConfig.device.deviceEntity.lastOpenTime = timeMillis
            BmsInfoMainConfig.device.deviceEntity.updateBindDev(BmsInfoMainConfig.device)

            bDeviceIndexHelper[BmsInfoMainConfig.macAddress].connectDeviceNextID =
                bConfig.openDeviceNextID

            if (BmsInfoMainConfig.device.isDeviceBasedXiaoHa) {
                putSoc(extractBluetoothDeviceSoc(BmsInfoMainConfig.deviceSN))
            }
        }
    }


    /**
     * Periodic watchdog for the connected device, limited to one pass every 3000 ms by
     * bDetectBleDeviceActiveStatusListTime. It skips devices that are not Bluetooth-based, idle
     * sessions, the first 120 s after process start and the start of a connection. Otherwise it
     * refreshes the floating indicator and the notification, probes presence when data and RSSI
     * have both stalled, and escalates to a reset once data has been missing long enough. Every
     * exception is logged rather than thrown.
     */
    fun detectBleDeviceActiveStatus(id: String? = null) {
        try {
            if (bConfig._debug._DEBUG_NO_BMS_CONNECT) return
            if (id != null) {
                XLog.d("detectBleDeviceActiveStatus -> $id")
            }
            val current = BmsInfoMainConfig.bDetectBleDeviceActiveStatusListTime.get()
            val timeMillis = System.currentTimeMillis()
            if (timeMillis - current < 3000) {
                return
            }
            BmsInfoMainConfig.bDetectBleDeviceActiveStatusListTime.set(timeMillis)
            BmsInfoMainConfig.synchronizationDeviceTask()
            if (BmsInfoMainConfig.device.isDeviceNotBasedBluetooth) {
                return
            }
            if (!BmsInfoMainConfig.bmsBtWork.get()) return
            XLog.d("ping app heartbeat main [checkRunnable] ")
            val bmsInfoMainConfig = BmsInfoMainConfig
            if (
                bConfig.processStartDuration / 1000 < 120 ||
                bConfig._debug._DEBUG_NO_BT_ENV_CORRECTION ||
                connectDurationDiffS(15)
            ) {
                return
            }

            if (bConfig.keepAlive.floatingBatteryIndicatorKA) {
                if (bConfig.isNativeFloatingWindow) {
                    bSocFloatCircle.postUIHeartbeat()
                } else {
                    FloatingWindowConfig.postUIHeartbeat(BmsInfoMainConfig.floatWinStrings)
                }
            }

            LiveEvent.sendNotificationSoc(BmsInfoMainConfig.soc)

            // The stall limit before probing presence is 15 in outdoor-worker mode and 50
            // otherwise, scaled by refActLvlRedMag; for example, a factor of 2 gives 100 in normal
            // mode. Both getStagnantTime and stagnantRssiEventTime must exceed this limit.
            val stagnantTime =
                (if (bConfig.isOutdoorWorkerMode) 15 else 50) * bmsInfoMainConfig.refActLvlRedMag
            if (bmsInfoMainConfig.getStagnantTime() > stagnantTime &&
                bmsInfoMainConfig.stagnantRssiEventTime > stagnantTime
            ) {
                BmsInfoMainConfig.detectionDeviceHeartbeat(bmsInfoMainConfig.macAddress)
            }

            // A delay status goes back to CONNECTED as soon as the freshest data is under 5
            // seconds old.
            if (BmsInfoMainConfig.deviceStatusCode == STATE_CODE_BMS_DEVICE.BMS_DEVICE_DATA_DELAY_ING &&
                bmsInfoMainConfig.getStagnantTime() < 5
            ) {
                BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
            }

            // 仍在工作, 或不是正常断开
            val isWorking = bmsInfoMainConfig.bmsBtWork.get() || !bmsInfoMainConfig.bmsBtDisconnectNormal.get()
            // Data counts as delayed after 30 × refActLvlRedMag seconds without any refresh. For
            // example, with factor 1 and 45 seconds of silence the data is delayed.
            val isDataDelayed =
                isWorking && bmsInfoMainConfig.getStagnantTime() > 30 * bmsInfoMainConfig.refActLvlRedMag

            // While a reset started by resetBleEnvGeneral or resetBleEnvGeneralGlobal holds this
            // lock, no further reset is triggered from here.
            if (bmsInfoMainConfig.isAmbientReformerLock) {
                return
            }
            if (!bmsInfoMainConfig.macAddress.isValidMacAddress()) return
            if (!isDataDelayed) {
                return
            }

            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_DATA_DELAY_ING
            // For NFR-model RS485 devices the watchdog only marks the delay and logs; neither
            // reset path is called for them.
            if (bConfig.isDeviceModelForNFR && BmsInfoMainConfig.device.isDeviceBasedRS485) {
                if (isWorking && bmsInfoMainConfig.getStagnantTime() > 120 * bmsInfoMainConfig.refActLvlRedMag) {
                    XLog.e("【总调度】 BMS[NFR] 连接工作中, 未超过安全时间不重整 (${bmsInfoMainConfig.getStagnantTime()} 秒 未收到数据) ")
                    return
                }
                XLog.e("【总调度】 BMS[NFR] 连接工作中, 但已经有 ${bmsInfoMainConfig.getStagnantTime()} 秒 未收到数据 ")
                return
            }

            // Beyond 120 × refActLvlRedMag seconds of silence the full Bluetooth reset runs, and a
            // STASIS_SYNC_ING state is sent 3500 ms later. Shorter delays, such as 45 s with
            // factor 1, take the lighter resetBleEnvGeneral path. Both resets still apply their
            // own 10 s and 20 s guards.
            if (bmsInfoMainConfig.getStagnantTime() > 120 * bmsInfoMainConfig.refActLvlRedMag) {
                XLog.e("【总调度】 BMS 连接工作中, 但已经有 ${bmsInfoMainConfig.getStagnantTime() / 60} 分未收到数据 开始重置蓝牙模块")
                resetBleEnvGeneralGlobal()
                TimerManager.setTimeout(3500) {
                    IpcMain.sendBmsState(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_STASIS_SYNC_ING)
                }
            } else {
                XLog.e("【总调度】 BMS 连接工作中, 但已经有 ${bmsInfoMainConfig.getStagnantTime()} 秒未收到数据 即将强制环境重整")
                resetBleEnvGeneral()
            }
        } catch (e: Exception) {
            XLog.e(e)
        }
    }

    /**
     * Runs at most once per 8000 ms, using bSynchronizationDeviceTaskTime as the last-run stamp.
     */
    fun synchronizationDeviceTask() {
        val current = BmsInfoMainConfig.bSynchronizationDeviceTaskTime.get()
        val timeMillis = System.currentTimeMillis()

        if (timeMillis - current < 8000) {
            return
        }
        BmsInfoMainConfig.bSynchronizationDeviceTaskTime.set(timeMillis)
        BmsInfoMainConfig.bmsBtWork.get()
    }


    /**
     * Asks isTargetDeviceNearby whether the MAC can still be found. If not, RSSI is set to the
     * 1000 sentinel that getBluetoothRssiStr shows as signal lost, the page is refreshed and a
     * signal-gone event is sent; otherwise the status becomes RECONNECTING. These changes happen
     * in the callback, not before this method returns.
     */
    fun detectionDeviceHeartbeat(macAddressStr: String = BmsInfoMainConfig.macAddress) {
        isTargetDeviceNearby(macAddressStr) { isNearby ->
            if (isNearby.not()) {
                BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_SIGNAL_DOES_NOT_EXIST
                BmsInfoMainConfig.bluetoothRssi = 1000
                BmsInfoMainConfig.bmsInfoStrings?.putRssiRemote()
                BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
                bConfig.sendSignalGone()
                XLog.w("信号消失 设备-> ${macAddressStr.macMask()}")
                return@isTargetDeviceNearby
            }
            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_RECONNECTING
            BmsInfoMainConfig.bmsInfoStrings?.putNavRemote()
        }
    }

    /**
     * Writes a raw command to the RS485 link and reports either the response or an Error through
     * callBack. A device that refuses writes gets an immediate error. NFR models need
     * bBmsRs485BleManager and send through sendCommandOnMain on the main dispatcher; other models
     * need bBmsRs485Device. On that last path a null command ends the call without invoking
     * callBack.
     */
    fun sendCommand(
        command: ByteArray?, callBack: ((arr: ByteArray?, exception: Error?) -> Unit)? = null
    ) {
        if (BmsInfoMainConfig.device.basedRs485.isNotWrite(true)) {
            callBack?.invoke(null, Error("当前设备不支持RS485写操作"))
            return
        }

        if (bConfig?.isDeviceModelForNFR == true) {
            if (bBmsRs485BleManager == null) {
                callBack?.invoke(null, Error("连接句柄未找到/过期"))
            } else {
                launchInIOThread {
                    withContext(Dispatchers.Main) {
                        // 需要在主线程中执行的操作
                        com.cytador.kkbms.assistant.sendCommandOnMain(command, callBack)
                    }
                }
            }
            return
        }
        if (bBmsRs485Device == null) {
            callBack?.invoke(null, Error("连接句柄未找到/过期"))
            return
        }

        bBmsRs485Device?.sendCommand(command ?: return, true, callBack)
    }

    /**
     * Lists remembered devices from the directory names under device, in display MAC format. A
     * name that does not normalize to a MAC is skipped. A directory counts only when
     * device/MAC/MAC exists and no delete tag is present. A tagged directory is deleted here, and
     * its tag is removed only once the path is confirmed gone, so an interrupted removal by
     * removeDeviceData is retried on the next listing.
     */
    fun getUserHistoryDeviceKeysList(): List<String> {
        return FsUtil
            .keysFilesContext("device")
            .mapNotNull { dirname ->
                val normalizedMac = MacAddressUtils.normalize(dirname).takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null

                val deleteTagFile = deviceDeleteTagPath(normalizedMac)
                val hasDeleteTag = deleteTagFile?.exists() == true

                val contextPath = "device/$normalizedMac/${normalizedMac}"
                // This is checked before any deletion, so a tagged entry is excluded through
                // hasDeleteTag rather than through this value.
                val hasContextFile = FsUtil.existsContext(contextPath)

                if (hasDeleteTag) {
                    FsUtil.deleteFileOrDirContext(contextPath)
                    if (!FsUtil.existsContext(contextPath)) {
                        runCatching { deleteTagFile?.delete() }
                    }
                }

                dirname.takeIf { hasContextFile && !hasDeleteTag }
            }
            .map {
                MacAddressUtils.formatDisplay(it)
            }
    }

    /**
     * Decodes one RS485 frame by its header type and routes the result into the shared state;
     * empty input is ignored. For every type, including unknown frames, the status ends at
     * AUTH_SUCCESS and a device heartbeat is sent, which overwrites any CONNECTED set in the
     * capacity branch.
     */
    fun putRs485Data(data: ByteArray) {
        if (data.isEmpty()) return
        val type: Rs485HeaderType = TowerBms485TtlHelper.getRs485DataType(data)

        when (type) {
            Rs485HeaderType.RS_DEVICE_SN_NAME -> {
                TowerBms485TtlHelper.formatDeviceSN(data)?.apply {
                    putBatteryDeviceSN(this)
                }
            }

            Rs485HeaderType.RS_ANALOG -> {
                TowerBms485TtlHelper.formatAnalog(data).let {
                    XLog.d("analog c3 ->   $it")
                    // With error-data elimination on, frames whose isValid is false are dropped;
                    // with it off, every parsed frame is applied.
                    if (it != null && (it.isValid || !bConfig.isErrorDataElimination)) {
                        putAnalog(it)
                    }
                }
            }

            Rs485HeaderType.RS_ANALOG_C2 -> {
                TowerBms485TtlHelper.formatAnalogC2(data).let {
                    XLog.d("analog c2 -> $it")
                    if (it != null && (it.isValid || !bConfig.isErrorDataElimination)) {
                        putAnalogC2(it)
                    }
                }
            }

            Rs485HeaderType.RS_SWITCHING -> {
                putSwitchQuery(TowerBms485TtlHelper.formatSwitchQuery(data))
            }

            // Threshold frames are applied at once when error elimination is off. When it is on, a
            // frame is applied only after its CRC16 has been seen more than twice before in
            // singerThresholdsCRC16List. For example, if the same CRC arrives four times, the
            // counts of earlier copies are 0, 1, 2 and 3, so only the fourth frame is applied. The
            // CRC is appended in every case.
            Rs485HeaderType.RE_THRESHOLD_CONFIG -> {
                val singerThresholds = TowerBms485TtlHelper.formatSingerThresholds(data)
                val crc16 = TowerBms485TtlHelper.getCrc16Modbus(data)
                if (!bConfig.isErrorDataElimination && singerThresholds != null) {
                    BmsInfoMainConfig.device.singerThresholds.putSingerThresholds(singerThresholds, crc16)
                } else {
                    if (singerThresholds != null) {
                        var item = 0
                        singerThresholdsCRC16List.forEach {
                            if (it.toLong() == crc16) item++
                        }
                        if (item > 2) {
                            BmsInfoMainConfig.device.singerThresholds.putSingerThresholds(singerThresholds, crc16)
                        }
                    }
                }
                singerThresholdsCRC16List.add(crc16)
            }

            // Capacity frames follow the same repeated-CRC rule and share
            // singerThresholdsCRC16List with threshold frames, so for an equal CRC the counts from
            // both kinds of frame add up.
            Rs485HeaderType.RE_CAPACITIES -> {
                val pair = TowerBms485TtlHelper.formatCellCapacities(data)
                val crc16 = TowerBms485TtlHelper.getCrc16Modbus(data)
                if (!bConfig.isErrorDataElimination) {
                    BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
                    BmsInfoMainConfig.device.cellChargeCapacity = pair.first.toDouble()
                    BmsInfoMainConfig.device.cellDischargeCapacity = pair.second.toDouble()
                } else {
                    var item = 0
                    singerThresholdsCRC16List.forEach {
                        if (it.toLong() == crc16) item++
                    }
                    if (item > 2) {
                        BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
                        BmsInfoMainConfig.device.cellChargeCapacity = pair.first.toDouble()
                        BmsInfoMainConfig.device.cellDischargeCapacity = pair.second.toDouble()
                    }
                }
                singerThresholdsCRC16List.add(crc16)
            }

            Rs485HeaderType.RS_UNKNOWN -> {

            }
        }

        BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_SUCCESS
        bConfig.sendDeviceHeartbeat()
    }

    /**
     * Heavy reset for a stalled link. It is skipped when data arrived within the last 10 s or the
     * previous global reset was under 20 s ago. The time is stored before acting, so overlapping
     * calls fall under the 20 s guard. Only RS485 devices are reset: the ambient lock is set, a
     * normal disconnect is flagged, the BMS is stopped, every BleManager connection is closed, and
     * initBmsAfterDelays continues on an IO coroutine.
     */
    fun resetBleEnvGeneralGlobal() {
        val bmsInfoMainConfig = BmsInfoMainConfig
        val lastInTime = (System.currentTimeMillis() - bmsInfoMainConfig.lastResetBleEnvGeneralGlobalTime.get()) / 1000
        XLog.w(
            "resetBleEnvGeneralGlobal[${bmsInfoMainConfig.macAddressMask()}] " +
                    "in  ${bmsInfoMainConfig.getStagnantTime()} S   " +
                    "activity duration -> min    " +
                    "is break [${bmsInfoMainConfig.getStagnantTime() < 10}]"
        )
        if (bmsInfoMainConfig.getStagnantTime() < 10) return
        if (lastInTime < 20) return

        bmsInfoMainConfig.lastResetBleEnvGeneralGlobalTime.set(System.currentTimeMillis())

        if (bmsInfoMainConfig.device.isDeviceBasedRS485) {
            bmsInfoMainConfig.isAmbientReformerLock = true
            bmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_SYNC_IS_PAUSED
            bmsInfoMainConfig.bmsBtDisconnectNormal.set(true)

            IpcMain.stopBms()

            BleManager.get().disConnectAll()
            BleManager.get().closeAll()
            launchInIOThread {
                resetBleEnvGeneralGlobalInIO(bmsInfoMainConfig)
            }
        }
    }

    /**
     * Runs on an IO coroutine after each applied put8902Data call and hands this implementation to
     * the top-level savePowerChangeAndBackup.
     */
    fun put8902DataInIO() = savePowerChangeAndBackup(this)

    /**
     * Called from an IO coroutine by resetBleEnvGeneralGlobal; resetBleEnvGeneralInIO plays the
     * same role for resetBleEnvGeneral.
     */
    suspend fun resetBleEnvGeneralGlobalInIO(bms: BmsInfoMainConfig) = initBmsAfterDelays(bms, this)

    suspend fun resetBleEnvGeneralInIO(bms: BmsInfoMainConfig) = restartBmsAfterDelay(bms, this)

    /**
     * Lighter reset with the same 20 s and 10 s guards, but here the 20 s check runs before
     * logging. The status becomes SYNC_IS_PAUSED for every device. Only RS485 devices are then
     * locked and stopped, have bBmsRs485Device stopped, and continue through restartBmsAfterDelay
     * on an IO coroutine.
     */
    fun resetBleEnvGeneral() {
        val bmsInfoMainConfig = BmsInfoMainConfig

        val lastInTime = (System.currentTimeMillis() - bmsInfoMainConfig.lastResetBleEnvGeneralTime.get()) / 1000
        if (lastInTime < 20) return
        XLog.w(
            "resetBleEnvGeneral[${bmsInfoMainConfig.macAddressMask()}] " +
                    "in  ${bmsInfoMainConfig.getStagnantTime()} S   " +
                    "activity duration -> min    " +
                    "is break [${bmsInfoMainConfig.getStagnantTime() < 10}]"
        )
        if (bmsInfoMainConfig.getStagnantTime() < 10) return

        bmsInfoMainConfig.lastResetBleEnvGeneralTime.set(System.currentTimeMillis())

        bmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_SYNC_IS_PAUSED
        if (bmsInfoMainConfig.device.isDeviceBasedRS485) {
            bmsInfoMainConfig.isAmbientReformerLock = true
            IpcMain.stopBms()
            bBmsRs485Device?.stop("总调度栈")
            launchInIOThread {
                resetBleEnvGeneralInIO(bmsInfoMainConfig)
            }
        }
    }

    /**
     * A given MAC is uppercased with the default locale before masking; without one, the current
     * MAC is masked as stored.
     */
    fun macAddressMask(mac: String? = null): String {
        return if (mac != null) mac.uppercase(Locale.getDefault()).macMask()
        else BmsInfoMainConfig.macAddress.macMask()
    }

    /**
     * Forces off connections left open outside the normal stop, running on the main thread. The
     * bhm BleManager disconnect uses the given MAC, or the current one when the input is null or
     * empty. The FastBle check always uses the current MAC and disconnects each connected device
     * that diffMacAddress pairs with it. Exceptions are only logged.
     */
    fun stopGhostBt(macAddressInput: String? = null) {
        val macAddress = macAddressInput ?: ""
        val macAddressSt = macAddress.ifEmpty { BmsInfoMainConfig.macAddress }
        XLog.w("取消幽灵设备连接 [开始检查] 强制断开设备：${macAddressSt} ")
        launchInMainThread {
            try {
                if (BleManager.get().isConnected(macAddressSt)) {
                    BleManager.get().disConnect(macAddressSt)
                    XLog.w("找到并取消连接 [未正常断开bhmBleManager] 强制断开设备：${macAddressSt} ")
                }
                if (com.clj.fastble.BleManager.getInstance().isConnected(BmsInfoMainConfig.macAddress)) {
                    com.clj.fastble.BleManager.getInstance().allConnectedDevice.forEach { device ->
                        if (device.mac.diffMacAddress(BmsInfoMainConfig.macAddress)) {
                            XLog.w("找到并取消连接 [未正常断开BleManager] 强制断开设备：${macAddressSt} ")
                            com.clj.fastble.BleManager.getInstance().disconnect(device)
                        }
                    }
                }
            } catch (e: Exception) {
                XLog.e("ActionBar", e)
            }
        }
    }

    /**
     * Entry point for opening a device from a scan or a list. A non-empty debug SN name replaces
     * bleName. A MAC that macToLong rejects, or that formats to empty, shows a toast and stops.
     * The rest stores identity, runs type detection, routes to the info page and starts the link
     * through SEND_BT_BMS_START.
     */
    fun openDeviceBmsWork(
        mac: String, bleName: String,
        rssi: Int? = null, isShowBmsInfo: Boolean = true
    ) {

        Log.d("openDeviceBmsWork", "$mac   $bleName   $rssi  ${isShowBmsInfo}")

        val macId = mac.macToLong()
        val displayMac = MacAddressUtils.formatDisplay(mac, ':')
        val cacheKK = bConfig._debug._DEBUG_SN_NAME.takeIf {
            it.isNotEmpty()
        } ?: bleName

        if (macId == null || displayMac.isEmpty()) {
            Toaster.show("$cacheKK 是无效的蓝牙地址($mac)")
            XLog.e("MAC::invalid", "macId Or mac  is null  ")
            return
        }

        BmsInfoMainConfig.macAddress = displayMac
        BmsInfoMainConfig.deviceSN = cacheKK
        // A missing RSSI is stored as 0, which getBluetoothRssiStr shows as unknown.
        BmsInfoMainConfig.bluetoothRssi = rssi ?: 0

        BmsInfoMainConfig.setBleName(cacheKK)
        BmsInfoMainConfig.setDeviceSNCode(cacheKK)
        // Detection runs only for the first five connections; later ones keep the stored device
        // type. Names such as "KKT48V-01" on non-RS485 devices are set up as RS485 BMS with the
        // FFE0/FFE1 UUIDs. In XiaoHa mode, XiaoHa names take their SOC from the name and their
        // rated values from bConfig.
        if (BmsInfoMainConfig.device.connectionsFrequencyForUser <= 5) {

            if (!BmsInfoMainConfig.device.isDeviceBasedRS485) {
                if (Regex("^KKT([a-z0-9A-Z]+)-[a-z0-9A-Z]+", RegexOption.IGNORE_CASE).containsMatchIn(cacheKK)) {
                    BmsInfoMainConfig.device.setAsRs485Bms(
                        "0000FFE0-0000-1000-8000-00805F9B34FB", "0000FFE0-0000-1000-8000-00805F9B34FB",
                        "0000FFE1-0000-1000-8000-00805F9B34FB", "0000FFE1-0000-1000-8000-00805F9B34FB",
                        true, false
                    )
                    bConfig.isUserAsKKbt = true
                }
            }

            if (bConfig.iswhetherEnableXiaohaMode && (isXiaoHa(cacheKK) || BmsInfoMainConfig.device.isDeviceBasedXiaoHa)) {
                BmsInfoMainConfig.device.isDeviceBasedXiaoHa = true
                BmsInfoMainConfig.device.isDeviceSocBasedBluetoothName = true
                BmsInfoMainConfig.putSoc(BmsInfoMainConfig.extractBluetoothDeviceSoc(cacheKK))
                if (BmsInfoMainConfig.device.isDeviceBasedXiaoHa) {
                    BmsInfoMainConfig.device.ratedVoltage = bConfig.xiaoHaRatedVoltage
                    BmsInfoMainConfig.device.ratedCapacity = bConfig.xiaoHaRatedCapacity.toInt()
                    BmsInfoMainConfig.device.ratedHaveReady = true
                }
            }
        }

        AppPageRoute.ShowBmsInfo()

        // The SOC from the name is applied again after routing, so it is set even when detection
        // above was skipped for connections past the fifth.
        if (BmsInfoMainConfig.device.isDeviceBasedXiaoHa) {
            putSoc(extractBluetoothDeviceSoc(cacheKK))
        }
        SEND_BT_BMS_START()
    }

    /**
     * Converts a C2 analog frame into ChBatteryData and pushes it through put8902Data,
     * put89034Data and put8909Data, stamping all three with the same RS refresh time. A current
     * between -0.69 and -0.65 keeps the previous current, a current within ±0.1 becomes 0, and any
     * other current is rounded to 2 places.
     */
    fun putAnalogC2(analog: AnalogC2) {
        val target = ChBatteryData()
        target.voltage = analog.voltage.toDouble().round(2)

        // 确定当前
        val current = BmsInfoMainConfig.batteryStatus.current
        target.current = when {
            analog.current == -0.67f || analog.current == Float.NaN -> current
            else -> when (analog.current.toDouble()) {
                in -0.69..-0.65 -> current
                in -0.1..0.1 -> 0.0
                else -> analog.current.toDouble().round(2)
            }
        }
        // A near-zero reading goes through putAnalogC2CurrentEmpty. When its old value is 2 or
        // more, the stored current is zeroed; otherwise the previous current is kept and the
        // counter is set back to 0.
        if (target.current in -0.1..0.1) {
            if (BmsInfoMainConfig.putAnalogC2CurrentEmpty.getAndAdd(1) >= 2) {
                BmsInfoMainConfig.batteryStatus.current = 0.0
            } else {
                BmsInfoMainConfig.batteryStatus.current = current
                BmsInfoMainConfig.putAnalogC2CurrentEmpty.set(0)
            }
        }
        target.soc = analog.soc.toUByte()
        target.charging = target.current >= 0.1
        // Branch order decides the label: 0.2 A falls in the first idle range, 0.3 A reads as
        // charger present, 2.0 A as charging, -0.5 A as load present and -3.0 A as discharging.
        target.btControl = when {
            target.current in -0.25..0.25 -> "空载状态"
            target.current in 0.1..0.5 -> "充电器在位"
            target.charging -> "充电中"
            target.current in -1.0..-0.1 -> "负载在位"
            target.current < -1.0 -> "放电中"
            else -> "空载状态"
        }

        target.btStatus = "电池静置中"
        target.tMos = analog.tMos

        // Cell temperatures come from the low and high sensors only when neither extreme is 0.
        // Otherwise they keep the ChBatteryData defaults, and put8902Data leaves zero values
        // unapplied.
        val tmp = listOf(analog.tBatLow, analog.tBatHigh)
        if (tmp.min() != 0 && tmp.max() != 0) {
            target.tCellLow = tmp.min()
            target.tCellHigh = tmp.max()
        }
        // cellDiff below is the maximum minus the minimum of the cell list; for example, [3301,
        // 3325, 3310] gives 24, and an empty list gives 0.
        target.tEnv = analog.tEnv

        // 电池电压 CellDiff
        target.cellDiff =
            if (analog.voltageList.isEmpty()) 0
            else (analog.voltageList.maxOrNull() ?: 0) - (analog.voltageList.minOrNull() ?: 0)
        target.bmsWarning = "状态健康"
        // 数据处理
        target.power = ((analog.voltage * target.current * 100).roundToInt() / 100.0).round(2)
        // Power above is voltage × current rounded to 2 places. For example, 52.37 × -3.21 =
        // -168.1077, which becomes -16811 after ×100 and rounding, giving -168.11.
        target.speed = 0.toUByte()

        target.soh = analog.soh.toUByte()
        analog.apply {
            // getAndSet returns the previous refresh time, which is passed as notifyLastTime,
            // while the new time goes in as notifyCurrentTime for all three calls.
            val repCurrent = BmsInfoMainConfig.RSAnalogRefreshTime.getAndSet(System.currentTimeMillis())
            put8902Data(target, null, false, BmsInfoMainConfig.RSAnalogRefreshTime.get(), repCurrent)

            // 电压
            val map = voltageList.mapIndexed { index, value -> (index + 1) to value }.toMap()
            // Cell voltages are keyed from 1, so [3300, 3310] becomes {1=3300, 2=3310}, matching
            // the 1-based slots that put89034Data writes.
            put89034Data(map, null, false, BmsInfoMainConfig.RSAnalogRefreshTime.get(), repCurrent)

            val chBattery8909Data = BmsStoreHelper.Battery8909Data()
            // A capacity between 0.01 and 150 counts as device-reported, which lets putCapacity
            // derive trueCapacity. put8909Data then calls putCapacity again with its own test.
            val capacityTime = capacity.toDouble() in 0.01..150.0
            putCapacity(capacity, capacityTime)
            chBattery8909Data.capacity = capacity.toDouble().round(2)
            put8909Data(chBattery8909Data, null, false, BmsInfoMainConfig.RSAnalogRefreshTime.get(), repCurrent)
        }

        BmsInfoMainConfig.bmsInfoStrings?.putAllRemote()
        BmsInfoMainConfig.device.bmsGetAanLogC2Count++
    }

    /**
     * Same pipeline as putAnalogC2 for the single-temperature analog frame. Here the current is
     * only rounded, with -0.0 turned into 0.0, and soh falls back to the stored value when the
     * frame reports 0.
     */
    fun putAnalog(analog: Analog) {
        val target = ChBatteryData()
        target.voltage = analog.voltage.toDouble().round(2)
        target.current = analog.current.toDouble().round(2)
        if (target.current == -0.0) target.current = 0.0
        target.soc = analog.soc.toUByte()
        target.charging = target.current >= 0.1
        target.btControl = when {
            target.current in -0.25..0.25 -> "空载状态"
            target.current in 0.1..0.5 -> "充电器在位"
            target.charging -> "充电中"
            target.current in -1.0..-0.1 -> "负载在位"
            target.current < -1.0 -> "放电中"
            else -> "空载状态"
        }

        target.btStatus = "电池静置中"
        target.tMos = analog.tMos

        // The frame carries one battery temperature, used for both low and high only while the
        // stored pair is equal or contains a 0. Once two different nonzero extremes are stored,
        // they are kept.
        if (BmsInfoMainConfig.batteryStatus.tCellLow == BmsInfoMainConfig.batteryStatus.tCellHigh
            ||
            BmsInfoMainConfig.batteryStatus.tCellLow == 0
            ||
            BmsInfoMainConfig.batteryStatus.tCellHigh == 0
        ) {
            target.tCellLow = analog.tBat
            target.tCellHigh = analog.tBat
        }

        target.tEnv = analog.tEnv
        // 电池电压 CellDiff
        target.cellDiff =
            if (analog.voltageList.isEmpty()) 0
            else (analog.voltageList.maxOrNull() ?: 0) - (analog.voltageList.minOrNull() ?: 0)
        if (target.bmsWarning == null) target.bmsWarning = "状态健康"
        // 数据处理
        target.power = ((analog.voltage * target.current * 100).roundToInt() / 100.0).round(2)
        target.speed = 0.toUByte()
        target.soh = if (analog.soh != 0) analog.soh.toUByte() else BmsInfoMainConfig.batteryStatus.soh

        analog.apply {
            val repCurrent = BmsInfoMainConfig.RSAnalogRefreshTime.getAndSet(System.currentTimeMillis())
            put8902Data(target, null, false, BmsInfoMainConfig.RSAnalogRefreshTime.get(), repCurrent)

            // 电压
            val map = voltageList.mapIndexed { index, value -> (index + 1) to value }.toMap()
            put89034Data(map, null, false, BmsInfoMainConfig.RSAnalogRefreshTime.get(), repCurrent)

            val chBattery8909Data = BmsStoreHelper.Battery8909Data()
            chBattery8909Data.capacity = capacity.toDouble().round(2)
            put8909Data(chBattery8909Data, null, false, BmsInfoMainConfig.RSAnalogRefreshTime.get(), repCurrent)
        }

        BmsInfoMainConfig.bmsInfoStrings?.putAllRemote()
    }


    /**
     * Replaces the switch and exception data. The combined list is cleared, the strings are stored
     * as the 8905 part, and the result is merged with the existing 8906 part before the page is
     * refreshed.
     */
    fun putSwitchQuery(switchQuery: List<String>) {
        val repCurrent = BmsInfoMainConfig.RSSwitchQueryRefreshTime.getAndSet(System.currentTimeMillis())
        BmsInfoMainConfig.batteryExceptionList.clear()
        putBatteryException89056List(
            switchQuery,
            null,
            false,
            BmsInfoMainConfig.RSSwitchQueryRefreshTime.get(),
            repCurrent,
            8905
        )

        BmsInfoMainConfig.bmsInfoStrings?.putBatExceptionListRemote()
    }


    /**
     * setDeviceSNCode receives the raw value. deviceSN receives the value with a leading "BT" and
     * two digits removed, so "BT07ABC123" becomes "ABC123"; an empty value becomes "N/A".
     */
    fun putBatteryDeviceSN(vlaue: String) {
        var apiName = vlaue.ifEmpty { "N/A" }
        apiName = apiName.replace(Regex("^BT\\d\\d"), "")
        BmsInfoMainConfig.RSDeviceSNRefreshTime.getAndSet(System.currentTimeMillis())
        BmsInfoMainConfig.setDeviceSNCode(vlaue)
        BmsInfoMainConfig.deviceSN = apiName
    }

    /**
     * Sets the displayed capacity and returns it. Device-reported values reset the
     * missing-capacity counter and may derive trueCapacity from capacity and SOC while SOC is
     * between 25 and 95. A device expected to report capacity is marked as lacking it after six
     * calls with values outside 0.5 to 150 at SOC 5 to 101, with no device-reported reset in
     * between. Under that mark, or for XiaoHa devices, values not from the device are replaced by
     * SOC × nominal capacity.
     */
    fun putCapacity(capacityIn: Float, fromDevice: Boolean = false): Float {
        var capacity = 0f
        if (fromDevice) {
            BmsInfoMainConfig.nullCapacityLoopCount = 0
            if (BmsInfoMainConfig.device.isBatteryNotCapacityInfo) {
                BmsInfoMainConfig.device.isBatteryNotCapacityInfo = false
            }

            if (BmsInfoMainConfig.device.trueCapacity == 0f &&
                BmsInfoMainConfig.soc in 25..95
            ) {
                calculateRealRatedValue(capacityIn, BmsInfoMainConfig.soc)?.let {
                    BmsInfoMainConfig.device.trueCapacity = -(it.toDouble().round(2)).toFloat()
                }
            }
        }

        var isNotCapacityInfo = BmsInfoMainConfig.device.isBatteryNotCapacityInfo ||
                BmsInfoMainConfig.device.isDeviceBasedXiaoHa
        if (!isNotCapacityInfo && BmsInfoMainConfig.soc in 5..101 && capacityIn !in 0.5f..150f) {
            val inc = ++BmsInfoMainConfig.nullCapacityLoopCount
            if (inc >= 6) {
                BmsInfoMainConfig.device.isBatteryNotCapacityInfo = true
                isNotCapacityInfo = true
            }
        }

        if (BmsInfoMainConfig.device.ratedCapacity == 0) {
            extractCapacity(BmsInfoMainConfig.device.capacityModel)
        }

        if (!fromDevice && isNotCapacityInfo) {
            val trueCapacity = BmsInfoMainConfig.device.trueCapacity.toDouble()
            // Nominal capacity comes from trueCapacity only when it lies between 2 and 150, and
            // from ratedCapacity otherwise. XiaoHa devices always use bConfig.xiaoHaRatedCapacity.
            var nominalCapacity = if (trueCapacity in 2.0..150.0) {
                trueCapacity
            } else {
                BmsInfoMainConfig.device.ratedCapacity.toDouble()
            }
            if (BmsInfoMainConfig.device.isDeviceBasedXiaoHa) {
                nominalCapacity = bConfig.xiaoHaRatedCapacity.toDouble()
            }
            // For example, SOC 64 with a nominal capacity of 20 gives 0.64 × 20 = 12.8, rounded to
            // two places.
            capacity = ((BmsInfoMainConfig.batteryStatus.soc.toDouble() / 100.0 * nominalCapacity)
                .times(100)
                .roundToInt() / 100.0).toFloat()
            BmsInfoMainConfig.battery8909Status.capacity = capacity.toDouble()
            XLog.d("capacityIn[isNotCapacityInfo] -> $capacityIn    [${BmsInfoMainConfig.battery8909Status.capacity}] ")
        } else {
            capacity = capacityIn
            BmsInfoMainConfig.battery8909Status.capacity = capacityIn.toDouble()
            XLog.d("capacityIn -> $capacityIn    [${BmsInfoMainConfig.battery8909Status.capacity}] ")
        }
        return capacity
    }

    /**
     * Stores a new SOC after two filters. Values outside 0 to 101 are rejected. A 0 is ignored
     * while a session is working and the stored SOC is at least 10, so a single empty report does
     * not blank the display. Returns true only when the value is applied.
     */
    fun putSoc(soc: Int): Boolean {
        if (soc !in 0..101) {
            return false
        }
        // 已有有效电量且正在工作时, 忽略上报的 0
        if (BmsInfoMainConfig.batteryStatus.soc >= 10u && soc == 0 && BmsInfoMainConfig.bmsBtWork.get()) {
            return false
        }

        // XiaoHa devices take their capacity from SOC: 73 with a rated 30 gives 21.9, which is
        // passed to putCapacity as not device-reported.
        if (BmsInfoMainConfig.device.isDeviceBasedXiaoHa) {
            BmsInfoMainConfig.device.ratedCapacity = bConfig.xiaoHaRatedCapacity.toInt()
            putCapacity(
                ((soc.toDouble() / 100.0 * bConfig.xiaoHaRatedCapacity)
                    .times(100)
                    .roundToInt() / 100.0).toFloat()
            )
        }

        // Stamping BT8902RefreshTime makes SOC-only updates, such as those taken from the
        // Bluetooth name, count as fresh data in getStagnantTime.
        BmsInfoMainConfig.BT8902RefreshTime.set(System.currentTimeMillis())
        BmsInfoMainConfig.batteryStatus.soc = soc.toUByte()

        PowerEventUtils.SocTracker.putSoc(soc)

        BmsInfoMainConfig.device.soc = soc
        if (BmsInfoMainConfig.floatWinStrings.isShow.value) {
            // The floating window keeps its last shown value instead of displaying 0.
            if (soc != 0) {
                BmsInfoMainConfig.floatWinStrings.soc.value = soc.toString()
            }
            FloatingWindowConfig.postUIHeartbeat(BmsInfoMainConfig.floatWinStrings)
        }

        BmsInfoMainConfig.bmsInfoStrings?.apply {
            this.soc.value = soc
            putStatusCardRemote()
        }
        return true
    }

    /**
     * Applies one battery status record to batteryStatus, the device statistics and the status
     * card, then hands saving to put8902DataInIO on an IO coroutine. The refresh time is stored
     * even for repeats, which then return false. A null record is replaced by a default
     * ChBatteryData, and temperatures and card values are cleared; resetStore relies on this.
     */
    fun put8902Data(
        data: ChBatteryData?,
        valueKey: String?,
        isRepeat: Boolean,
        notifyCurrentTime: Long,
        notifyLastTime: Long
    ): Boolean {
        BmsInfoMainConfig.BT8902RefreshTime.set(notifyCurrentTime)
        if (isRepeat) return false

        val notifyData = data ?: ChBatteryData()
        // 电池状态-充电状态
        // soc百分比
        putSoc(notifyData.soc.toInt())
        // Only records that pass isValid feed PowerEventUtils and the received-packet count.
        if (notifyData.isValid()) {
            PowerEventUtils.putCurrent(notifyData.current.toFloat())
            BmsInfoMainConfig._packetHasReceivedCount.addAndGet(1)
            if (!notifyData.btControl.isNullOrEmpty()) {
                PowerEventUtils.putPowerStatus(notifyData.btControl!!)
            }
        }
        BmsInfoMainConfig.device.putCurrentChange(notifyData.current.toFloat())
        BmsInfoMainConfig.batteryStatus.btStatus = notifyData.btStatus
        BmsInfoMainConfig.batteryStatus.voltage = notifyData.voltage

        // A near-zero current is accepted at most once per 800 ms. The first one sets
        // currentSetShake and a timer clears it, and later ones within that window keep the
        // previous current.
        BmsInfoMainConfig.batteryStatus.current = when {
            notifyData.current in -0.1..0.1 -> {
                // 接近 0 的电流 800ms 内只接受一次, 其余保持上次的值
                if (!BmsInfoMainConfig.currentSetShake.get()) {
                    BmsInfoMainConfig.currentSetShake.set(true)
                    TimerManager.setTimeout(800) {
                        BmsInfoMainConfig.currentSetShake.set(false)
                    }
                    notifyData.current
                } else {
                    BmsInfoMainConfig.batteryStatus.current
                }
            }

            data == null -> 0.0
            else -> notifyData.current
        }

        BmsInfoMainConfig.batteryStatus.soh = notifyData.soh
        BmsInfoMainConfig.batteryStatus.speed = notifyData.speed
        BmsInfoMainConfig.batteryStatus.btControl = notifyData.btControl
        BmsInfoMainConfig.batteryStatus.charging = notifyData.charging
        BmsInfoMainConfig.batteryStatus.tMos = notifyData.tMos
        if (data == null) {
            BmsInfoMainConfig.batteryStatus.tCellLow = 0
            BmsInfoMainConfig.batteryStatus.tCellHigh = 0
            BmsInfoMainConfig.batteryStatus.tEnv = 0
        }

        // A zero cell temperature is treated as missing and leaves the stored value unchanged,
        // while tEnv is copied as given.
        if (notifyData.tCellLow != 0) {
            BmsInfoMainConfig.batteryStatus.tCellLow = notifyData.tCellLow
        }
        if (notifyData.tCellHigh != 0) {
            BmsInfoMainConfig.batteryStatus.tCellHigh = notifyData.tCellHigh
        }
        BmsInfoMainConfig.batteryStatus.tEnv = notifyData.tEnv
        BmsInfoMainConfig.batteryStatus.cellDiff = notifyData.cellDiff
        BmsInfoMainConfig.batteryStatus.bmsWarning = notifyData.bmsWarning
        BmsInfoMainConfig.batteryStatus.power = notifyData.power

        // The voltage min/max statistics skip readings of 0 and NaN.
        if (notifyData.voltage != 0.0 && !notifyData.voltage.isNaN()) {
            BmsInfoMainConfig.device.putAnyCelsius(
                "minimumVoltage", "maximumVoltage",
                notifyData.voltage.toFloat()
            )
        }

        BmsInfoMainConfig.device.setMosCelsius(notifyData.tMos)
        BmsInfoMainConfig.device.setBatCelsius(notifyData.tCellLow)
        BmsInfoMainConfig.device.setBatCelsius(notifyData.tCellHigh)

        BmsInfoMainConfig.device.setEnvCelsius(notifyData.tEnv)

        if (data == null) {
            BmsInfoMainConfig.batteryStatusCard.minVoltage = 0
            BmsInfoMainConfig.batteryStatusCard.maxVoltage = 0
            BmsInfoMainConfig.batteryStatusCard.deviationVoltage = 0

            BmsInfoMainConfig.batteryStatusCard.ambientEmperature = null
            BmsInfoMainConfig.batteryStatusCard.batteryEmperatureMin = null
            BmsInfoMainConfig.batteryStatusCard.batteryEmperatureMax = null
            BmsInfoMainConfig.batteryStatusCard.mosEmperature = null
        } else {
            // The deviation is computed from the stored cell list, not from this record.
            BmsInfoMainConfig.updateDeviationVoltage(
                BmsInfoMainConfig.batteryVoltageList.minOrNull(),
                BmsInfoMainConfig.batteryVoltageList.maxOrNull()
            )
            BmsInfoMainConfig.batteryStatusCard.ambientEmperature = BmsInfoMainConfig.batteryStatus.tEnv
            BmsInfoMainConfig.batteryStatusCard.batteryEmperatureMin = BmsInfoMainConfig.batteryStatus.tCellLow
            BmsInfoMainConfig.batteryStatusCard.batteryEmperatureMax = BmsInfoMainConfig.batteryStatus.tCellHigh
            BmsInfoMainConfig.batteryStatusCard.mosEmperature = BmsInfoMainConfig.batteryStatus.tMos
        }

        if (BmsInfoMainConfig.device.ratedCapacity == 0) {
            extractCapacity(BmsInfoMainConfig.device.capacityModel)
        }
        // Charging and non-charging currents keep separate min/max records on the status card.
        if (BmsInfoMainConfig.batteryStatus.charging) {
            if (BmsInfoMainConfig.batteryStatus.current > BmsInfoMainConfig.batteryStatusCard.maxChargingCurrent) {
                BmsInfoMainConfig.batteryStatusCard.maxChargingCurrent = BmsInfoMainConfig.batteryStatus.current.toFloat()
            }
            if (BmsInfoMainConfig.batteryStatus.current < BmsInfoMainConfig.batteryStatusCard.minChargingCurrent) {
                BmsInfoMainConfig.batteryStatusCard.minChargingCurrent = BmsInfoMainConfig.batteryStatus.current.toFloat()
            }
        } else {
            if (BmsInfoMainConfig.batteryStatus.current > BmsInfoMainConfig.batteryStatusCard.maxCurrent) {
                BmsInfoMainConfig.batteryStatusCard.maxCurrent = BmsInfoMainConfig.batteryStatus.current.toFloat()
            }
            if (BmsInfoMainConfig.batteryStatus.current < BmsInfoMainConfig.batteryStatusCard.minCurrent) {
                BmsInfoMainConfig.batteryStatusCard.minCurrent = BmsInfoMainConfig.batteryStatus.current.toFloat()
            }
        }

        bSocFloatCircle.setCurrent(BmsInfoMainConfig.batteryStatus.current.toFloat())

        if (bConfig.isErrorDataElimination) {
            BmsInfoMainConfig.batteryStatus.removeUnreasonable()
        }

        if (BmsInfoMainConfig.device.connectionsFrequencyForUser < 3) {
            BmsInfoMainConfig.device.ratedHaveReady
        }
        BmsInfoMainConfig.device.correctionData()
        BmsInfoMainConfig.device.correctionRatedCapacity()

        launchInIOThread {
            put8902DataInIO()
        }
        return true
    }

    /**
     * Merges cell voltages keyed by 1-based index into batteryVoltageList; a null map clears the
     * list. The list grows when the highest index does not fit, and trailing values of 100 or less
     * are then removed. For example, {1=3300, 2=3310} on an empty list appends three zeros, writes
     * [3300, 3310, 0], then drops the trailing 0. Keys of 0 or less are ignored.
     */
    fun put89034Data(
        map: Map<Int, Int>?,
        valueKey: String?,
        isRepeat: Boolean,
        notifyCurrentTime: Long,
        notifyLastTime: Long
    ): Boolean {
        BmsInfoMainConfig.BT89034RefreshTime.set(notifyCurrentTime)
        if (isRepeat) return false

        if (map == null) {
            BmsInfoMainConfig.batteryVoltageList.clear()
            return true
        }

        val indexMax = map.keys.maxOrNull() ?: 0
        val indexMin = map.keys.minOrNull() ?: 0
        if (indexMax >= BmsInfoMainConfig.batteryVoltageList.size && indexMax >= 0) {
            for (i in 0..indexMax) BmsInfoMainConfig.batteryVoltageList.add(0)
        }
        // 表示是增量
        map.forEach {
            if (it.key <= 0) return@forEach
            BmsInfoMainConfig.batteryVoltageList[it.key - 1] = it.value
        }

        while (BmsInfoMainConfig.batteryVoltageList.isNotEmpty()) {
            if (BmsInfoMainConfig.batteryVoltageList.last() !in (Int.MIN_VALUE..100)) break
            BmsInfoMainConfig.batteryVoltageList.removeAt(BmsInfoMainConfig.batteryVoltageList.size - 1)
        }

        // Unless the user set the rating, the series cell count follows the list length.
        if (!BmsInfoMainConfig.device.ratedHaveFromUsers && BmsInfoMainConfig.device.seriesJoinSize != BmsInfoMainConfig.batteryVoltageList.size) {
            BmsInfoMainConfig.device.seriesJoinSize = BmsInfoMainConfig.batteryVoltageList.size
        }

        updateDeviationVoltage()
        return true
    }

    /**
     * Status card min and max come from the given values or from the cell list, and are 0 when
     * both are absent. A deviation is recorded only when both are nonzero and max exceeds min; for
     * example, 3300 and 3325 give 25. Min and max themselves are written in every case.
     */
    fun updateDeviationVoltage(minVoltageIn: Int? = null, maxVoltageIn: Int? = null) {
        val max = maxVoltageIn ?: BmsInfoMainConfig.batteryVoltageList.maxOrNull() ?: 0
        val min = minVoltageIn ?: BmsInfoMainConfig.batteryVoltageList.minOrNull() ?: 0
        val deviationVoltage = max - min
        if (max != 0 &&
            min != 0 &&
            deviationVoltage > 0
        ) {
            BmsInfoMainConfig.batteryStatusCard.deviationVoltage = deviationVoltage
            BmsInfoMainConfig.device.putAnyCelsius(
                "minimumDeviationVoltage",
                "maximumDeviationVoltage",
                deviationVoltage.toFloat()
            )
        }
        BmsInfoMainConfig.batteryStatusCard.maxVoltage = max
        BmsInfoMainConfig.batteryStatusCard.minVoltage = min
    }

    /**
     * Applies the 8909 extension record. Capacity goes through putCapacity and counts as
     * device-reported only for a non-null value with raw hex data and a capacity from 0.02 to 150;
     * the remaining flags and requests are copied. A null value uses a default
     * ParseBattery8909Data. Each applied call also stores a BmsPowerChangeItem.
     */
    fun put8909Data(
        value: BmsStoreHelper.Battery8909Data?,
        valueKey: String?,
        isRepeat: Boolean,
        notifyCurrentTime: Long,
        notifyLastTime: Long
    ): Boolean {
        BmsInfoMainConfig.BT8909RefreshTime.set(notifyCurrentTime)
        if (isRepeat) return false
        val notifyData = value ?: BmsStoreHelper.ParseBattery8909Data()

        BmsInfoMainConfig.battery8909Status.also {
            val capacityTime = notifyData.capacity in (0.02..150.0) && value != null &&
                    !value.rawHexData.isNullOrEmpty()
            putCapacity(notifyData.capacity.toFloat(), capacityTime)

            // Marks the battery as lacking capacity info when SOC is 5 to 99 and the stored
            // capacity lies outside 0.5 to 150. The mark is lifted once capacity is back between 5
            // and 150.
            if (BmsInfoMainConfig.soc in (5..99) && it.capacity !in (0.5..150.0)) {
                BmsInfoMainConfig.device.isBatteryNotCapacityInfo = true
            } else if (BmsInfoMainConfig.device.isBatteryNotCapacityInfo &&
                it.capacity in (5.0..150.0)
            ) {
                BmsInfoMainConfig.device.isBatteryNotCapacityInfo = false
            }

            it.batteryVersion = notifyData.batteryVersion
            it.chargeSwitchFlag = notifyData.chargeSwitchFlag
            it.dischargeSwitchFlag = notifyData.dischargeSwitchFlag
            it.prechargeSwitchFlag = notifyData.prechargeSwitchFlag
            it.chargingCurrentRequest = notifyData.chargingCurrentRequest
            it.chargingVoltageRequest = notifyData.chargingVoltageRequest
            it.quickChargeCurrentRequest = notifyData.quickChargeCurrentRequest
            it.quickChargeVoltageRequest = notifyData.quickChargeVoltageRequest
            it.quickChargeFlagString = notifyData.quickChargeFlagString
            it.calibrationStatus = notifyData.calibrationStatus
            it.dischargeCurrentRequest = notifyData.dischargeCurrentRequest
            it.chargeFlag = notifyData.chargeFlag
        }

        if (BmsInfoMainConfig.device.connectionsFrequencyForUser < 3) {
            BmsInfoMainConfig.device.ratedHaveReady
        }
        BmsInfoMainConfig.device.correctionData()
        BmsInfoMainConfig.device.correctionRatedCapacity()
        BmsStoreUtil.putPowerChange(BmsPowerChangeItem(BmsInfoMainConfig))
        return true
    }

    /**
     * Keeps the 8905 and 8906 exception lists apart and rebuilds the combined list as 8905 entries
     * followed by 8906 entries. Any other id only rebuilds the combined list, and a null value
     * clears all three lists.
     */
    fun putBatteryException89056List(
        value: List<String>?,
        valueKey: String?,
        isRepeat: Boolean,
        notifyCurrentTime: Long,
        notifyLastTime: Long,
        id: Int? = null
    ): Boolean {
        BmsInfoMainConfig.BT89056RefreshTime.set(notifyCurrentTime)
        if (isRepeat) return false
        if (value == null) {
            BmsInfoMainConfig.batteryExceptionList.clear()
            BmsInfoMainConfig.battery8905ExceptionList.clear()
            BmsInfoMainConfig.battery8906ExceptionList.clear()
            return true
        }

        if (id != null && id == 8905) {
            BmsInfoMainConfig.battery8905ExceptionList.clear()
            BmsInfoMainConfig.battery8905ExceptionList.addAll(value)
        } else if (id != null && id == 8906) {
            BmsInfoMainConfig.battery8906ExceptionList.clear()
            BmsInfoMainConfig.battery8906ExceptionList.addAll(value)
        }
        BmsInfoMainConfig.batteryExceptionList.clear()
        BmsInfoMainConfig.batteryExceptionList.addAll(BmsInfoMainConfig.battery8905ExceptionList)
        BmsInfoMainConfig.batteryExceptionList.addAll(BmsInfoMainConfig.battery8906ExceptionList)
        return true
    }

    /**
     * Replaces the balancing list. A null or repeated value leaves the list unchanged and returns
     * false.
     */
    fun putBatteryEquilibrium8908List(
        value: List<Int>?,
        valueKey: String?,
        isRepeat: Boolean,
        notifyCurrentTime: Long,
        notifyLastTime: Long
    ): Boolean {
        BmsInfoMainConfig.BT8908RefreshTime.set(notifyCurrentTime)
        if (isRepeat || value == null) return false

        BmsInfoMainConfig.batteryQquilibriumItemList.clear()
        BmsInfoMainConfig.batteryQquilibriumItemList.addAll(value)
        return true
    }

    /**
     * Builds the status line. When not charging, it only reports whether the newest refresh is
     * older than 15 s. When charging, checks run in priority order: MOS over 80, a cell at 55 or
     * more, cold cells, full at SOC 98 with current up to 0.2, then a time estimate when capacity
     * exceeds 1.0. For example, SOC 99 at 1.2 A gives the trickle text unless the estimate already
     * says it is charging.
     */
    fun visualizationBatteryStatus(): String {
        return when {
            !BmsInfoMainConfig.batteryStatus.charging -> {
                if (System.currentTimeMillis() - getBTRefreshTime()[1] > 1000 * 15) "数据刷新暂停中"
                else "当前电池状态正常"
            }

            BmsInfoMainConfig.batteryStatus.tMos > 80 -> "MOS温度异常请立即断电"
            BmsInfoMainConfig.batteryStatus.tCellLow >= 55 || BmsInfoMainConfig.batteryStatus.tCellHigh >= 55 -> "电池温度过高请立即断电"
            (BmsInfoMainConfig.device.seriesJoin.contains("磷酸铁锂") && BmsInfoMainConfig.batteryStatus.tCellLow < -16) ||
                    BmsInfoMainConfig.batteryStatus.tCellHigh <= -16 -> "电池温度过低不建议充电"

            BmsInfoMainConfig.batteryStatus.soc >= 98u && BmsInfoMainConfig.batteryStatus.current <= .2 -> "电池已充满"
            BmsInfoMainConfig.battery8909Status.capacity > 1.0 -> {
                val result = chargingCalculationTime(
                    BmsInfoMainConfig.device.ratedCapacity.toDouble().round(2),
                    BmsInfoMainConfig.battery8909Status.capacity,
                    BmsInfoMainConfig.batteryStatus.current
                )
                when {
                    result.contains("正在充电") -> result
                    BmsInfoMainConfig.batteryStatus.soc >= 98u && BmsInfoMainConfig.batteryStatus.current <= 1.5 -> {
                        "正在涓流${result}后充满"
                    }

                    else -> "预计${result}后充满"
                }
            }

            else -> "正在充电"
        }
    }

    /**
     * Short label from the last 8 characters of deviceName, taken after removing a trailing SOC
     * field. For example, "HBB12345678SOC085" gives "12345678", and an empty result gives "N/A".
     */
    fun snName(): String {
        var name = BmsInfoMainConfig.deviceName.takeLast(8)
        if (BmsInfoMainConfig.deviceName.contains("SOC\\d{3}$".toRegex(RegexOption.IGNORE_CASE))) {
            name = BmsInfoMainConfig.deviceName.replace("SOC\\d{3}$".toRegex(RegexOption.IGNORE_CASE), "").takeLast(8)
        }
        return name.ifEmpty { "N/A" }
    }

    /**
     * A stored power of 0 or less is recomputed as voltage × current rounded to 2 places; for
     * example, 52.1 V × 3.0 A shows as 156.30W. Formatting uses the default locale.
     */
    fun powerText(): String {
        if (BmsInfoMainConfig.batteryStatus.power <= 0) {
            BmsInfoMainConfig.batteryStatus.power =
                (BmsInfoMainConfig.batteryStatus.voltage * BmsInfoMainConfig.batteryStatus.current * 100)
                    .roundToInt() / 100.0
        }
        return String.format("%.2fW", BmsInfoMainConfig.batteryStatus.power)
    }


    /**
     * Returns [oldest, newest] of the five refresh times. When all are 0, as after resetStore,
     * both entries are the current time, so the stall reads as 0.
     */
    fun getBTRefreshTime(): Array<Long> {
        val list = mutableListOf(
            BmsInfoMainConfig.BT8908RefreshTime.get(), BmsInfoMainConfig.BT89056RefreshTime.get(),
            BmsInfoMainConfig.BT89034RefreshTime.get(),
            BmsInfoMainConfig.BT8902RefreshTime.get(), BmsInfoMainConfig.BT8909RefreshTime.get()
        )
        val minVlue = list.minOrNull() ?: 0L
        val maxVlue = list.maxOrNull() ?: 0L
        if (minVlue == 0L && maxVlue == 0L) {
            return System.currentTimeMillis().let { arrayOf(it, it) }
        }
        return arrayOf(minVlue, maxVlue)
    }

    /**
     * Seconds since the newest refresh, rounded down. Up to 1000 ms gives 0, and 4500 ms gives 4.
     */
    fun getStagnantTime(): Long {
        val array = getBTRefreshTime()
        return if (array[1] + array[0] == 0L) -1 else {
            val tmp = System.currentTimeMillis() - array[1]
            if (tmp <= 1000) return 0
            return tmp / 1000
        }
    }


    /**
     * Decides whether the floating battery indicator should be visible and applies that to the
     * native window. It is hidden without keep-alive or an active session. It is shown when the
     * auto-hide time is 30 or more, during the first diffMin of a connection, or in debug.
     * Otherwise it is shown only if the last SOC tracker event lies within diffMin minutes; with
     * diffMin 10 that window is 600000 ms.
     */
    fun isFloatingWindowWorkingNormally(): Boolean {
        if (!bConfig.keepAlive.floatingBatteryIndicatorKA || !BmsInfoMainConfig.bmsBtWork.get()) {
            Log.d("FloatingBatteryIndicatorKA ->", "${bConfig.keepAlive.floatingBatteryIndicatorKA}")
            return false
        }

        val diffMin = bConfig.keepAlive.floatingAutoHideTime
        val diffMs = 60000 * diffMin
        if (diffMin >= 30f) return true

        val currentTimeMillis = System.currentTimeMillis()
        val time = BmsInfoMainConfig.device.store.lastSocTrackerEventTime
        if (connectDurationDiffMin(diffMin.toLong())) {
            return true
        }
        Log.d(
            "FloatingBatteryIndicatorKA",
            "[ ${BmsInfoMainConfig.connectDuration * 60 in (0..diffMin)} ]  ${BmsInfoMainConfig.connectDuration} * 60 in 0 .. ${diffMin}"
        )
        val isDEBUG = bConfig._debug._DEBUG_IS_FLOATING_FLAG
        if (isDEBUG) return true

        Log.d(
            "FloatingBatteryIndicatorKA",
            "${time >= (currentTimeMillis - diffMs)}    ${time} >= ${currentTimeMillis} - ${diffMs}  【 $diffMin 】"
        )

        val current = time >= (currentTimeMillis - diffMs)
        if (bConfig.isNativeFloatingWindow) {
            if (bSocFloatCircle.isShow() != current) {
                bSocFloatCircle.setVisibility(current)
            }
        }
        return current
    }


    /**
     * Describes how fresh the data is. Under 5 s it returns "刚刚已更新" and, as a side effect, moves
     * timeout, delay, repair, paused or signal-lost statuses back to CONNECTED, so reading this
     * value can change the status. Older data shows seconds when formatElapsedTimeMs reports "片刻",
     * and otherwise that text plus "更新".
     */
    val bTRefreshTimeStr: String get() {
        val array = getBTRefreshTime()
        return if (array[1] + array[0] == 0L) {
            "更新未开始"
        } else {
            val currentTimeMillis = System.currentTimeMillis()
            val tmp = currentTimeMillis - array[1]
            when {
                tmp < 5000 -> {
                    return when (BmsInfoMainConfig.deviceStatusCode) {
                        STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_TIMEOUT,
                        STATE_CODE_BMS_DEVICE.BMS_DEVICE_DATA_DELAY_ING -> {
                            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
                            "刚刚已更新"
                        }

                        STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_REPAIR_BLUETOOTH_MODULE,
                        STATE_CODE_BMS_DEVICE.BMS_DEVICE_SYNC_IS_PAUSED,
                        STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_SIGNAL_DOES_NOT_EXIST -> {
                            BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
                            "刚刚已更新"
                        }

                        else -> "刚刚已更新"
                    }
                }

                else -> {
                    val elapsedTimeMs = formatElapsedTimeMs(array[1], currentTimeMillis)
                    when {
                        elapsedTimeMs.contains("片刻") -> {
                            "${tmp / 1000}秒前"
                        }

                        else -> "${elapsedTimeMs}更新"
                    }
                }
            }
        }
    }


    /**
     * 1000 or more is the signal-lost sentinel set by detectionDeviceHeartbeat, 100 or more means
     * searching, and 0 is unknown. Real values are bucketed; for example, -72 gives "一般 (-72 dB)".
     */
    fun getBluetoothRssiStr(input: Int? = null): String {
        val rssi = input ?: BmsInfoMainConfig.bluetoothRssi
        return if (rssi >= 1000) {
            "信号消失"
        } else if (rssi >= 100) {
            "正在搜索中"
        } else {
            val rssiStr = when {
                rssi == 0 -> "未知"
                rssi >= -50 -> "很强"
                rssi >= -70 -> "良好"
                rssi >= -85 -> "一般"
                else -> "较远"
            }
            "$rssiStr ($rssi dB)"
        }
    }


    /**
     * Exceptions take priority over balancing: a single exception shows its own text, and several
     * show their count.
     */
    val bmsMislabeling: String get() {
        return when {
            BmsInfoMainConfig.batteryExceptionList.isNotEmpty() -> {
                when (BmsInfoMainConfig.batteryExceptionList.size) {
                    1 -> BmsInfoMainConfig.batteryExceptionList.first()
                    else -> "${BmsInfoMainConfig.batteryExceptionList.size}个错误"
                }
            }

            BmsInfoMainConfig.batteryQquilibriumItemList.isNotEmpty() -> {
                "电池均衡中"
            }

            else -> {
                "标记正常"
            }
        }
    }

    /**
     * backupStore runs first so the snapshot holds the last readings. The null calls then clear
     * each data group, and all refresh times, the RSSI, the connect start and the packet count are
     * zeroed, which makes getBTRefreshTime fall back to the current time.
     */
    fun resetStore() {
        backupStore()
        put8902Data(null, null, false, 0, 0)
        put89034Data(null, null, false, 0, 0)
        put8909Data(null, null, false, 0, 0)
        putBatteryEquilibrium8908List(null, null, false, 0, 0)
        putBatteryException89056List(null, null, false, 0, 0)
        if (BmsInfoMainConfig.historyBmsList.size >= 50) {
            BmsInfoMainConfig.historyBmsList.drop(BmsInfoMainConfig.historyBmsList.size - 25)
        }
        BmsInfoMainConfig.BT8909RefreshTime.set((0))
        BmsInfoMainConfig.BT89034RefreshTime.set((0))
        BmsInfoMainConfig.BT8902RefreshTime.set((0))
        BmsInfoMainConfig.BT89056RefreshTime.set((0))
        BmsInfoMainConfig.BT8908RefreshTime.set((0))
        BmsInfoMainConfig.bluetoothRssi = 0
        BmsInfoMainConfig._connectStartTime.set(0)
        BmsInfoMainConfig._packetHasReceivedCount.set((0))
        BmsInfoMainConfig.bmsFloatWinWork.set(false)
    }


    /**
     * Returns a relative path with a trailing slash, or null when the MAC is empty or invalid.
     */
    fun deviceDirPath(macAddressName: String? = null): String? {
        val macAddress = macAddressName ?: BmsInfoMainConfig.macAddress
        if (macAddress.isEmpty() || !macAddress.isValidMacAddress()) return null
        return "device/${MacAddressUtils.normalize(macAddress)}/"
    }

    /**
     * Tag file under device/DeleteTag, named by the normalized MAC. Its presence makes
     * getUserHistoryDeviceKeysList skip that device and delete its data.
     */
    fun deviceDeleteTagPath(macAddressName: String? = null): File? {
        val macAddress = macAddressName ?: BmsInfoMainConfig.macAddress
        val safeMac = MacAddressUtils.normalize(macAddress)
        if (safeMac.isEmpty() || !safeMac.isValidMacAddress()) return null
        val path = "device/DeleteTag/${safeMac}"
        return File(mContextFilesDir, path)
    }


    /**
     * Loads a snapshot into the live state when history recording is on. Its refresh times are
     * copied too, so the stall time reflects the snapshot's age.
     */
    fun readBmsInfo(data: BmsInfoData) {
        if (!bConfig.isHistoryRecord) return

        BmsInfoMainConfig.deviceSN = data.deviceSN
        BmsInfoMainConfig.macAddress = data.macAddress
        BmsInfoMainConfig.qRCode = data.QRCode
        BmsInfoMainConfig.towerSnItem?.replace(data.towerSnItem)
        BmsInfoMainConfig.bluetoothRssi = data.bluetoothRssi ?: 0

        BmsInfoMainConfig.BT8908RefreshTime.set(data.BT8908RefreshTime)
        BmsInfoMainConfig.BT89056RefreshTime.set(data.BT89056RefreshTime)
        BmsInfoMainConfig.BT8902RefreshTime.set(data.BT8902RefreshTime)
        BmsInfoMainConfig.BT89034RefreshTime.set(data.BT89034RefreshTime)
        BmsInfoMainConfig.BT8909RefreshTime.set(data.BT8909RefreshTime)

        BmsInfoMainConfig.batteryStatus.replace(data.batteryStatus)
        BmsInfoMainConfig.battery8909Status.replace(data.battery8909Status)
        BmsInfoMainConfig.batteryVoltageList.clear()
        BmsInfoMainConfig.batteryVoltageList.addAll(data.batteryVoltageList)
        BmsInfoMainConfig.batteryQquilibriumItemList.clear()
        BmsInfoMainConfig.batteryQquilibriumItemList.addAll(data.batteryQquilibriumItemList)
        BmsInfoMainConfig.batteryExceptionList.clear()
        BmsInfoMainConfig.batteryExceptionList.addAll(data.batteryExceptionList)
        BmsInfoMainConfig.deviceStatusCode = data.deviceStatusCode
        BmsInfoMainConfig.batteryStatusCard = data.batteryStatusCard
    }


    /**
     * Reads the last record of the current device's bmsInfo.json and applies it. Returns false
     * early when history is off, the MAC is invalid or no record exists.
     */
    fun readBmsInfo(macAddress: String): Boolean {
        // 对是否存历史记录检查, 是否允许读取历史记录
        if (!bConfig.isHistoryRecord || !macAddress.isValidMacAddress()) return false
        val path = deviceDirPath() ?: return false
        val last = FsUtil.readContextLastFromJson(
            "$path/bmsInfo.json", 1, BmsInfoData::class.java
        ).lastOrNull() ?: return false
        readBmsInfo(last)
        return false
    }

    /**
     * Restores recent data when a device page opens. The in-memory buffer is checked first for
     * records of this MAC newer than historyBufferAreaTimeout minutes; a value of 10 means 600000
     * ms. The history file is read only when no buffer record was applied and the history area is
     * enabled.
     */
    fun unHistoryBmsData() {
        // 对是否存历史记录检查
        if (!bConfig.isHistoryRecord) return
        val bmsInfoMainConfig = BmsInfoMainConfig
        var isReadBmsInfoPass = false
        // 是否允许读取页面缓存区缓存
        if (bConfig.isHistoryBufferArea) {
            bmsInfoMainConfig.historyBmsList.reversed().forEach {
                // 先进后出
                if (it.macAddress == bmsInfoMainConfig.macAddress) {
                    if (it.updateTime >= (System.currentTimeMillis() -
                                bConfig.historyBufferAreaTimeout * 1000 * 60)
                    ) {
                        // 如果允许读取该记录
                        bmsInfoMainConfig.readBmsInfo(it)
                        isReadBmsInfoPass = true
                    }
                }
            }
        }

        if (!isReadBmsInfoPass && bConfig.isHistoryRecordArea) {
            // 缓存区未读到时, 读取历史记录
            bmsInfoMainConfig.readBmsInfo(bmsInfoMainConfig.macAddress)
        }
    }


    /**
     * Names containing "KIIC-" in any case are returned unchanged. In privacy mode the last three
     * characters are masked, so "ABC12345" becomes "ABC12***"; names shorter than three characters
     * stay as they are.
     */
    fun devicePrivacySN(snNameStr: String? = null): String {
        if (snNameStr?.containsIgnoreCase("KIIC-") == true) return snNameStr
        var tmp = snNameStr ?: BmsInfoMainConfig.deviceSN
        if (bConfig.isPrivacyMode && tmp.length >= 3) {
            tmp = tmp.substring(0, tmp.length - 3) + "***"
        }
        return tmp
    }


    /**
     * Removes every trace of a device: the database row, the cached device and the backup key,
     * plus the live session and saved defaults when it is the current device. The delete tag is
     * written before the directory is deleted, so if deletion fails, the next listing finishes it.
     * A second deletion of the same directory is handed to Shake.set, and the in-memory lists, the
     * index entry and the location events are cleared last.
     */
    fun removeDeviceData(macAddress: String) {
        XLog.w("[removeDeviceData]       <${macAddress.macToLong()}>")
        bPowerDbHelper.deviceEntity.deleteDevice(macAddress)
        BmsInfoMainConfig.removeDevice(macAddress)
        Shake.setRep("BACKUP::${BmsInfoMainConfig.deviceSN}!!", 1000 * 30)

        val isRemoveLastConfig = BmsInfoMainConfig.macAddress.diffMacAddress(macAddress)
        if (isRemoveLastConfig) {
            BmsInfoMainConfig.close()
            bConfig.deviceSN = ""
            bConfig.macAddress = ""
            bConfig.capacityModel = 4820
            if (bConfig.autoConnectDeviceMacAddress.diffMacAddress(macAddress)) {
                bConfig.autoConnectDeviceMacAddress = ""
                bConfig.autoConnectDeviceSNname = ""
            }
        }

        // An invalid MAC stops here, leaving the files, lists, index entry and location events
        // untouched.
        val deviceDirPath = deviceDirPath(macAddress) ?: return
        val dirFile = File(mContextFilesDir, deviceDirPath)
        val lcok = deviceDeleteTagPath(macAddress)

        if (lcok != null && !lcok.exists()) {
            FsUtil.writeTxt(lcok, "{}")
        }

        if (dirFile.exists()) {
            FsUtil.deleteFileOrDir(dirFile)
        }

        Shake.set("removeDeviceData::$macAddress", 3000) {
            if (dirFile.exists()) {
                FsUtil.deleteFileOrDir(dirFile)
            }
        }

        BmsInfoMainConfig.powerChangeList.clear()
        BmsInfoMainConfig.batteryExceptionList.clear()
        BmsInfoMainConfig.historyBmsList.clear()
        bDeviceIndexHelper.remove(macAddress)
        bPowerDbHelper.locationEvent.removeAllLocationEvent(macAddress.macToLong() ?: 0L)
    }


    /**
     * Builds entities for each remembered device from getUserHistoryDeviceKeysList, uppercased and
     * deduplicated. userHistoryDeviceList is replaced by these keys only when the sizes differ.
     * Keys without a valid device path are skipped, and each entity gets a null id.
     */
    val deviceListFsStore: List<t_DeviceEntity> get() {
        val result = ArrayList<t_DeviceEntity>()
        val helper = BmsInfoMainConfig

        // 读取用户已保存的历史设备列表
        val deviceKeysList = helper.getUserHistoryDeviceKeysList()
            .map { it.uppercase() }
            .toMutableSet()
        val deviceList = helper.userHistoryDeviceList.value

        // 如果 deviceList 和 deviceKeysList 的 size 不一致，就以 deviceKeysList 为准做同步
        if (deviceList.size != deviceKeysList.size) {
            deviceList.clear()
            deviceList.addAll(deviceKeysList)
        }

        if (deviceKeysList.isEmpty()) {
            return result
        }

        deviceKeysList.forEach { macAddress ->
            val device = helper.getDevice(macAddress)
            val userDeviceNameRedirect = device.userDeviceNameRedirect
            val deviceSN = device.deviceSN
            val bleName = device.bleName
            val lastConnectDeviceTime = device.lastConnectDeviceTime
            val firstInsertTime = device.firstInsertTime
            val soc = device.soc
            val ratedCapacity = device.ratedCapacity
            val ratedVoltage = device.ratedVoltage
            val path = helper.deviceDirPath(macAddress) ?: return@forEach
            result.add(
                t_DeviceEntity(
                    null, userDeviceNameRedirect, deviceSN, bleName, macAddress,
                    lastConnectDeviceTime, firstInsertTime, path, ratedCapacity, ratedVoltage, soc, 0
                )
            )
        }
        return result
    }


    /**
     * Keeps the location history newest-first under a lock on lastLocationHistory. A new batchId
     * is inserted at index 0 and becomes the selected entry unless the user picked one. A repeat
     * of the same batch fills an empty name or address, and replaces the entry when the stored one
     * is in WGS84.
     */
    fun putLocationHistory(it: LocationData) {
        val locationEvent = t_LocationEvent.create(it)
        val lastId = it.batchId
        synchronized(BmsInfoMainConfig.lastLocationHistory) {
            val historyItem = BmsInfoMainConfig.lastLocationHistory.firstOrNull()
            if (historyItem == null || historyItem.batchId != lastId) {
                BmsInfoMainConfig.lastLocationHistory.add(0, locationEvent)
                val newHistoryItem = BmsInfoMainConfig.lastLocationHistory.firstOrNull()
                if (BmsInfoMainConfig.bmsInfoStrings?.userSelectedPositioningHistoryID?.value == null) {
                    BmsInfoMainConfig.positioningHistorySelected.value = newHistoryItem
                }
            } else {
                if (historyItem.name.isEmpty()) {
                    historyItem.name = locationEvent.name
                }
                if (historyItem.address.isEmpty()) {
                    historyItem.address = locationEvent.address
                }
                if (historyItem.coordType == "WGS84") BmsInfoMainConfig.lastLocationHistory[0] = locationEvent
            }
        }
    }


    fun isValidMacAddress(): Boolean {
        return BmsInfoMainConfig.macAddress.isValidMacAddress()
    }

    fun replaceDevice(macAddress: String) {

    }
}
