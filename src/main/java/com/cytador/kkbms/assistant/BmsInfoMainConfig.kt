/*
 * Holds the state of the one BMS device currently selected by macAddress as a process-wide
 * singleton. It keeps a DeviceConfig per MAC in a ConcurrentHashMap, holds the latest parsed
 * battery packets, the power-change history and the per-packet refresh timestamps, and computes
 * display values such as name, manufacturer, capacity, icon and status code from them. Most
 * derived getters read `device`, so setting macAddress first decides which stored config they see.
 * clear() resets the per-connection state between devices unless lockDeviceCache is set.
 */
package com.cytador.kkbms.assistant

import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.clj.fastble.data.BleDevice
import com.dylanc.mmkv.getJSON
import com.elvishew.xlog.XLog
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.ipcChannel.isFail
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.driverSelect.SelectedBtMainStrings
import com.cytador.kkbms.assistant.ui.float_.FloatingWindowConfig
import com.cytador.kkbms.assistant.util.BmsStore.DeviceConfig
import com.cytador.kkbms.assistant.util.ConnectCore.isValidBleName
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.TowerBms.BmsInfoData
import com.cytador.kkbms.assistant.util.TowerBms.BmsPowerChangeItem
import com.cytador.kkbms.assistant.util.TowerBms.BmsStoreHelper
import com.cytador.kkbms.assistant.util.TowerBms.ChBatteryData
import com.cytador.kkbms.assistant.util.TowerBms.TowerSnItem
import com.cytador.kkbms.assistant.util.macToLong
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt

fun getBConfig() = bConfig
fun getBDeviceIndexHelper() = MainGlobal.bDriveIndexHelper

object BmsInfoMainConfig: BmsInfoMainConfigFunc {

    /**
     * Keys are uppercased with Locale.ROOT so lookups do not depend on the device locale. clear()
     * reads .value, which loads the keys first if they were never read, and then empties the same
     * set; the lazy never reloads it.
     */
    val userHistoryDeviceList = lazy { getUserHistoryDeviceKeysList().asSequence().map {
        it.uppercase(Locale.ROOT)
    }.toMutableSet() }
    val userDeviceName get() = device.userDeviceNameRedirect
    val deviceEntity get() = getBDeviceIndexHelper().get(macAddress)
    /**
     * Drives device, deviceEntity and macAddressID; while macToLong gives null or an id not above
     * 10, device falls back to the shared default config.
     */
    var macAddress: String = ""
    var nullCapacityLoopCount: Int = 0;


    var bmsInfoStrings:     BmsInfoStrings? = null
    var selectedBtMainStrings: SelectedBtMainStrings? = null


    val playLowBattery_30                                         = AtomicBoolean(false)
    val playLowBattery_15                                         = AtomicBoolean(false)
    private val ambientReformerLock                               = AtomicBoolean(false)
    private val ambientReformerLockTime                           = AtomicLong(0)
    private val deviceDefaultKV                                   = DeviceConfig("device.default");

    val lastResetBleEnvGeneralTime = AtomicLong(0)//重置蓝牙时间
    val lastResetBleEnvGeneralGlobalTime = AtomicLong(0)//重置蓝牙时间

    var towerSnItem: TowerSnItem? = null


    /**
     * Multiplies the auto-release timeout in isAmbientReformerLock: 1 normally,
     * refActLvlRedMagCount while isRefreshActiveLevelReduced is set, e.g. a count of 3 turns 120 s
     * into 360 s.
     */
    val refActLvlRedMag: Long get() = if (isRefreshActiveLevelReduced.get()) getBConfig().refActLvlRedMagCount else 1L
    data class PowerItemFilter(
            val charging: MutableList<BmsPowerChangeItem> = mutableListOf(),
            val still: MutableList<BmsPowerChangeItem> = mutableListOf(),
            val discharge: MutableList<BmsPowerChangeItem> = mutableListOf(),
            val all: MutableList<BmsPowerChangeItem> = mutableListOf(),
    )


    val battery8906ExceptionList = mutableListOf<String>()  //电池异常提示
    val battery8905ExceptionList = mutableListOf<String>()  //电池异常提示
    val positioningHistorySelected = mutableStateOf<t_LocationEvent?>(null)


    val lastLocationHistory = mutableStateListOf<t_LocationEvent>()            //历史定位
    val bDetectBleDeviceActiveStatusListTime = AtomicLong(0)    //检测蓝牙状态时间


