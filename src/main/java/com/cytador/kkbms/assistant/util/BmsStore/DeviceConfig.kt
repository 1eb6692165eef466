/*
 * Keeps one battery device's persistent record in an MMKV file named after its MAC address. The
 * record covers identity, wiring and chemistry, rated capacity, temperature and current extremes,
 * charging sessions, protection thresholds and Bluetooth service UUIDs. Readings come in through
 * setters such as soc, putCurrentChange and the set*Celsius methods, which update stored extremes
 * and call updateTime to stamp lastUpdateTime and trim the file. The correction methods take the
 * live data held in BmsInfoMainConfig and rewrite the rated voltage, rated capacity and wiring,
 * unless ratedHaveFromUsers marks those values as set by the user. The inner Store,
 * SingerThresholdsStore, PowerEventListener and BasedRs485 classes reuse the parent's kv, so all
 * of a device's values share one file.
 */
package com.cytador.kkbms.assistant.util.BmsStore

import android.util.Log
import com.dylanc.mmkv.MMKVOwner
import com.dylanc.mmkv.MMKVOwnerSub
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MINUTE
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bContextFilesDirInitOK
import com.cytador.kkbms.assistant.bDeviceIndexHelper
import com.cytador.kkbms.assistant.mContextFilesDir
import com.cytador.kkbms.assistant.mPackageName
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.util.DeviceGattInfo
import com.cytador.kkbms.assistant.util.SendMessage.WorkWeChatMagManager
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.TowerBms.BatteryChemistry
import com.cytador.kkbms.assistant.util.TowerBms.TowerSnItem
import com.cytador.kkbms.assistant.util.TowerBms.calculateFullCapacity
import com.cytador.kkbms.assistant.util.formatValidUUID
import com.cytador.kkbms.assistant.util.macToLong
import com.cytador.kkbms.assistant.util.mmkv.encode
import com.cytador.kkbms.assistant.util.mmkv.getStringMap
import com.tencent.mmkv.MMKV
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.math.abs
import kotlin.math.ceil
import unnamed.SingerThresholds

/**
 * The MMKV id is the MAC with its colons removed, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
 * The same text is kept in macKey and used as the folder name under deviceRoot.
 */