    /**
     * Priority order: the stored device manufacturer, then the tower SN record, then the SN check,
     * else the fallback label; the stored values count only when they are non-empty and not equal
     * to that fallback label.
     */
    val manufacturer: String
        get() {
           return  when {
                device.manufacturer.isNotEmpty() && device.manufacturer != "其他" -> device.manufacturer
                towerSnItem?.manufacturer?.isNotEmpty() == true && towerSnItem?.manufacturer != "其他" -> towerSnItem?.manufacturer ?: ""
                isXiaoHa(deviceSN) -> "小哈换电"
                else -> "其他"
            }
        }
    val bSynchronizationDeviceTaskTime = AtomicLong(0)  //更新设备时间


    /**
     * Whole seconds since _connectStartTime on the elapsedRealtime clock; after clear() the start
     * is 0, so this reads as seconds since boot.
     */
    val connectDuration get() =  (SystemClock.elapsedRealtime() - _connectStartTime.get()) / 1000
    /**
     * Seconds since bluetoothRssi last received a nonzero value, with anything up to 1 s reported
     * as 0, e.g. a 4500 ms gap gives 4.
     */
    val stagnantRssiEventTime: Long get() {
        val lastRssiEventChargingTime = device.store.lastRssiEventChargingTime
        val diff = System.currentTimeMillis() - lastRssiEventChargingTime
        return  if (diff <= 1000) { 0 } else  (diff / 1000)
    }
    /**
     * The lock time is a wall-clock stamp, so a value above 5000 only tells a real stamp apart
     * from the reset value 0.
     */
    var isAmbientReformerLock: Boolean
        get() = run {
            val pastTime = ambientReformerLockTime.get()
            val offsetTime = (System.currentTimeMillis() - pastTime)

            // For the first 30 s after the lock was set, the getter reports false whatever the
            // flag holds. Set at T: at T+10 s it reads false, at T+60 s true, and at T+130 s with
            // multiplier 1 the block below releases it and it reads false.
            if (pastTime > 5000 && offsetTime < 30000) { return@run false }
            // Reading can change state: once 120 s × refActLvlRedMag have passed, the lock and its
            // time are both reset.
            if (ambientReformerLock.get() &&
                    offsetTime > 120_000 * refActLvlRedMag ) {
                ambientReformerLock.set(false)
                ambientReformerLockTime.set(0)
            }
            return@run ambientReformerLock.get()
        }
        set(value) {
            // Only setting true stamps the time; setting false leaves the old stamp in place.
            if (value) {
                ambientReformerLockTime.set(System.currentTimeMillis())
            }
            ambientReformerLock.set(value)
        }


    val macAddressID: Long get() = macToLong(macAddress) ?: 0L
    /**
     * A nonzero write also stamps device.store, which goes through the `device` getter and can
     * create that MAC's config on first use.
     */
    var bluetoothRssi
            get() =_BluetoothRssi
            set(value) {
                _BluetoothRssi = value
                if (_BluetoothRssi != 0) {
                    device.store.lastRssiEventChargingTime = System.currentTimeMillis()
                }
            }
    var BT8908RefreshTime                                         = AtomicLong(0)   //8908包 刷新时间 (清空重置)
    var BT89056RefreshTime                                        = AtomicLong(0)   //89056包 刷新时间 (清空重置)
    var BT8902RefreshTime                                         = AtomicLong(0)   //8902包 刷新时间 (清空重置)
    val isRefreshActiveLevelReduced                               = AtomicBoolean(false)
    var RSAnalogRefreshTime                                       = AtomicLong(0)   //模拟量 刷新时间 (清空重置)
    var RSSwitchQueryRefreshTime                                  = AtomicLong(0)   //查询设备开关状态刷新时间（清空重置）
    var RSDeviceSNRefreshTime                                     = AtomicLong(0)   //查询设备SN刷新时间 (清空重置)
    var BT89034RefreshTime                                        = AtomicLong(0)   //89034包 刷新时间 (清空重置)
    var BT8909RefreshTime                                         = AtomicLong(0)   //8909包 刷新时间 (清空重置)

    var gattList                                                  = mutableMapOf<String, String>()


    val currentSetShake                                           = AtomicBoolean(false);
    val lockDeviceCache     = AtomicBoolean(false)


    val _connectStartTime = AtomicLong(0)

    val _packetHasReceivedCount = AtomicLong(0)


    var deviceSN: String = ""
    var qRCode: String = ""

    private var deviceNameBuffer: String = ""

    private var deviceSNOfBuffer: String = ""

    /**
     * Memoised in deviceNameBuffer until clear(); an empty result is not kept, so the lookup runs
     * again on the next read.
     */
    val deviceName: String get() {
        return if (deviceNameBuffer.length > 0)  { deviceNameBuffer } else {
            deviceNameBuffer = runCatching {
                    // Takes the first candidate that passes isValidBleName, in this order: the
                    // stored device record, then the live SN, then the index entry for macAddress.
                    var deviceName = when {
                        isValidBleName(device.name)                                                      -> device.name
                        isValidBleName(device.bleName)                                                   -> device.bleName
                        isValidBleName(device.deviceSN)                                                  -> device.deviceSN
                        isValidBleName(deviceSN)                                                         -> deviceSN
                        isValidBleName(getBDeviceIndexHelper().get(macAddress).name)                     -> getBDeviceIndexHelper().get(macAddress).name
                        isValidBleName(getBDeviceIndexHelper().get(macAddress).bleName)                  -> getBDeviceIndexHelper().get(macAddress).bleName
                        isValidBleName(getBDeviceIndexHelper().get(macAddress).deviceSN)                 -> getBDeviceIndexHelper().get(macAddress).deviceSN
                        else -> ""
                    }
                if (getBConfig().iswhetherEnableXiaohaMode && isXiaoHa(deviceName)) {
                    // Strips a trailing "SOC" plus exactly three digits, case-insensitive, e.g.
                    // "AB12SOC085" becomes "AB12".
                    deviceName = Regex("SOC\\d{3}\$", RegexOption.IGNORE_CASE).replace(deviceName, "")
                }
                return@runCatching deviceName
                }.onFailure {
                    XLog.e(it)
                }.getOrDefault("")
            deviceNameBuffer
        }
    }


    fun isXiaoHaDevice(): Boolean {
        // Needs the mode flag as well as either the SN check or the stored device flag.
        return getBConfig().iswhetherEnableXiaohaMode && (isXiaoHa(deviceSN) || device.isDeviceBasedXiaoHa)
    }

    var batteryStatus = ChBatteryData()
    var battery8909Status = BmsStoreHelper.ParseBattery8909Data()
    var batteryVoltageList = MutableList(0) {
           0
       }
    var batteryQquilibriumItemList = MutableList(0) {
           0
       }
    var batteryExceptionList = mutableSetOf<String>()//电池异常提示

    var bleDeviceLIst    = mutableListOf<BleDevice>()         //扫描数据
    var scanningWork        = AtomicBoolean(false)    //扫描蓝牙线程开关
    val isScanningUiWorkIng = mutableStateOf(false)
    val stagnantTime: Long @JvmName("stagnantTimeValue") get() = getStagnantTime()
    val bTRefreshTime: Array<Long> @JvmName("bTRefreshTimeValue") get() = getBTRefreshTime()
    val userHistoryDeviceKeysList: List<String> @JvmName("userHistoryDeviceKeysListValue") get() = getUserHistoryDeviceKeysList()
    fun bluetoothRssiStr(input: Int? = null) = getBluetoothRssiStr(input)
    var appFontSize: Float = 1.0f
    class DynamicFontsResource(val res: Resources)
    /**
     * Changes the passed Resources in place and calls updateConfiguration only when its fontScale
     * differs from appFontSize, so repeated calls with an unchanged scale do no work.
     */
    fun dynamicFontsResource(res: Resources, context: Context): DynamicFontsResource {
        if (res.configuration.fontScale != appFontSize) {
            res.configuration.fontScale = appFontSize
            res.updateConfiguration(res.configuration, res.displayMetrics)
        }
        return DynamicFontsResource(res)
    }
    @JvmName("isScanningUiWorkIngState") fun isScanningUiWorkIng() = isScanningUiWorkIng

    var bmsBtWork                     = AtomicBoolean(false)
    var bmsFloatWinWork               = AtomicBoolean(false)
    var bmsBtDisconnectNormal         = AtomicBoolean(false)



    val soc: Int get() {
        return batteryStatus.soc.toInt()
    }


    val current: Float get() {
        return batteryStatus.current.toFloat()
    }