class DeviceConfig(
    macAddress: String,
) : MMKVOwner(macAddress.replace(":", "")) {
    val macKey = macAddress.replace(":", "")

    /**
     * Resolves the folder for this device's file, with later choices overriding earlier ones. It
     * starts from mPackageName/device/<macKey>, or a fixed files path when mPackageName is null.
     * It switches to the context files dir once bContextFilesDirInitOK is set. When MMKV reports a
     * non-empty root dir, it uses <root>/../device/<macKey> instead, so a root of "/x/files/mmkv"
     * gives "/x/files/mmkv/../device/AABB…". An empty macKey becomes the folder name "device".
     */
    val deviceRoot: Path
        get() {
            var path: Path = Paths
                .get(mPackageName ?: "/data/data/com.cytador.kkbms.assistant/files", "device", macKey.ifEmpty { "device" })
            return try {
                // A failure here only logs and keeps the fallback path, so the MMKV root check
                // below still runs.
                runCatching {
                    if (bContextFilesDirInitOK.get()) {
                        path = Paths
                            .get(mContextFilesDir.toString(), "device", macKey.ifEmpty { "device" })
                    }
                }.onFailure {
                    XLog.e("DeviceConfig.deviceRoot", it)
                }
                // Any exception from MMKV.getRootDir or Paths.get is caught by the outer try,
                // which returns whichever path had been chosen by then.
                val root =
                    MMKV.getRootDir()
                if (root.isEmpty()) {
                    path
                } else {
                    Paths
                        .get(root, "..", "device", macKey.ifEmpty { "device" })
                }
            } catch (e: Exception) {
                path
            }
        }


    /**
     * Properties initialise in declaration order, so macKey above is already set when deviceRoot
     * is evaluated here. Every delegated mmkv* property below reads and writes through this
     * instance.
     */
    override val kv = MMKV.mmkvWithID(mmapID, deviceRoot.toString())

    var store: Store = Store()
    private var gattStoreBuffer2: DeviceGattInfo? = null
    /**
     * Returns the cached object when one was set in this instance. Otherwise it parses the
     * persisted JSON on every read without caching the result. An empty stored string gives null.
     */
    var gattStore: DeviceGattInfo?
        get() {
            return gattStoreBuffer2 ?: run {
                if (gattStoreBuffer.isEmpty()) {
                    null
                } else {
                    DeviceGattInfo(gattStoreBuffer)
                }
            }

        }
        set(value) {
            // Assigning null stores an empty string, so the getter also returns null after the
            // object is rebuilt.
            gattStoreBuffer = value?.toJson() ?: ""
            gattStoreBuffer2 = value

        }


    var power: PowerEventListener = PowerEventListener()

    var singerThresholds: SingerThresholdsStore = SingerThresholdsStore()

    var cellChargeCapacity by mmkvDouble(0.0)  //用户充入电量
    var cellDischargeCapacity by mmkvDouble(0.0)

    var deviceStorePathList by mmkvStringSet(emptySet())
    var isBatteryNotCapacityInfo by mmkvBool(false)
    var isDeviceBasedRS485 by mmkvBool(false)
    var deviceBasedTower by mmkvBool(true)
    var isDeviceBasedNet by mmkvBool(false)
    var isDeviceNotBasedBluetooth by mmkvBool(false) //当前设备是否没有蓝牙
    /**当前设备SOC取自蓝牙名字*/
    var isDeviceSocBasedBluetoothName by mmkvBool(false)
    var isDeviceBasedXiaoHa by mmkvBool(false)
    var isDevice2A00Feature by mmkvBool(false)
    var isDeviceBasedTBFeature by mmkvBool(false)
    var isDeviceBasedTPFeature by mmkvBool(false)
    /**
     * These two are plain fields, not backed by kv, so they reset to false with each new
     * DeviceConfig.
     */
    var isSkipBasedRS485Test = false //跳过测试service直接作为485来使用
    var serviceSniffingSuccessful = false
    var basedRs485: BasedRs485 = BasedRs485()
    var connectionsFrequency by mmkvLong(0)  //真实次数
    var connectionsFrequencyForUser by mmkvLong(0)  //仅供用户看
    var connectDeviceNextID by mmkvLong(0)
    var locationHistoryCount by mmkvInt(0) //当前使用到的位置id
    var lastPowerChangeItemId by mmkvLong(0L)
    var lastPowerChangePutOutItemId by mmkvLong(0L)
    var lastPowerChangeItemTime by mmkvLong(0L)

    /**
     * The persisted value behind soc. The public setter filters and side-effects writes before
     * they reach it.
     */
    private var socBind by mmkvInt(0)
    var soc: Int
        get() {
            return socBind
        }
        set(soc: Int) {
            // 0 只在上次电量已经很低时才接受
            if (soc == 0 && socBind !in 0..10)
                return
            // Writes take effect only when the value changes. Each change records the previous
            // SOC, its time, the drop (lastSoc - soc, positive when falling) and the time gap, and
            // increments lastUpdateBackUpSocID. For example, going from 42 to 40 stores
            // lastUpdateBackUpSoc = 42 and a difference of 2.
            val lastSoc = socBind
            if (lastSoc != soc) {
                socBind = soc
                lastSocList + soc
                val currentTimeMillis = System.currentTimeMillis()
                lastUpdateBackUpSocTimeDifference = currentTimeMillis - lastUpdateBackUpSocTime
                lastUpdateBackUpSocDifference = lastSoc - soc
                lastUpdateBackUpSocTime = currentTimeMillis
                lastUpdateBackUpSoc = lastSoc
                lastUpdateBackUpSocID++
                bDeviceIndexHelper[macAddress].soc = soc
                updateTime()
                // Low-battery audio needs the reminder enabled, a connection lasting at least 10
                // and a non-zero SOC. Each level plays once, because getAndSet(true) returns true
                // on every later call until the flag is cleared.
                if (bConfig.reminder.isLowBatteryPlaybackAudio
                    && BmsInfoMainConfig.connectDuration >= 10
                    && soc != 0
                ) {
                    // The 1..15 branch is tested first, so a SOC of exactly 15 plays the 15 %
                    // sound and not the 30 % one.
                    if (soc in 1..15) {
                        if (!BmsInfoMainConfig.playLowBattery_15.getAndSet(true)) {
                            LiveEvent.sendPlayAudio(R.raw.low_battery_b15)
                        }
                    } else if (soc in 15..30) {
                        if (!BmsInfoMainConfig.playLowBattery_30.getAndSet(true)) {
                            LiveEvent.sendPlayAudio(R.raw.low_battery_b30)
                        }
                    }
                }
            }
        }
    var lastConnectDeviceTime by mmkvLong(0)
    var lastUpdateBackUpSoc by mmkvInt(0)
    var lastUpdateBackUpSocID by mmkvLong(0)
    var lastUpdateBackUpSocTime by mmkvLong(0)
    var lastUpdateBackUpSocDifference by mmkvInt(0)
    var lastUpdateBackUpSocTimeDifference by mmkvLong(0)
    /**
     * Default is an empty array. It is read here by the soc setter but never reassigned in this
     * class.
     */
    var lastSocList by mmkvIntArray(intArrayOf())
    var bmsStoreDataLength by mmkvLong(0)//当前设备文件大小
    var lastOpenTime by mmkvLong(0) //设备连接时间戳
    /**
     * Falls back to 0 when macToLong gives null. Being a val, it is only read from kv, never
     * written here.
     */
    val macAddressID by mmkvLong(macToLong(macAddress) ?: 0L)//当前设备的mac地址
    var lastUpdateBackupDataStore by mmkvLong(0) //最后一个备份文件是何时创建的

    /**
     * Defaults to the constructor argument but is stored in kv. Bare uses of macAddress inside
     * methods and accessors, such as the index lookup in the soc setter, refer to this property.
     */
    var macAddress by mmkvString(macAddress)
    var firstInsertTime by mmkvLong(System.currentTimeMillis())
    var lastUpdateTime by mmkvLong(0)
    var deviceSN by mmkvString("") //当前设备的SN
    var bleName by mmkvString("") //当前设备的名字
    var name by mmkvString("") //用户命名
    var maximumSpeed by mmkvInt(0) //最大速度km/h
    var trueCapacity by mmkvFloat(0f) //估算真实容量
    var batteryType by mmkvString("未知类型")//电池类型
    var seriesJoinSize by mmkvInt(0) //当前电池串联数
    var parallelJoinSize by mmkvInt(1) //当前电池并联数
    /**
     * Produces "16S2P(三元锂)" when more than one string is in parallel, else "16串(三元锂)".
     */
    var seriesJoin: String //串并联
        get() {
            return if (parallelJoinSize > 1) "${seriesJoinSize}S${parallelJoinSize}P(${batteryType})"
            else "${seriesJoinSize}串(${batteryType})"
        }
        set(value) {
            // Ignored for empty text or once the user has set rated values, so automatic detection
            // cannot overwrite the user's entry.
            if (value.isEmpty() || ratedHaveFromUsers) {
                return
            }
            if (value.contains("串")) {
                // The matched text keeps its trailing 串, which is stripped before parsing. For
                // "13串(三元锂)" this gives seriesJoinSize = 13. Text without 串 leaves the count
                // unchanged.
                Regex("([0-9]+)串")
                    .find(value, 0)
                    ?.let { results ->
                        val serCount = results.value
                        when {
                            serCount.replace("串", "").toIntOrNull() != null -> {
                                val v = serCount.replace("串", "").toIntOrNull()
                                seriesJoinSize = v?.toInt() ?: 0
                            }
                        }
                    }
            }
            // Only the first listed chemistry name found in the text is stored. Text naming none
            // leaves batteryType as it was.
            Regex("磷酸铁锂|未知类型|锰酸锂|钛酸锂|三元锂|聚合物")
                .findAll(value, 0)
                .firstOrNull()
                ?.let {
                    batteryType = it.value
                }
            if (value.contains("并")) {
                // Parallel count is read the same way, from "N并". Text without 并 leaves
                // parallelJoinSize untouched, so a count from an earlier call persists.
                Regex("([0-9]+)并")
                    .find(value, 0)
                    ?.let { results ->
                        val serCount = results.value
                        when {
                            serCount.replace("并", "").toIntOrNull() != null -> {
                                val v = serCount.replace("并", "").toIntOrNull()
                                parallelJoinSize = v?.toInt() ?: 0
                            }
                        }
                    }
            }
        }
    var locationDataId by mmkvLong(0)   //坐标数据多少条了

    //范围数据
    fun putAnyCelsius(minKey: String?, maxKey: String?, value: Float, defValue: Float = 0f) {
        // Float extremes use NaN as "never stored". The first reading is written by the NaN check,
        // and the later comparison is false against NaN, so it does not write twice.
        if (minKey != null) {
            val tempMin =
                kv.getFloat(minKey, Float.NaN)
            if (tempMin.isNaN()) {
                kv.putFloat(minKey, value)//第一次存入
            }
            if (tempMin > value) {
                kv.putFloat(minKey, value)
            }
        }
        if (maxKey != null) {
            val tempMax =
                kv.getFloat(maxKey, Float.NaN)
            if (tempMax.isNaN()) {
                kv.putFloat(maxKey, value)//第一次存入
            }
            if (tempMax < value) {
                kv.putFloat(maxKey, value)
            }
        }
    }

    /**
     * Long variant without a NaN marker: an absent key reads as defValue, and that value takes
     * part in the comparison. With the default 0, a first min is written only for negative values
     * and a first max only for positive ones.
     */
    fun putAnyCelsius(minKey: String?, maxKey: String?, value: Long, defValue: Long = 0) {
        if (maxKey != null && kv.getLong(maxKey, defValue) < value) {
            kv.putLong(maxKey, value)
        }
        if (minKey != null && kv.getLong(minKey, defValue) > value) {
            kv.putLong(minKey, value)
        }
    }

    var lastCleanedStoreTime by mmkvLong(0)//最后清理时间



    /****************扫描到的设备链接信息**************************/

    var manufacturer by mmkvString("未知")

    private val gattListBuffer: MutableMap<String, String> = mutableMapOf()
    private var gattStoreBuffer by mmkvString("")
    /**
     * Loads the persisted map into gattListBuffer on first access. The getter returns a copy, so
     * callers cannot alter the buffer.
     */
    var gattList: Map<String, String> //当前scan到的所有信息
        get() {
            if (gattListBuffer.isEmpty()) {
                kv.getStringMap("gattList", mutableMapOf()).forEach { (k, v) ->
                    gattListBuffer[k] = v
                }
            }
            return gattListBuffer.toMap()
        }
        set(gattList) {
            if (gattListBuffer.isEmpty()) {
                kv.getStringMap("gattList", mutableMapOf()).forEach { (k, v) ->
                    gattListBuffer[k] = v
                }
            }
            // Scans for any incoming entry that is missing or has a different value, and stops at
            // the first one found.
            val downMap = gattListBuffer.keys
            var ready = false
            for (it in gattList.entries) {
                if (downMap.contains(it.key) && gattListBuffer[it.key] == it.value) {
                    continue
                }
                ready = true
                break
            }
            // Merges instead of replacing: existing keys not in the new map stay. The file is
            // written only when something changed, so re-sending an identical scan costs no write.
            if (ready) {
                for (entry in gattList.entries) {
                    gattListBuffer[entry.key] = entry.value
                }
                kv.encode("gattList", gattListBuffer)
            }
        }


    /**
     * Defaults are 20 and 48. correctionRatedCapacity and correctionData overwrite them only while
     * ratedHaveFromUsers is false.
     */
    var ratedCapacity by mmkvInt(20) //用户设置的额定容量 如果用户修改过的区域值
    var ratedVoltage by mmkvInt(48)//容量对应的电压
    /**
     * Joins voltage and capacity as text into one number, so 48 V and 20 Ah give 4820, and 60 V
     * and 35 Ah give 6035. For an Int capacity the whole-number branch is always taken. Text that
     * does not parse as an Int yields 4820.
     */
    val capacityModel: Int//方便查找当前型号是多少ah
        get() {
            @Suppress("FROM_JAVA_LANG") val activationCapacity =
                if (ratedCapacity % 1F == 0F)
                    ratedCapacity.toInt()
                else
                    ratedCapacity.toString()

            return (ratedVoltage.toString() + activationCapacity).toIntOrNull() ?: 4820
        }


    var ratedHaveReady by mmkvBool(false)  //是否设置过
    var bmsGetAanLogC2Count by mmkvLong(0)
    var bmsDataPacketMaxMtu by mmkvLong(0)
    var ratedHaveFromUsers by mmkvBool(false)  //是否设置过

    var maximumChargingCurrent by mmkvFloat(0F) //充电最大电流
    var minimumChargingCurrent by mmkvFloat(0F) //充电最小电流
    var medianChargingCurrent by mmkvFloat(0F) //充电中位电流
    var averageChargingCurrent by mmkvFloat(0F) //充电平均电流
    /**
     * NaN defaults mark "no reading yet", unlike the 0 defaults of the fields above.
     */
    var maximumRealChargingCurrent by mmkvFloat(Float.NaN) //充电最大电流
    var minimumRealChargingCurrent by mmkvFloat(Float.NaN) //充电最小电流
    var maximumDischargeCurrent by mmkvFloat(0F)
    var medianDischargeCurrent by mmkvFloat(0F) //放电中位电流
    var averageDischargeCurrent by mmkvFloat(0F) //放电平均电流
    var storeBmsDataFileSize by mmkvFloat(0.0f) //存储文件大小
    var kilometersPerUnit by mmkvString("ah")
    var kilometersPerUserEnable by mmkvBool(false)
    var kilometersPerUserDefault by mmkvBool(true)
    var kilometersPerUnitSize by mmkvFloat(2.5f)//设置的多少KM每1ah


    /**
     * Multiplies the per-unit distance by the live capacity held in BmsInfoMainConfig and
     * truncates it. For example 2.5 × 20 gives 50. The xiaoHa flag takes the global setting
     * instead of this device's kilometersPerUnitSize.
     */
    val kilometersEstimatedKM: Int
        get() {
            val capacity =
                when (isDeviceBasedXiaoHa) {
                    true -> bConfig.xiaoHaKilometersPerUnitSize
                    else -> kilometersPerUnitSize
                } * BmsInfoMainConfig.capacity
            // Any result outside 0..999 is reported as 0. The inner when has only an else branch
            // and returns the value unchanged.
            return when (val tempRated = capacity.toInt()) {
                !in (0..999) -> 0
                else -> {

                    when (val rated = tempRated.toInt()) {
                        else -> {
                            rated
                        }
                    }

                }
            }

        }

    var userDeviceNameRedirect by mmkvString("")

    /**
     * A reading of 0 is treated as no data and skipped, here and in the two methods below.
     */
    fun setMosCelsius(value: Int) {
        if (value == 0) return
        this.putAnyCelsius(
            "minimumMosCelsius", "maximumMosCelsius", value.toFloat()
        )
    }

    fun setEnvCelsius(value: Int) {
        if (value == 0) return
        this.putAnyCelsius(
            "minimumEnvCelsius", "maximumEnvCelsius", value.toFloat()
        )
    }

    fun setBatCelsius(value: Int) {
        if (value == 0) return
        this.putAnyCelsius(
            "minimumBatCelsius", "maximumBatCelsius", value.toFloat()
        )
        // The keys passed above have the same names as the properties read here. When either end
        // is still NaN the gap is NaN, and the NaN check then stores it.
        val tempMax = abs(maximumBatCelsius - minimumBatCelsius)
        // && binds tighter than ||. The gap is replaced when it was unset, or when the new gap is
        // larger and the stored gap is still under 100.
        if (maximumBatGapCelsius.isNaN() || tempMax > maximumBatGapCelsius && maximumBatGapCelsius < 100) {
            maximumBatGapCelsius = tempMax
        }

    }


    var descentJumpQuantity by mmkvLong(0)
    /**
     * NaN means no temperature recorded yet, and every comparison against it is false.
     */
    var maximumBatGapCelsius by mmkvFloat(Float.NaN)
    var maximumVoltage by mmkvFloat(0F) //最大电压
    var minimumVoltage by mmkvFloat(0F) //最小电压
    var maximumMosCelsius by mmkvFloat(Float.NaN)
    var minimumMosCelsius by mmkvFloat(Float.NaN)
    var maximumBatCelsius by mmkvFloat(Float.NaN)
    var minimumBatCelsius by mmkvFloat(Float.NaN)
    var maximumEnvCelsius by mmkvFloat(Float.NaN)
    var minimumEnvCelsius by mmkvFloat(Float.NaN)

    var maximumDeviationVoltage by mmkvFloat(Float.NaN)
    var minimumDeviationVoltage by mmkvFloat(Float.NaN)

    //静置功耗浮动
    var staticPowerConsumption by mmkvFloat(0F)
    var staticVoltage by mmkvFloat(0F)


    var lastDischargeTime by mmkvLong(0)


    /**
     * Being a set, repeated current values are held once, so averages and medians are over
     * distinct readings. It is filled from currentList the first time putCurrentChange sees it
     * empty.
     */
    private val currentBufferList: MutableSet<Float> = mutableSetOf()
    var currentList by mmkvFloatArray(floatArrayOf())

    /**
     * Splits the buffer into positive charge and negative discharge readings and computes the
     * average and median of each. Stored values change, and updateTime runs, only when a new
     * statistic differs from the stored one.
     */
    fun computeCurrentStatsChange() {
        try {
            // Exact zero falls in neither list. An empty list makes average() return NaN, which
            // the isNaN checks below reject.
            val chargeCurrents = currentBufferList.filter { it > 0.0f }
            val dischargeCurrents = currentBufferList.filter { it < 0.0f }
            //充电 平均数
            val averageCap = chargeCurrents.average().toFloat()
            //放电 平均数
            val averageDisCap = dischargeCurrents.average().toFloat()

            val chargeSorted = chargeCurrents.sorted()

            // Even-sized lists average the two middle values: [1, 3, 5, 7] gives (3 + 5) / 2 = 4.
            // Discharge medians come out negative, for example [-6, -4, -2] gives -4.
            val median = if (chargeSorted.isEmpty()) {
                null
            } else if (chargeSorted.size % 2 == 1) {
                chargeSorted[chargeSorted.size / 2]
            } else {
                (chargeSorted[chargeSorted.size / 2 - 1] + chargeSorted[chargeSorted.size / 2]) / 2
            }

            val dischargeSorted = dischargeCurrents.sorted()

            //中位数
            val disCharge = if (dischargeSorted.isEmpty()) {
                null
            } else if (dischargeSorted.size % 2 == 1) {
                dischargeSorted[dischargeSorted.size / 2]
            } else {
                (dischargeSorted[dischargeSorted.size / 2 - 1] + dischargeSorted[dischargeSorted.size / 2]) / 2
            }

            if (disCharge != null && !disCharge.isNaN()) {
                //放电 中位数
                if (disCharge != medianDischargeCurrent) {
                    medianDischargeCurrent = disCharge
                    updateTime()
                }
            }

            if (averageDisCap != averageDischargeCurrent && !averageDisCap.isNaN()) {
                //放电 平均数
                averageDischargeCurrent = averageDisCap
                updateTime()
            }
            if (median != null && !median.isNaN()) {
                if (median != medianChargingCurrent) {
                    //充电 中位数
                    medianChargingCurrent = median
                    updateTime()
                }
            }
            if (!averageCap.isNaN() && averageCap != averageChargingCurrent) {
                //充电 平均数
                averageChargingCurrent = averageCap
                updateTime()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    var lastChargeTime by mmkvLong(0)


    var lastTencentPositioningTime by mmkvLong(0)
    var lastAutonaviPositioningTime by mmkvLong(0)


    /**
     * Called after most stored changes. Besides stamping the time, kv.trim() asks MMKV to shrink
     * the file, so each call touches the file.
     */
    fun updateTime(){
        lastUpdateTime = System.currentTimeMillis()
        kv.trim()
    }

    //充电开始
    fun startChargingState() {
        // The guard skips work when a session is already running. Otherwise a charge is accepted
        // unless a discharge ended within the last minute (a non-zero age up to MINUTE), or
        // awitRealChargingID already equals realChargingNextId.
        if (power.isCharging) return
        val config = BmsInfoMainConfig
        lastChargeTime = System.currentTimeMillis()
        if (!((config.lastDischargePastTimeMs != 0L && config.lastDischargePastTimeMs <= MINUTE) || power.awitRealChargingID == power.realChargingNextId) //防抖动
        ) {
            power.realChargingCapacity = config.capacity
            power.isCharging = true
            val action = "The device has started charging @ $macKey"
            // Registration is keyed by this text. The Shake.has check keeps a repeat call from
            // registering again while Shake still holds it.
            if (!Shake.has(action)) {
                Shake.isset(action, 15000) {
                    val nowTime = System.currentTimeMillis()
                    // When it runs, the block abandons the session start if charging flipped back
                    // after a recent discharge, or if no charging reading arrived in the last
                    // 30000 ms.
                    if ((power.isCharging && config.lastDischargePastTimeMs <= MINUTE && config.lastDischargePastTimeMs != 0L) ||
                        config.lastChargingPastTimeMs >= 30000
                    ) {
                        return@isset
                    }
                    // Increments the session id and sets the awaited id to match. That equality is
                    // what startChargeStopState waits for, and what blocks a second start in the
                    // guard above.
                    power.realChargingStartTime = nowTime // 充电开始时间
                    power.realChargingNextId++
                    power.awitRealChargingID = power.realChargingNextId
                    // Reminders follow only when the charger-connect trigger is on, and each
                    // channel has its own switch.
                    if (!bConfig.reminder.chargerConnectionTrigger) {
                        return@isset
                    }
                    if (bConfig.reminder.chargingReminder.phoneFlash) {
                        LiveEvent.sendFlashing()
                    }
                    if (bConfig.reminder.chargingReminder.weComRobot) {
                        WorkWeChatMagManager().sendAuto()
                    }
                    if (bConfig.reminder.chargingReminder.phoneVibration) {
                        LiveEvent.sendVibration()
                    }
                }
            }


        } else {
            Log.d("bms.lastDischargePastTimeMs<=1000*60", "${config.lastDischargePastTimeMs <= 1000 * 60}  ---> ${power.awitRealChargingID == power.realChargingNextId}")
        }

    }

    fun startChargeStopState() {
        if (!power.isCharging) return
        val config = BmsInfoMainConfig
        val action = "The device has started charging @ $macKey remove"
        // Needs the session id set by startChargingState. Without a matching awitRealChargingID
        // the stop is never scheduled, and isCharging stays true.
        val isWaitInit = Shake.has(action)
        if (!isWaitInit) {
            // The check is deferred so brief dips to zero or negative current do not end a
            // session. If a charging reading arrived less than 8000 ms before the callback runs,
            // the session continues.
            if (power.awitRealChargingID == power.realChargingNextId) {
                Shake.set(action, 10000) {
                    //10秒后检测是否已停止充电
                    if (config.lastChargingPastTimeMs < 8000) {
                        return@set
                    }
                    // -100 never matches realChargingNextId, which starts at 0 and is only
                    // incremented, so this marks "no session awaited".
                    power.awitRealChargingID = -100
                    power.isCharging = false
                    power.realChargingEndTTime = System.currentTimeMillis()
                    // End capacity prefers the last charging item's capacity and falls back to the
                    // live capacity. theChargingCapacity is this value minus realChargingCapacity.
                    val end = config.lastChargingItem?.capacity?.toDouble() ?: config.capacity
                    power.realChargingEndCapacity = end.toFloat()
                    if (!bConfig.reminder.chargerAboutFillTrigger) {
                        return@set
                    }
                    if (bConfig.reminder.chargingReminder.phoneFlash) {
                        LiveEvent.sendFlashing()
                    }
                    if (bConfig.reminder.chargingReminder.weComRobot) {
                        WorkWeChatMagManager().sendAuto()
                    }
                    if (bConfig.reminder.chargingReminder.phoneVibration) {
                        LiveEvent.sendVibration()
                    }
                }
            }
        }
    }

    /**
     * Each reading is sorted by a ±0.5 band. 0.3 counts as zero, -2.0 as discharge and 1.2 as
     * charge. Zero or discharge readings can end a session, and charge readings can start one.
     */
    fun putCurrentChange(
        current: Float
    ) {
        val isCharge = current > 0.5
        val isZeroCurrent = current in (-0.5f..0.5f)
        val isDisCharge = current < -0.5
        if ((isZeroCurrent || isDisCharge)) {
            startChargeStopState()
        }
        // The persisted list is loaded only when the buffer is empty, so the statistics include
        // readings from earlier runs.
        if (currentBufferList.isEmpty()) {
            currentBufferList.addAll(currentList.toList())
        }
        // add returns false for a value already held, so statistics and the stored array update
        // only on a new distinct reading.
        if (currentBufferList.add(current)) {
            computeCurrentStatsChange()
            currentList = currentBufferList.toFloatArray()
            updateTime()
        }
        if (isDisCharge) {
            lastDischargeTime = System.currentTimeMillis()
        }
        if (isCharge) {
            if (maximumChargingCurrent < current) {
                maximumChargingCurrent = current
            }

            if (minimumChargingCurrent > current) {
                minimumChargingCurrent = current
            }
            startChargingState()
            updateTime()
        }
        if (isDisCharge) {
            // Discharge readings are negative, so the "maximum" discharge is the most negative
            // value. For example -12 replaces -8.
            if (current < maximumDischargeCurrent) {
                maximumDischargeCurrent = current
                updateTime()
            }
        }
        // Re-derives the extremes from the whole buffer. The minimum charging current comes from
        // readings of at least 0.1, which replaces the 0 default that the comparison above cannot
        // lower.
        if (currentBufferList.size >= 2) {
            val cMax = currentBufferList.maxOrNull()
            val cMin = currentBufferList.minOrNull()
            if (cMax != null && cMin != null) {
                if (maximumChargingCurrent < cMax && cMax > 0.1f) {
                    maximumChargingCurrent = cMax
                }
                if (maximumDischargeCurrent > cMin) {
                    maximumDischargeCurrent = cMin
                }
                updateTime()
                currentBufferList.filter { it >= 0.1f }
                    .takeIf { it.isNotEmpty() }
                    ?.apply {
                        minimumChargingCurrent =
                            minOrNull() ?: 0f
                    }
            }
        }
    }

    /**
     * Sets the rated voltage and capacity from the SN parsed by TowerSnItem, or from the remaining
     * capacity when the SN does not fit. It also fills in a remaining capacity from SOC when none
     * is known, and picks a default distance per Ah from the voltage. Any exception is logged and
     * stops the remaining steps.
     */
    fun correctionRatedCapacity() {
        try {
            val config = BmsInfoMainConfig
            val towerSnItem =
                TowerSnItem(config.deviceSN)
            // The pattern admits only voltage codes 36, 48, 60, 64 or 72 and capacity codes 20 to
            // 50 in steps of 5 after a "BT" and two digits. Without a user value, the rated
            // figures come from TowerSnItem, with fallbacks of 48 and 35.
            if (config.deviceSN.contains(
                    Regex("BT\\d{2}(60|48|72|36|64)0(30|35|20|25|45|40|50)(?:\\d+)?([A-Z]+)(\\d{6})([\\da-z]{3})") //型号正则
                )) {
                if (!config.device.ratedHaveFromUsers) {
                    ratedVoltage = towerSnItem.voltage?.toInt() ?: 48
                    ratedCapacity = towerSnItem.capacity?.toInt() ?: 35
                    ratedHaveReady = true
                }

                config.towerSnItem = towerSnItem
                // With no remaining capacity known, it is estimated as SOC percent × rated
                // capacity: SOC 80 with 20 Ah gives 16.0. The SOC is masked to its low byte,
                // 0..255.
                if (config.battery8909Status.capacity <= 0.1) {
                    val ratedCapacity =
                        ((config.batteryStatus.soc.toInt()
                            .and(0xff)).toDouble() / 100) * config.device.ratedCapacity
                    config.battery8909Status.capacity = ratedCapacity
                }

            } else {
                /**
                 * 处理标称容量数据
                 */
                if (!ratedHaveReady || !ratedHaveFromUsers) {
                    if (towerSnItem.voltage != null && towerSnItem.capacity != null) {
                        val voltage = towerSnItem.voltage?.toInt() ?: 48
                        // Integer division gives volts per cell, so 48 over 13 cells gives 3. An
                        // empty cell list makes this throw, and the outer catch logs it.
                        val targetVoltage = voltage / config.batteryVoltageList.size
                        val level = (config.batteryStatus.soc.toInt()
                            .and(0xff)).toFloat()
                        val batteryType2 =
                            TowerSnItem.getBatteryType2(
                                targetVoltage.toFloat(),
                                level)
                        val getCurrentVoltageRange =
                            ceil(
                                TowerSnItem.getBatteryVoltageRange(
                                    config.batteryVoltageList.size,
                                    batteryType2
                                )
                            ).toInt()
                        // The SN voltage is accepted only within ±10 of the rounded-up pack range
                        // for this cell count and chemistry, and its capacity only within 14..80.
                        if ((voltage) in (getCurrentVoltageRange.let { it - 10..it + 10 })) {//电压符合范围
                            //讨论电量是否真实
                            val capacity = towerSnItem.capacity?.toInt() ?: 35
                            val capacityRote = capacity in (14..80)//电量范围规则
                            if (capacityRote) {
                                if (!ratedHaveFromUsers) {
                                    ratedVoltage = voltage
                                    ratedCapacity = capacity
                                    ratedHaveReady = true
                                }
                                config.towerSnItem = towerSnItem
                            }

                        }
                    }
                }

                val currentCapacity = config.battery8909Status.capacity
                // Re-estimates when the remaining capacity is outside rated ± 5 (with a rated 20,
                // a remaining 30 falls outside 15..25), or when unconfirmed rated values are below
                // it. The estimate is kept only when it is at least the remaining capacity, and
                // that capacity is at least 1.
                if (currentCapacity.toInt() !in ratedCapacity - 5..ratedCapacity + 5 ||
                    (!ratedHaveReady || !ratedHaveFromUsers) && ratedCapacity < currentCapacity
                ) {
                    val socLevel = (config.batteryStatus.soc.toInt().and(0xff)).toDouble()
                    val elecRemBackup =
                        calculateFullCapacity(socLevel, currentCapacity)
                            .toInt()  //可能性更大的电量
                    if (currentCapacity >= 1.0 && elecRemBackup >= currentCapacity) {
                        if (1 > elecRemBackup) {
                            return
                        }
                        if (!ratedHaveFromUsers) {
                            ratedCapacity = elecRemBackup
                        }
                        ratedHaveReady = true
                    }
                    config.bmsInfoStrings?.putStatusCardRemote()
                }
            }
            // Repeats the SOC-based estimate for both branches, so a device with a matching SN
            // whose first estimate was still under 0.1 is filled in too.
            if (config.battery8909Status.capacity <= 0.1) {
                val ratedCapacity =
                    ((config.batteryStatus.soc.toInt()
                        .and(0xff)).toDouble() / 100) * config.device.ratedCapacity
                config.battery8909Status.capacity = ratedCapacity
            }
            // Applies only while the default flag is set. 36 V gets 2, 48 V gets 3, and 60 V and
            // 72 V get 2.5 per unit. Other voltages keep the current value.
            if (kilometersPerUserDefault) {
                when (ratedVoltage) {
                    36 -> {
                        kilometersPerUnitSize = 2f
                        kilometersPerUserEnable = true
                    }

                    48 -> {
                        kilometersPerUnitSize = 3f
                        kilometersPerUserEnable = true
                    }

                    60 -> {
                        kilometersPerUnitSize = 2.5f
                        kilometersPerUserEnable = true
                    }

                    72 -> {
                        kilometersPerUnitSize = 2.5f
                        kilometersPerUserEnable = true
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("CapacityCorrectionAlgorithm", e.toString())
        }
    }

    /**
     * Rebuilds the wiring string and rated voltage from the live cell list, and does nothing once
     * the user has set values. Exceptions are logged.
     */
    fun correctionData() {
        if (ratedHaveFromUsers) return
        try {
            val config = BmsInfoMainConfig
            // Sets the series count directly when the current wiring text lacks "N串" for the
            // measured count, for example 16 cells against "13串(...)".
            if (!config.batteryVoltageList.isEmpty() && !config.device.seriesJoin.contains("${config.batteryVoltageList.size}串")) {
                seriesJoinSize = config.batteryVoltageList.size
            }
            if (!config.batteryVoltageList.isEmpty()) {
                val maxValue = config.batteryVoltageList.maxOrNull()
                val minValue = config.batteryVoltageList.minOrNull()
                if (maxValue != null) {
                    // The chemistry is chosen from the highest cell value divided by 1000 and the
                    // SOC byte. Assigning the built string goes through the seriesJoin setter,
                    // which parses the count and type back out.
                    val batteryType =
                        TowerSnItem.getBatteryType(
                            maxValue / 1000F, (config.batteryStatus.soc.toInt().and(0xff)).toDouble().toFloat())
                    val seriesJoin = "${config.batteryVoltageList.size}串(${batteryType})"
                    seriesJoin.let {
                        this.seriesJoin = seriesJoin
                    }
                }

                // Only 磷酸铁锂, 钛酸锂 and 锰酸锂 map to their own chemistry. Every other name, unknown
                // ones included, is treated as TERNARY.
                val batteryChemistry = when (this.batteryType) {//电池化学成分
                    "磷酸铁锂" -> {
                        BatteryChemistry.LI_FEPO4
                    }

                    "钛酸锂" -> {
                        BatteryChemistry.LITHIUM_TITANATE
                    }

                    "三元锂" -> {
                        BatteryChemistry.TERNARY
                    }

                    "锰酸锂" -> {
                        BatteryChemistry.MANGANESE
                    }

                    "聚合物" -> {
                        BatteryChemistry.TERNARY
                    }

                    "未知类型" -> {
                        BatteryChemistry.TERNARY
                    }

                    else -> {
                        BatteryChemistry.TERNARY
                    }
                }
                // The rated voltage becomes the rounded-up pack range for this cell count and
                // chemistry.
                val getCurrentVoltageRange =
                    TowerSnItem.getBatteryVoltageRange(
                        config.batteryVoltageList.size, batteryChemistry
                    )
                if (!ratedHaveFromUsers) {
                    ratedVoltage = ceil(getCurrentVoltageRange).toInt()
                }
            }
        } catch (e: Exception) {
            Log.e("CapacityCorrectionAlgorithm", e.toString())
        }
    }


    /**
     * Sums the on-disk sizes of this device's store files. When isTimeLimits is false and the last
     * cleaning was at least 1800000 ms (30 min) ago, it returns the stored total without touching
     * the disk.
     */
    fun getBmsStoreDataLength(isTimeLimits: Boolean = true): Long {
        if (!isTimeLimits && lastCleanedStoreTime + 1800000 <= System.currentTimeMillis()) {
            return bmsStoreDataLength
        }
        // This resets the size on the device that BmsInfoMainConfig currently holds, which is not
        // necessarily this instance.
        BmsInfoMainConfig.device.storeBmsDataFileSize = 0f
        if (deviceStorePathList.isEmpty()) {
            // The file list is built once and persisted. Separators are normalised and a trailing
            // slash is dropped, so "a\\b//" becomes "a/b". A null directory returns the last
            // stored total.
            deviceStorePathList = (BmsInfoMainConfig.deviceDirPath(this.macAddress) ?: return bmsStoreDataLength)
                .replace("[\\\\/]+".toRegex(), "/")
                .replace(("/$".toRegex()), "")
                .let {
                    listOf(
                        "$it/LocationDataList.json",
                        "$it/PowerChangeList.json",
                        "$it/bmsInfo.json", // bms信息仓库
                        "$it/device.json", // 设备信息仓库
                        "$it/PowerSnapshotList.json", // 功耗记录仓库
                        "$it/PowerEventList.json", // 事件仓库
                        "$it/PowerSocEventList.json", // soc事件仓库
                        "$it/${macKey}", //整包文件
                        "$it/${macKey}.crc", //整包crc校验文件
                    )
                }.toSet()
        }
        // Recomputed from zero each time. A file that getFileStatus cannot find adds 0.
        bmsStoreDataLength = 0
        deviceStorePathList.forEach {
            val path = BmsStoreUtil.getFileStatus(it)
            val dataFileSize = path?.length() ?: 0
            bmsStoreDataLength += dataFileSize
        }
        return bmsStoreDataLength
    }


    /**
     * A nested object, so these handlers are one set shared by every DeviceConfig, not per device.
     */
    object callback {
        /**充电事件*/
        var onCharge: (() -> Unit)? = null

        /**soc改变*/
        var onSoc: ((soc: Int) -> Unit)? = null
        /**电压改变*/
        var onVoltage: ((voltage: Float) -> Unit)? = null

        /**电流改变*/
        var onCurrent: ((current: Float) -> Unit)? = null

        /**剩余容量*/
        var onCapacity: ((capacity: Float) -> Unit)? = null
    }


    inner class Store : MMKVOwnerSub("Store") {

        /**
         * Uses the parent's kv, so these values live in the same per-device file as the outer
         * properties.
         */
        override val kv: MMKV = this@DeviceConfig.kv

        /**
         * Defaults to the folder path resolved when this Store is created.
         */
        var deviceRoot by mmkvString(this@DeviceConfig.deviceRoot.toString())

        var lastSocTrackerEventGenId by mmkvLong(0L)

        var lastSocTrackerEventTime by mmkvLong(0L)

        var lastPowerEventGenId by mmkvLong(0L)

        var lastSnapshotStoreId by mmkvLong(0L)

        var lastPowerEventStoreId by mmkvLong(0L)

        var lastSocTrackerEventStoreId by mmkvLong(0L)


        var realChargingQuantity by mmkvLong(0L)
        /**设备总充电次数*/
        var chargingQuantity by mmkvLong(0L)
        var chargingCertificationtDeviceSN by mmkvString("")

        var maximumRealChargingTime by mmkvLong(0L)

        var lastRssiEventChargingTime by mmkvLong(0) //最后rssi充电存储数据事件
    }

    //阈值
    inner class SingerThresholdsStore : MMKVOwnerSub("SingerThresholds") {
        /**
         * Shares the parent's kv, like the other inner stores.
         */
        override val kv: MMKV = this@DeviceConfig.kv
        var overCellVol by mmkvInt(0)//过充保护 电池单体电压阈值
        var recoverCellVol by mmkvInt(0)//过充保护 电池单体电压恢复阈值
        var overTimeCellVol by mmkvDouble(0.0)//过充保护 延迟时间
        var underCellVol by mmkvInt(0)//过放保护 电池单体电压阈值

        var underRecoverCellVol by mmkvInt(0)//过放保护恢复 电池单体电压恢复阈值
        var underTimeCellVol by mmkvDouble(0.0)//过放保护 恢复延迟时间
        var chgOverCellCurrent by mmkvDouble(0.0) //充电 过电流(峰值)
        var chgOverTimeCellCurrent by mmkvDouble(0.0) //充电 过电流(延时)
        var dsgOverCellCurrent by mmkvDouble(0.0) //放电 过电流(峰值)
        var dsgOverTimeCellCurrent by mmkvDouble(0.0) //放电 过电流(延时)

        /**
         * Returns false without writing when crc16 equals the stored singerThresholdsCRC16.
         * Otherwise it copies all ten thresholds and returns true. This method does not update
         * singerThresholdsCRC16.
         */
        fun putSingerThresholds(input: SingerThresholds, crc16: Long): Boolean {
            if (crc16 == singerThresholdsCRC16) return false
            overCellVol = input.overCellVol
            recoverCellVol = input.recoverCellVol
            overTimeCellVol = input.overTimeCellVol
            underCellVol = input.underCellVol
            underRecoverCellVol = input.underRecoverCellVol
            underTimeCellVol = input.underTimeCellVol
            chgOverCellCurrent = input.chgOverCellCurrent
            chgOverTimeCellCurrent = input.chgOverTimeCellCurrent
            dsgOverCellCurrent = input.dsgOverCellCurrent
            dsgOverTimeCellCurrent = input.dsgOverTimeCellCurrent
            return true
        }

        var singerThresholdsCRC16 by mmkvLong(0L)
    }


    //充电监听
    inner class PowerEventListener : MMKVOwnerSub("PowerEventListener") {
        /**
         * Holds the charging-session state used by startChargingState and startChargeStopState,
         * persisted so a session survives a restart.
         */
        override val kv: MMKV = this@DeviceConfig.kv
        var isCharging by mmkvBool(false)
        var realChargingStartTime by mmkvLong(0L)
        var realChargingEndTTime by mmkvLong(0L)
        var realChargingNextId by mmkvLong(0L)//充电循环了多少次了，方便退出上次循环ID
        var realChargingCapacity by mmkvFloat(0f) //电量记录
        var realChargingEndCapacity by mmkvFloat(0f) //电量记录
        /**
         * -100 is the "no session awaited" marker. See startChargeStopState.
         */
        var awitRealChargingID by mmkvLong(-100)

        /**
         * Charge added in the last session: end capacity minus start capacity. For example, 18.5 -
         * 12.0 gives 6.5.
         */
        val theChargingCapacity: Float
            get() {
                return realChargingEndCapacity - realChargingCapacity
            }
    }

    /**连线所需要的基础信息*/
    inner class BasedRs485 : MMKVOwnerSub("BasedRs485") {
        /**
         * Stores the service and characteristic UUIDs used to talk to the BMS over Bluetooth, in
         * the parent's file.
         */
        override val kv = this@DeviceConfig.kv
        var readServiceUUID by mmkvString("")
        var writeServiceUUID by mmkvString("")
        var readSubUUID by mmkvString("")
        var writeSubUUID by mmkvString("")
        var isUUIDReadFromNotify by mmkvBool(false)
        var isUUIDRead by mmkvBool(false)
        var isUserSubmissionAuth by mmkvBool(false)

        /**
         * An empty write service or characteristic always means no write. Only command writes
         * (theCommand = true) skip the debug switch that blocks BMS queries.
         */
        fun isNotWrite(theCommand: Boolean = false): Boolean {
            if (theCommand) {
                return when {
                    writeSubUUID.isEmpty() || writeServiceUUID.isEmpty() -> true
                    else -> false
                }
            }

            return when {
                writeSubUUID.isEmpty() || writeServiceUUID.isEmpty() -> true
                bConfig._debug._DEBUG_NO_BMS_QUERY -> true
                else -> {
                    false
                }
            }
        }

    }

    /**
     * Looked up on each access by the stored macAddress.
     */
    val deviceEntity: DriveBindIndexHelper.OpenDriveBind
        get() = bDeviceIndexHelper[macAddress]

    val batCelsius: Int
        get() = 0

    val envCelsius: Int
        get() = 0

    val mosCelsius: Int
        get() = 0

    /**
     * The defaults use one service and one characteristic for both reading and writing. A UUID
     * that formatValidUUID rejects is stored as empty, which makes isNotWrite return true.
     */
    fun setAsRs485Bms(
        readServiceUUID: String = "0000FFF0-0000-1000-8000-00805F9B34FB",
        writeServiceUUID: String = "0000FFF0-0000-1000-8000-00805F9B34FB",
        readSubUUID: String = "0000FFE1-0000-1000-8000-00805F9B34FB",
        writeSubUUID: String = "0000FFE1-0000-1000-8000-00805F9B34FB",
        isUUIDReadFromNotify: Boolean = true,
        isUUIDRead: Boolean = false,
    ) {
        isDeviceBasedRS485 = true
        basedRs485.isUUIDReadFromNotify = isUUIDReadFromNotify
        basedRs485.isUUIDRead = isUUIDRead
        basedRs485.readServiceUUID = formatValidUUID(readServiceUUID) ?: ""
        basedRs485.writeServiceUUID = formatValidUUID(writeServiceUUID) ?: ""
        basedRs485.readSubUUID = formatValidUUID(readSubUUID) ?: ""
        basedRs485.writeSubUUID = formatValidUUID(writeSubUUID) ?: ""
        // Sets a global flag in bConfig as well as this device's own isDeviceBasedRS485.
        bConfig.isUserAsRs485 = true
        // Logs the raw arguments, not the formatted stored UUIDs, alongside the masked MAC.
        XLog.i(
            "setAsRs485Bms %s",
            """
            |deviceSN = ${BmsInfoMainConfig.snName()}
            |macAddress = ${BmsInfoMainConfig.macAddressMask()}
            |readServiceUUID = $readServiceUUID
            |readSubUUID = $readSubUUID
            |-------------------------------
            |writeServiceUUID = $writeServiceUUID
            |writeSubUUID = $writeSubUUID
            |-------------------------------
            |isUUIDReadFromNotify = $isUUIDReadFromNotify
            |isUUIDRead = $isUUIDRead
            |-------------------------------
            |""".trimMargin("|")
        )
    }

    /***BMS***/
    var sendComd_command by mmkvString("") // 用户发送的指令
    var sendComd_TypeIndex by mmkvInt(0) //记住上一次使用的指令
    /**
     * Line ending added to user commands, stored as CR LF by default.
     */
    var sendComd_newlineUint by mmkvString("\r\n")
}