    val capacity get() = kotlin.run {
        // Starts from the value parsed from the 8909 packet; the derived path below replaces it.
        var capacityValue = battery8909Status.capacity.toFloat();
        if (device.isDeviceBasedXiaoHa) {
            // For these devices, capacity is derived as soc/100 × rated capacity, rounded to two
            // decimals. For example, soc 33 with a rating of 20.0 gives 6.6. The derived value is
            // also written back into battery8909Status.
            val   socFraction  =  soc.toUInt().toDouble() / 100.0
            val   derivedCapacity = socFraction * getBConfig().xiaoHaRatedCapacity
            var roundedCapacity = (derivedCapacity * 100.0).roundToInt() / 100.0
            capacityValue = roundedCapacity.toFloat();
            battery8909Status.capacity = capacityValue.toDouble();
        };
        capacityValue
    }



    /**
     * Ranges overlap and the first match wins: soc 1 gives the 00 icon, 15 the 10 icon, 30 the 20
     * icon and 98 the 90 icon. Only 99 and 100 reach the last range, and a negative value or one
     * above 100 gives the nan icon.
     */
    val socIcon get() = kotlin.run {
        var soc = this.soc
    when {
        soc    in    0       ..    1 -> R.drawable.ic_percent2_roulette_00
        soc    in    0       ..   15 -> R.drawable.ic_percent2_roulette_10
        soc    in   15       ..   30 -> R.drawable.ic_percent2_roulette_20
        soc    in   30       ..   50 -> R.drawable.ic_percent2_roulette_30
        soc    in   50       ..   60 -> R.drawable.ic_percent2_roulette_50
        soc    in   60       ..   75 -> R.drawable.ic_percent2_roulette_60
        soc    in   75       ..   90 -> R.drawable.ic_percent2_roulette_80
        soc    in   90       ..   98 -> R.drawable.ic_percent2_roulette_90
        soc    in   98       ..  100 -> R.drawable.ic_percent2_roulette_100
        else                         -> R.drawable.ic_percent2_roulette_nan
}
}

    /**
     * Backing value for deviceStatusCode; the getter can rewrite it, so it may differ from what
     * was last set.
     */
    private var mDeviceStatusCodeBuff = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_READY

    private var _BluetoothRssi: Int = 0

    val isSendCommandMutual = AtomicBoolean(false)



    var historyBmsList                            = mutableListOf<BmsInfoData>()
    var powerChangeList                           = mutableListOf<BmsPowerChangeItem>()  // 充放电变化数据表
    var powerChangePutLen                         = AtomicInteger(0)
    var powerChangeBufferList                     = mutableListOf<BmsPowerChangeItem>()
    var consecutiveFailuresLen                    = AtomicInteger(0)

    val putAnalogC2CurrentEmpty = AtomicInteger(0)//电流数据为空次数



    /**
     * Returns at once while lockDeviceCache is set, so nothing is reset. deviceMap,
     * historyBmsList, isRefreshActiveLevelReduced, the scanning flags and appFontSize are not
     * touched here.
     */
    fun clear() {
        if (lockDeviceCache.get()) return
        macAddress = ""
        userHistoryDeviceList.value.clear()
        lastLocationHistory.clear()
        bDetectBleDeviceActiveStatusListTime.set(0)
        bSynchronizationDeviceTaskTime.set(0)
        putAnalogC2CurrentEmpty.set(0)
        ambientReformerLock.set(false)
        ambientReformerLockTime.set(0)
        nullCapacityLoopCount = 0
        deviceSNOfBuffer = ""
        // Emptying the buffers makes deviceName resolve again for the next device.
        deviceNameBuffer = ""
        positioningHistorySelected.value = null
        battery8905ExceptionList.clear()
        battery8906ExceptionList.clear()
        lastResetBleEnvGeneralTime.set(0)
        lastResetBleEnvGeneralGlobalTime.set(0)
        BT8908RefreshTime.set(0)
        BT89056RefreshTime.set(0)
        BT8902RefreshTime.set(0)
        RSAnalogRefreshTime.set(0)
        RSSwitchQueryRefreshTime.set(0)
        RSDeviceSNRefreshTime.set(0)
        BT89034RefreshTime.set(0)
        BT8909RefreshTime.set(0)
        batteryStatus.clear()
        battery8909Status.clear()
        batteryVoltageList.clear()
        batteryQquilibriumItemList.clear() // 电池均衡数据
        batteryExceptionList.clear()//电池异常提示
        bleDeviceLIst.clear()//扫描数据
        consecutiveFailuresLen.set(0)
        powerChangeBufferList.clear()
        powerChangePutLen.set(0)
        powerChangeList.clear()
        bmsInfoStrings = null
        selectedBtMainStrings = null
        batteryStatusCard = BmsInfoForStatusData.empty()

        // Set to true here, not false, on every completed reset.
        bmsBtDisconnectNormal.set(true)
        _packetHasReceivedCount.set(0)
        _connectStartTime.set(0)
        mDeviceStatusCodeBuff = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_READY
        gattList.clear()
        towerSnItem = null
        qRCode = ""
        deviceSN = ""
        currentSetShake.set(false)
        isSendCommandMutual.set(false)
        playLowBattery_30.set(false)
        playLowBattery_15.set(false)
    }

    var  batteryStatusCard: BmsInfoForStatusData = BmsInfoForStatusData.empty()

    var deviceStatusCode: STATE_CODE_BMS_DEVICE
    set(value) {
        // Repeating the current value does nothing, which also skips the Shake tick below.
        if (mDeviceStatusCodeBuff == value) return
        // The delay state is accepted only while the current state counts as failed by isFail();
        // otherwise the update is dropped.
        if (value == STATE_CODE_BMS_DEVICE.BMS_DEVICE_DATA_DELAY_ING) {
            if (mDeviceStatusCodeBuff.isFail()) {
                mDeviceStatusCodeBuff = value
            }
        } else {
            mDeviceStatusCodeBuff = value

            // Every accepted change other than the delay state calls Shake.setTick under one fixed
            // key with 1000 and 200, and bmsInfoStrings?.putNavRemote() runs when it expires.
            Shake.setTick("56B1A07CF2A6", 1000, 200, onExpire = {
                bmsInfoStrings?.putNavRemote()
            })

        }
    }

    get() {

        // Reading moves a locked command channel to the delay state as soon as isSendCommandMutual
        // is false, so the getter writes state.
        if (mDeviceStatusCodeBuff == STATE_CODE_BMS_DEVICE.BMS_DEVICE_COMMAND_CHANNEL_LOCKING ) {
            if (!isSendCommandMutual.get()) {
                mDeviceStatusCodeBuff = STATE_CODE_BMS_DEVICE.BMS_DEVICE_DATA_DELAY_ING
            }
        }

        // A stored DISCONNECTED is reported as BLUETOOTH_NOT_BASED, while the stored value stays
        // DISCONNECTED.
        return if (mDeviceStatusCodeBuff in listOf(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_DISCONNECTED)) {
            STATE_CODE_BMS_DEVICE.BMS_DEVICE_BLUETOOTH_NOT_BASED
        } else {
            mDeviceStatusCodeBuff
        }
    }
    val floatWinStrings by lazy { FloatingWindowConfig() }


    /**
     * Each asks getLastPowerItem for one item of a single category, so `all` holds at most that
     * item.
     */
    val lastStillItem: BmsPowerChangeItem? get() = getLastPowerItem(1, isStill = true).all.lastOrNull()
    val lastChargingItem: BmsPowerChangeItem? get() = getLastPowerItem(1, isCharging = true).all.lastOrNull()
    val lastDischargeItem: BmsPowerChangeItem? get() = getLastPowerItem(1,  isDischarge = true).all.lastOrNull()
    /**
     * 0 when the history has no item of that kind.
     */
    val lastStillPastTimeMs: Long get() = lastStillItem?.pastTimeMs() ?: 0L
    val lastChargingPastTimeMs: Long get() = lastChargingItem?.pastTimeMs() ?: 0L
    val lastDischargePastTimeMs: Long get() = lastDischargeItem?.pastTimeMs() ?: 0L


    /**
     * Walks powerChangeList newest first and collects up to `size` items for each requested
     * category within the inclusive time window; a null bound leaves that side open.
     */
    fun getLastPowerItem(
        size:            Int,
        startTime:       Long?     = null,
        endTime:         Long?     = null,
        isCharging:      Boolean   = false,
        isStill:         Boolean   = false,
        isDischarge:     Boolean   = false,
    ): PowerItemFilter {
        val powerItemFilter = PowerItemFilter()
        try {
            for (item in powerChangeList.reversed()) {
                    // Items outside the window are skipped but the scan goes on, so a narrow
                    // window can still walk the whole list.
                    if (item.time in (startTime ?: Long.MIN_VALUE)..(endTime ?: Long.MAX_VALUE)) {
                    if (isCharging && item.isCharging()){ powerItemFilter.charging.add(item); }
                    if (isStill && item.isStill()) { powerItemFilter.still.add(item) }
                    if (isDischarge && item.isDischarge()) { powerItemFilter.discharge.add(item) }
                }
                // Stop once every requested category holds `size` items
                if ((!isCharging || powerItemFilter.charging.size >= size) &&
                    (!isStill || powerItemFilter.still.size >= size) &&
                    (!isDischarge || powerItemFilter.discharge.size >= size)) {
                    break
                }
            }
            // `all` is ordered charging, then still, then discharge, each list newest first.
            powerItemFilter.all.addAll(powerItemFilter.charging)
            powerItemFilter.all.addAll(powerItemFilter.still)
            powerItemFilter.all.addAll(powerItemFilter.discharge)
        } catch (e: Exception) {
            XLog.e("getLastPowerItem", e)
        }
        return powerItemFilter
    }

    /**
     * Keyed by macToLong of the MAC; ids not above 10 are never created here, only looked up.
     * deviceLock guards only the `device` getter.
     */
    private val deviceMap  = ConcurrentHashMap<Long, DeviceConfig>()
    private val deviceLock = Any()

    /**
     * Unlike `device`, each call with an id above 10 stores a fresh DeviceConfig in place of any
     * cached one, without the connection count or binding steps.
     */
    fun getDevice(macAddress: String): DeviceConfig {
        val macAddressID = macToLong(macAddress)  ?: 0
        if (macAddressID > 10) deviceMap[macAddressID] = DeviceConfig(macAddress)
        return deviceMap[macAddressID] ?:  deviceDefaultKV
    }


    /**
     * The first read for an id creates its config, adds one to connectionsFrequency, stamps
     * lastConnectDeviceTime, sets lastUpdateTime only if it is still 0, clears power.isCharging
     * and binds it to the index entry. Later reads return the cached object.
     */
    val device: DeviceConfig
        get() {
        synchronized(deviceLock) {
            try {
                val macAddressID = macToLong(macAddress)  ?: 0
                return when {
                    macAddressID > 10 -> deviceMap.computeIfAbsent(macAddressID) {
                        run {
                            val device = DeviceConfig(macAddress)

                                    device.connectionsFrequency += 1
                                    device.lastConnectDeviceTime = System.currentTimeMillis()
                            if (device.lastUpdateTime == 0L) device.lastUpdateTime = System.currentTimeMillis()
                            device.power.isCharging = false
                            if (getBConfig()._debug.isDebug) XLog.d("$macAddress <DeviceConfig::class.java> @  \n" + device.getJSON())
                            getBDeviceIndexHelper().get(macAddress).updateBindDev(device)
                            device
                        }
                    }
                    else -> deviceMap[macAddressID] ?: deviceDefaultKV
                }
            } catch (e: Throwable) {
                XLog.e(e)
                Toaster.show("发生绑定错误(${e.message})")
            }
        }
        return deviceDefaultKV
    }

    /**
     * Stores a fresh DeviceConfig only to reach its kv, then drops the entry. It returns true when
     * no entry remains for the id, false on an exception.
     */
    fun removeDevice(macAddress: String): Boolean {
        val macAddressID = macToLong(macAddress)  ?: 0
        return try {
            XLog.w("[ remove KV ]       <$macAddress>")
            if (macAddressID > 10) {
                deviceMap[macAddressID] = DeviceConfig(macAddress)
                val kv = deviceMap.getValue(macAddressID).kv
                deviceMap.remove(macAddressID)
                // Up to six passes: the kv is closed only once the key is no longer listed, and
                // each pass before that removes the key again.
                for (count in 0 until 6) {
                    if (!Collections.list(deviceMap.keys()).contains(macAddressID)) {
                        kv.close()
                        break
                    }
                    deviceMap.remove(macAddressID)
                }
            }
            deviceMap[macAddressID] == null
        } catch (e: Exception) {
            XLog.e("[ remove KV ]       <$macAddress>   ->", e)
            false
        }
    }
}
