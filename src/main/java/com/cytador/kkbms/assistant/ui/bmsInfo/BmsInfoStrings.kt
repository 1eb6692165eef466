/*
 * Holds the Compose state for the battery info screens and refreshes it from the shared
 * BmsInfoMainConfig object. Each put method reads one group of battery data from that object and
 * writes it into MutableState fields, snapshot lists or nested string holders, which Compose then
 * observes. Each group is throttled through diffRefreshTime against its own refresh timestamp, so
 * repeated calls with no new data do no work. putAll runs the groups in a fixed order. Each
 * *Remote variant posts the matching *Now function to the main dispatcher. The class also records
 * how long the user stays on each bottom tab and deletes stored location tracks.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elvishew.xlog.XLog
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_TYPE
import com.cytador.kkbms.assistant.ipcChannel.stateMessage
import com.cytador.kkbms.assistant.ipcChannel.stateType
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.ui.bmsInfo.dataAnalysisPage.DataAnalysisStrings
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableDriverNOIcon
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableDriverOKIcon
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableDriverRDIcon
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableDriverWaIcon
import com.cytador.kkbms.assistant.util.TowerBms.TowerSnItem
import com.cytador.kkbms.assistant.util.calculateEnergy
import com.cytador.kkbms.assistant.util.formatNumberString
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 触发更新为 Compose 交互的对象模型
data class BmsInfoStrings(
    var enabledScrollState: MutableState<Boolean> = mutableStateOf(true),// 允许滚动
    val showDifficultyConnecting: MutableState<Boolean> = mutableStateOf(false),// 连接困难提示

    val dataAnalysisStrings: DataAnalysisStrings = DataAnalysisStrings(),

    // 电池电压参数列表
    val batteryVoltageList: SnapshotStateList<Int> = mutableStateListOf(),

    // Status Card
    val statusCard: BatteryStatusCardStrings = BatteryStatusCardStrings(),

    // Navigation（电池连接状态-导航）
    val nav: NavigationBarStrings = NavigationBarStrings(),


    val macAddress: MutableState<String> = mutableStateOf("00:00:00:00:00:00"),

    val status: BatteryMainStatusStrings = BatteryMainStatusStrings(),


    // 电池异常列表
    val batExceptionList: SnapshotStateList<String> = mutableStateListOf(),

    // 电池均衡状态列表
    val batEquilibriumList: SnapshotStateList<Int> = mutableStateListOf(),

    // 底部选择了哪个（id）
    val bottomBarSelectIconId: MutableState<String> = mutableStateOf(
        bConfig._debug._DEBUG_SUB_NAME.ifEmpty {
            // 默认选择（分页 基础信息）
            "foundation_information"
        },
    ),

    // 进入统计-最后上报时间
    var bottomBarSelectIconIdLast: AtomicInteger = AtomicInteger(0),
    var bottomBarSelectRealtimeLast: AtomicLong = AtomicLong(0),

    var bottomBarSelectIDLast: String = "",

    val bottomPositioningSelectId: MutableState<Int> = mutableStateOf(0),


    // 远程的SOC（剩余电量）
    val soc: MutableState<Int> = mutableStateOf(0),

    // 调用时长统计
    val lastBottomBarSelectTime: SnapshotStateList<BottomBarSelectTimeItem> = SnapshotStateList(),
    // 设备信息
    val deviceInformation: deviceInformationStrings = deviceInformationStrings(),


    // 定位历史记录
    val positioningHistoryList: SnapshotStateMap<Long, PositioningHistoryItem> = SnapshotStateMap(),
    // 轨迹选择
    val userSelectedPositioningHistoryID: MutableState<Long?> = mutableStateOf(null),
    // 删除全部轨迹
    val selectRemoveAllPositioning: MutableState<Boolean> = mutableStateOf(false),

    // 显示电池数据配置
    val showDataConfigPage: MutableState<Boolean> = mutableStateOf(false),
) {

    // Short alias for the BmsInfoMainConfig object; later code reads it through both names, and
    // both refer to the same instance. Being declared in the body, it and the fields below take no
    // part in the data class equals, hashCode or copy. copy is shallow, so a copy shares the same
    // MutableState and list instances.
    internal val bms = BmsInfoMainConfig

    // 最后一次状态
    private var updateUiOidState: STATE_CODE_BMS_DEVICE? = null

    // 刷新时间
    private var updateUiTimestampMap: MutableMap<String, AtomicLong> = ConcurrentHashMap()


    // 查询刷新时间； 并设置刷新时间
    fun diffRefreshTime(key: String): Int {

        // 如果不存在，直接允许更新
        if (updateUiTimestampMap[key] == null) {
            // First sight of a key: the mark starts at the wall-clock time and Int.MAX_VALUE is
            // returned, so every caller's threshold check passes and the first refresh always
            // runs. Later marks hold values read from the bms refresh timestamps instead.
            updateUiTimestampMap[key] = System.currentTimeMillis().let { AtomicLong(it) }
            return Int.MAX_VALUE
        }

        // Only these five keys have a refresh timestamp in BmsInfoMainConfig. Any other key
        // returns Int.MAX_VALUE on every call, including the first one handled above. For
        // GuiRssiRefreshTime in putRssiRemote, that means the threshold check there never returns
        // early.
        val currentTime = when (key) {
            "BT89056RefreshTime" -> bms.BT89056RefreshTime.get()
            "BT89034RefreshTime" -> bms.BT89034RefreshTime.get()
            "BT8902RefreshTime" -> bms.BT8902RefreshTime.get()
            "BT8908RefreshTime" -> bms.BT8908RefreshTime.get()
            "BT8909RefreshTime" -> bms.BT8909RefreshTime.get()
            else -> return Int.MAX_VALUE
        }

        // The !! holds because a missing key returns in the branch above, and this class never
        // removes entries.
        val last = updateUiTimestampMap[key]!!
        // The stored mark moves to the new refresh time only when the delta is above 50 or
        // negative. So a skipped call keeps the delta measured since the last accepted update. A
        // second call for the same key in one pass after an update sees 0. A difference outside
        // the Int range wraps on toInt.
        val delta = (currentTime - last.get()).toInt()
        // Example: with a mark of 1000, a refresh time of 1030 gives 30 and the mark stays at
        // 1000. A refresh time of 1080 then gives 80, and the mark moves to 1080.
        if (delta !in 0..50) last.set(currentTime)
        // A negative delta, as when the refresh time goes backwards, is below every caller's
        // threshold, so that pass is skipped. The mark has already moved, though, so the next
        // newer timestamp is measured from it.
        return delta
    }

    // 电池异常列表
    internal fun putBatExceptionList(
    ) {
        // 更新电池异常列表
        run {
            // Unlike the other groups, this one uses < 50, so a delta of exactly 50 still rebuilds
            // the exception list.
            if (diffRefreshTime("BT89056RefreshTime") < 50) {
                return@run
            }

            // Each accepted pass clears and rebuilds the list with no comparison, so observers see
            // the contents replaced even when they are equal.
            batExceptionList.clear()
            bms.batteryExceptionList.forEach {
                batExceptionList.add(it)
            }
        }
    }


    // The order matters because putStatusCard picks entries by index: 0 for discharging, 1 for
    // charging, 2 for low while discharging, 3 for low while charging.
    private val batBackImgList = listOf(
        // 放电
        com.cytador.kkbms.assistant.R.drawable.ic_battery_background,
        // 充电
        com.cytador.kkbms.assistant.R.drawable.ic_battery_background_charge,

        // 低电池-放电
        com.cytador.kkbms.assistant.R.drawable.ic_battery_low,
        // 低电池-充电
        com.cytador.kkbms.assistant.R.drawable.ic_battery_low_charge,

        )
    // Copies the 8909 status group into deviceInformation and statusCard. The whole body sits in
    // one try, so an exception logs and drops the updates that follow it in that pass.
    internal fun putStatusCardExtension(
    ) {
        // 8909
        run {
            try {
                if (diffRefreshTime("BT8909RefreshTime") <= 50) {
                    return@run
                }

                // The charge and discharge switches are written first because chargeMatching below
                // is derived from their new values. It is true only when both switches are off.
                deviceInformation.chargingSwitch.updateIfChanged(bms.battery8909Status.isChargeSwitchFlag())  // 充电开关
                deviceInformation.dischargeSwitch.updateIfChanged(bms.battery8909Status.isDischargeSwitchFlag())  // 放电开关
                // The equalization switch is always shown as on, whatever the device reports.
                deviceInformation.equalizationSwitch.updateIfChanged(true)  // 均衡开关

                deviceInformation.batteryVersion.updateIfChanged(bms.battery8909Status.batteryVersion)
                deviceInformation.calibrationStatus.updateIfChanged(bms.battery8909Status.calibrationStatus)

                // 充电匹配
                deviceInformation.chargeMatching.updateIfChanged(
                    !deviceInformation.chargingSwitch.value && !deviceInformation.dischargeSwitch.value
                )

                deviceInformation.quickChargeSwitch.updateIfChanged(bms.battery8909Status.isQuickChargeSwitchFlag())


                deviceInformation.chargingCurrentRequestValue.updateIfChanged(
                    bms.battery8909Status.chargingCurrentRequest
                )

                deviceInformation.chargingVoltageRequestValue.updateIfChanged(
                    bms.battery8909Status.chargingVoltageRequest
                )

                deviceInformation.dischargeCurrentRequestValue.updateIfChanged(
                    bms.battery8909Status.dischargeCurrentRequest
                )
                deviceInformation.fastChargeCurrentRequestValue.updateIfChanged(
                    bms.battery8909Status.quickChargeCurrentRequest
                )
                deviceInformation.fastChargingVoltageRequestValue.updateIfChanged(
                    bms.battery8909Status.quickChargeVoltageRequest
                )
                // Runs after every deviceInformation field of this group has been written, so it
                // receives this pass's values.
                deviceInformation.UI.update(deviceInformation)

                statusCard.chargeMos.updateIfChanged(bms.battery8909Status.chargeSwitchFlag)
                // Capacity is formatted by formatNumberString and suffixed with "AH".
                statusCard.capacityAH.updateIfChanged(bms.battery8909Status.capacity.formatNumberString() + "AH")

                statusCard.dischargeMos.updateIfChanged(bms.battery8909Status.dischargeSwitchFlag)

                // Cycle count is computed only when both lifetime capacities exceed 1. It is their
                // sum divided by twice the rated capacity, truncated. Example: charge 500,
                // discharge 480, rated 100 gives 980 / 200, shown as "4". Otherwise totalCycle
                // keeps its previous text.
                val cc = bms.device.cellChargeCapacity
                val cdc = bms.device.cellDischargeCapacity
                if (cc > 1 && cdc > 1) {
                    val c = (bms.device.cellChargeCapacity + bms.device.cellDischargeCapacity) / (bms.device.ratedCapacity * 2)
                    statusCard.totalCycle.updateIfChanged(c.toInt().toString())
                }

                // 电池续航预测
                putBatEstimatedBatteryLife()

                // 电池健康度
                statusCard.soh.updateIfChanged(bms.batteryStatus.soh.toString())

                // 未来远程预测
                status.futureForecast.updateIfChanged(bms.visualizationBatteryStatus())

                // Normal exit leaves here, so the return after the catch is reached only after an
                // exception was logged.
                return@run
            } catch (e: Exception) {
                XLog.e("putStatusCardExtension %s", e)
            }
            return@run
        }

    }

    // Shows the kilometre estimate when the user enabled kilometres or the device is XiaoHa-based.
    // Otherwise it shows the rated voltage and capacity, as in "<ratedVoltage>V
    // <ratedCapacity>AH". Both putStatusCardExtension and putStatusCard call it, as does the
    // remote variant below.
    fun putBatEstimatedBatteryLife() {
        status.forecastCapacity.updateIfChanged(
            if (bms.device.kilometersPerUserEnable || bms.device.isDeviceBasedXiaoHa == true) {
                "预计续航 ${bms.device.kilometersEstimatedKM} KM"
            } else {
                "${bms.device.ratedVoltage}V ${bms.device.ratedCapacity}AH"
            }
        )
    }

    // 电池续航预测
    fun putBatEstimatedBatteryLifeRemote() {
        // A new scope is created per call and never kept, so the job cannot be cancelled. The
        // caller does not wait, and the work runs later on the main thread.
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                putBatEstimatedBatteryLife()
            }
        }
    }


    // 状态卡片（SOC等）
    fun putStatusCard(
        isForceUIRefresh: Boolean = false,
    ) {
        // An exception anywhere in the block is caught below, so fields after the failing line
        // keep their old values for this pass.
        try {
            // Forcing the refresh skips diffRefreshTime entirely through the short-circuit, so the
            // BT8902 mark does not move on a forced call.
            run {
                // 电池状态信息
                if (!isForceUIRefresh && diffRefreshTime("BT8902RefreshTime") <= 50) {
                    return@run
                }

                // Copies the MAC text for the status card, then mirrors this class's own soc state
                // into the floating window.
                macAddress.updateIfChanged(bms.macAddress)

                // 悬浮窗SOC
                BmsInfoMainConfig.floatWinStrings.soc.updateIfChanged(soc.value.toString())

                val batteryStatusCard = BmsInfoMainConfig.batteryStatusCard

                // 电压单位-电池最低电压
                statusCard.minVoltage.updateIfChanged(
                    if (!bConfig.isShowVoltageVolts) {
                        // With volt display off, the raw number is shown. With it on, the value is
                        // divided by 1000 to three decimals: 3312 becomes "3.312". String.format
                        // uses the default locale, so the separator can be a comma.
                        batteryStatusCard.minVoltage.toString()
                    } else
                        String.format("%.3f", (batteryStatusCard.minVoltage / 1000.0).toFloat())
                )

                // 电池最高电压
                statusCard.maxVoltage.updateIfChanged(
                    if (!bConfig.isShowVoltageVolts) {
                        batteryStatusCard.maxVoltage.toString()
                    } else
                        String.format("%.3f", (batteryStatusCard.maxVoltage / 1000.0).toFloat())
                )

                // Deviation follows the same raw-or-divided-by-1000 rule as the min and max
                // voltages above.
                statusCard.deviationVoltage.updateIfChanged(
                    if (!bConfig.isShowVoltageVolts) {
                        batteryStatusCard.deviationVoltage.toString()
                    } else String.format("%.3f", (batteryStatusCard.deviationVoltage / 1000.0).toFloat())
                )

                // 环境温度
                statusCard.ambientEmperature.updateIfChanged("${batteryStatusCard.ambientEmperature ?: "NaN"}°C")

              // These are local copies, so the filter below changes only what is shown, not the
              // values in batteryStatusCard.
              var batteryEmperatureMin = batteryStatusCard.batteryEmperatureMin
                var batteryEmperatureMax = batteryStatusCard.batteryEmperatureMax

                // 异常数值过滤，超过 -50 ~ 95 的判定一次异常
                if (bConfig.isErrorDataElimination) {
                    // The bounds are inclusive: 95 and -50 are themselves dropped to null and
                    // shown as "NaN", while 94 and -49 are kept.
                    if (batteryEmperatureMin in 95..Int.MAX_VALUE || batteryEmperatureMin in Int.MIN_VALUE..-50) {
                        batteryEmperatureMin = null
                    }
                    if (batteryEmperatureMax in 95..Int.MAX_VALUE || batteryEmperatureMax in Int.MIN_VALUE..-50) {
                        batteryEmperatureMax = null
                    }
                }



                // 电池温度
                if (batteryEmperatureMin == batteryEmperatureMax) {
                    // Equal values, including both null, show one number: 30 and 30 give "30°C",
                    // and null and null give "NaN°C". Otherwise both are shown, as in "25/31°C" or
                    // "NaN/31°C".
                    statusCard.batteryEmperature.updateIfChanged(
                        "${batteryEmperatureMax ?: "NaN"}°C"
                    )
                } else {
                    "${batteryEmperatureMin ?: "NaN"}/${batteryEmperatureMax ?: "NaN"}°C".also {
                        statusCard.batteryEmperature.updateIfChanged(it)
                    }
                }
                // MOS温度
                statusCard.mosEmperature.updateIfChanged("${batteryStatusCard.mosEmperature ?: "NaN"}°C")

                // 预计剩余时间
                putBatEstimatedBatteryLife()

                // Refresh time and RSSI text are taken as already formatted strings from the
                // config object.
                status.refreshTimeStr.updateIfChanged(bms.bTRefreshTimeStr)
                status.bluetoothRssiStr.updateIfChanged(bms.getBluetoothRssiStr())

                // 错标提示
                status.mislabeling.updateIfChanged(bms.bmsMislabeling)

                // 当前GPS速度（KM)
                deviceInformation.GPSSpeed.value = bms.batteryStatus.speed.toInt() and 0xFF

                // 厂商
                val manufacturerText = (bms.manufacturer.ifEmpty { "未知" }).let {
                    // Manufacturer fallback order: the reported name, then one parsed from the BLE
                    // name, then one parsed from the device SN, then "未知". An empty reported name
                    // counts as unknown.
                    if (it != "未知") it
                    else TowerSnItem(bms.device.bleName).manufacturer
                        ?: TowerSnItem(bms.device.deviceSN).manufacturer
                        ?: "未知"
                }
                // A XiaoHa-based device always shows "小哈", overriding the manufacturer worked out
                // above.
                deviceInformation.manufacturer.updateIfChanged(if (bms.device.isDeviceBasedXiaoHa) "小哈" else manufacturerText)
                deviceInformation
                    .UI.update(deviceInformation)

                // 剩余电量
                when (status.socUnitStr.value) {
                    "%" -> {
                        // The soc text follows the unit selected in status.socUnitStr. A unit not
                        // listed here leaves the previous text unchanged.
                        status.soc.updateIfChanged(
                            bms.batteryStatus.soc.toString()
                        )
                    }

                    "kw/h" -> {
                        // Energy comes from calculateEnergy with pack voltage, 8909 capacity and
                        // the factor 0.9, formatted like the other numbers.
                        status.soc.updateIfChanged(
                            calculateEnergy(
                                bms.batteryStatus.voltage,
                                bms.battery8909Status.capacity,
                                0.9
                            ).formatNumberString()
                        )
                    }

                    "KM" -> {
                        status.soc.updateIfChanged(
                            BmsInfoMainConfig.device.kilometersEstimatedKM.toString()
                        )

                    }

                    "AH" -> {
                        status.soc.updateIfChanged(
                            bms.battery8909Status.capacity.formatNumberString()
                        )
                    }

                    "V" -> {
                        status.soc.updateIfChanged(
                            bms.batteryStatus.voltage.formatNumberString()
                        )
                    }
                }


                // 电流/功率
                when (status.currentUintStr.value) {
                    "W" -> {
                        // Math.rint rounds halves to the even neighbour: 12.5 W shows "12" and
                        // 13.5 W shows "14".
                        status.current.updateIfChanged(
                            Math.rint(bms.batteryStatus.power) // power单位为W
                                .toInt().toString()
                        )
                    }

                    "V" -> {
                        status.current.updateIfChanged(
                            String.format(
                                "%.2f", bms.batteryStatus.voltage
                            )
                        )
                    }

                    "A" -> {
                        // Readings between -0.01 and 0.01 are shown as "0.0" rather than a tiny
                        // signed value such as "-0.004".
                        if (bms.batteryStatus.current in -0.01f.toDouble()..0.01f.toDouble()) status.current.updateIfChanged("0.0")
                        else status.current.updateIfChanged(bms.batteryStatus.current.formatNumberString())
                    }
                }


                // 电压
                status.voltage.updateIfChanged(
                    String.format(
                        "%.2f", bms.batteryStatus.voltage
                    ) + " V"
                )

                // 瞬时功率
                status.power.updateIfChanged(bms.powerText())

                // 串并联
                status.seriesJoin.updateIfChanged(
                    bms.device.seriesJoin
                )

                // 电池告警
                if (bms.bmsBtWork.get() && bms.batteryStatus.bmsWarning != null) {
                    // Warning text depends on the bms work flag: the device warning when one is
                    // present, "数据延迟" when working without a warning, and "等待就绪" when not working.
                    status.batteryWarnings.updateIfChanged(bms.batteryStatus.bmsWarning!!)
                } else if (bms.bmsBtWork.get()) {
                    status.batteryWarnings.updateIfChanged("数据延迟")
                } else {
                    status.batteryWarnings.updateIfChanged("等待就绪")
                }

                // 电池控制
                status.batteryControlStates.updateIfChanged(bms.batteryStatus.btControl ?: "空载状态")
                // 电池状态
                status.batteryPostStates.updateIfChanged(bms.batteryStatus.btStatus ?: "电池静置中")

                // 充电图标
                status.showCharge.updateIfChanged(bms.batteryStatus.charging)

                // 电量 1~30 时使用低电量图标
                val soc = bms.batteryStatus.soc.toInt().and(0xFF).toUInt()
                // soc is masked to 0..255. Only 1..30 uses the low-battery icons, so 0 shows the
                // normal icon. The charging choice reads showCharge as it was just written above.
                // Example: soc 25 while charging picks index 3.
                status.showBatImgStatID.updateIfChanged(
                    if (soc in 1u..30u) {
                        if (status.showCharge.value) {
                            batBackImgList[3]
                        } else
                            batBackImgList[2]
                    } else {
                        if (status.showCharge.value) {
                            batBackImgList[1]
                        } else batBackImgList[0]
                    }
                )

                // 未来远程预测
                status.futureForecast.updateIfChanged(bms.visualizationBatteryStatus())

                // 显示到轨迹记录
                pointHistory()
            }
        } catch (e: Exception) {
            // Only the exception message is logged, together with the force flag.
            XLog.e("putStatusCard -> " + "<$isForceUIRefresh> \n" + e.message)
        }
    }

    val lastPositionSize = AtomicInteger(0)

    internal fun pointHistory() {

    }

    // Not time-throttled. It updates only when the device state differs from the last one shown.
    internal fun putNav(
    ) {
        try {
            // If CONNECTED arrives right after AUTH_SUCCESS, it is skipped, and the stored state
            // stays AUTH_SUCCESS. The screen keeps the auth-success message, and later CONNECTED
            // reports are skipped too.
            val it = bms.deviceStatusCode
            // 未变化不显示
            if (updateUiOidState == it ||
                it == STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED &&
                updateUiOidState == STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CODE_AUTH_SUCCESS
            ) {
                return
            }

            nav.deviceConnectionStatus.updateIfChanged(it.stateMessage())

            // 更新SN名称
            nav.deviceSN.updateIfChanged(bms.snName())
            // 更新SN名称（在仪表板显示）
            deviceInformation.deviceSN.updateIfChanged(bms.deviceSN)

            // Each of the four state types maps to its own indicator colour.
            nav.colorBatteryStatusTableDriver.updateIfChanged(
                when (it.stateType()) {
                    STATE_CODE_TYPE.Ready -> {
                        colorBatteryStatusTableDriverRDIcon
                    }

                    STATE_CODE_TYPE.Success -> {
                        colorBatteryStatusTableDriverOKIcon
                    }

                    STATE_CODE_TYPE.Warning -> {
                        colorBatteryStatusTableDriverWaIcon
                    }

                    STATE_CODE_TYPE.Fail -> {
                        colorBatteryStatusTableDriverNOIcon
                    }
                }
            )
            // The state is stored only after the UI writes succeed. If they throw, the next call
            // sees a changed state and tries again.
            updateUiOidState = it

            // 协议变更时尝试切换到485嗅探模式
            if (it == STATE_CODE_BMS_DEVICE.BMS_DEVICE_AGREEMENT_CHANGE) {
                // 屏蔽设备更新
                BmsInfoMainConfig.lockDeviceCache.set(true)

                // Locks the device cache, then opens the RS485 sniff connect page with the current
                // MAC and SN. Because repeated equal states are skipped above, this runs once each
                // time the state enters AGREEMENT_CHANGE.
                AppPageRoute.ShowBmsConnect(
                    "sub_cont_rs485_sniff",
                    BmsInfoMainConfig.macAddress,
                    BmsInfoMainConfig.deviceSN
                )

            }

        } catch (e: Exception) {
            XLog.e(e)
        }

    }

    // 电池电压参数
    internal fun putBatVoltageList(
    ) {
        // Throttled on the BT89034 timestamp with <= 50, so a delta of exactly 50 is skipped.
        run {
            if (diffRefreshTime("BT89034RefreshTime") <= 50) {
                return@run
            }

            // Compares snapshots of both lists and rewrites only on a difference, so observers are
            // not triggered by identical data.
            if (this.batteryVoltageList.toList() != bms.batteryVoltageList.toList()) {
                this.batteryVoltageList.clear()
                this.batteryVoltageList.addAll(bms.batteryVoltageList)
            }
        }
    }

    // 8908电池均衡数据列表（目前的均衡状态列表是 8908逻辑）
    internal fun putQuilibriumListFor8908(
    ) {
        run {
            // Shares the <= 50 threshold used by the 8909, 8902 and 89034 groups.
            if (diffRefreshTime("BT8908RefreshTime") <= 50) {
                return@run
            }
            // 更新电池均衡状态列表
            if (this.batEquilibriumList.joinToString(",") ==
                bms.batteryQquilibriumItemList.joinToString(",")
            ) {
                // Comparison is by comma-joined text, so items whose strings match count as equal
                // even if their types differ.
                return@run
            }
            // The source object is the same as bms. Each item is converted with toInt before being
            // stored.
            this.batEquilibriumList.clear()
            BmsInfoMainConfig.batteryQquilibriumItemList.forEach {
                this.batEquilibriumList.add(it.toInt())
            }
        }
    }


    // 更新所有
    fun putAll() {
        // Runs the groups in a fixed order. putStatusCardExtension, putStatusCard and putNav catch
        // their own exceptions. An exception from putBatExceptionList or putBatVoltageList reaches
        // the catch here and skips every group after it.
        try {
            putBatExceptionList()

            putStatusCardExtension()

            putStatusCard()

            putNav()

            putBatVoltageList()


            putQuilibriumListFor8908()
        } catch (e: Exception) {
            XLog.e(e)
        }
    }

    // 远程更新
    fun putAllRemote() {
        // Same fire-and-forget pattern as the other *Remote methods: no result, no cancellation.
        // Separate calls run in the order the main dispatcher receives them.
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                putAllNow(this@BmsInfoStrings)
            }
        }
    }

    // 电池异常列表
    fun putBatExceptionListRemote() {
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                putBatExceptionListNow(this@BmsInfoStrings)
            }
        }
    }

    // 状态卡片扩展
    fun putStatusCardExtensionRemote() {
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                putStatusCardExtensionNow(this@BmsInfoStrings)
            }
        }
    }

    // 状态卡片（SOC等）
    fun putStatusCardRemote(
        isForceUIRefresh: Boolean = false,
    ) {
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                putStatusCardNow(this@BmsInfoStrings,isForceUIRefresh)
            }
        }
    }

    // 电池连接状态-导航
    fun putNavRemote() {
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                putNavNow(this@BmsInfoStrings)
            }
        }
    }

    // 电池电压参数列表
    fun putBatVoltageListRemote() {
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                putBatVoltageListNow(this@BmsInfoStrings)
            }
        }
    }

    // 记录轨迹
    fun pointHistoryRemote() {
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                pointHistoryNow(this@BmsInfoStrings)
            }
        }

    }

    // 更新电池均衡数据列表
    fun putQuilibriumListFor8908Remote() {
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                putQuilibriumListFor8908Now(this@BmsInfoStrings)
            }
        }
    }


    // BLE信号强度
    fun putRssiRemote() {
        // The 600 threshold depends on diffRefreshTime; as traced there, this key returns
        // Int.MAX_VALUE, so the launch below always runs.
        if (diffRefreshTime("GuiRssiRefreshTime") <= 600) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch() {
            withContext(Dispatchers.Main) {
                putRssiNow(this@BmsInfoStrings)
            }
        }
    }

    // 检查调用执行时长
    fun getBottomBarSelectDurationTime(): Long {
        // Measured with elapsedRealtime, so it is unaffected by wall-clock changes. Before any tab
        // change the stored value is 0, giving the time since boot.
        return SystemClock.elapsedRealtime() - this.bottomBarSelectRealtimeLast.get()
    }

    // 获取当前状态
    fun getBottomBarSelect(): BottomBarSelectTimeItem? {
        // Returns null until a tab change has been recorded.
        return this.lastBottomBarSelectTime.lastOrNull()
    }

    // 上报最后操作时间
    private fun putLastBottomBarSelect(
        id: Int,
        tag: String
    ) {
        // 检查ID是否相同
        if (this.bottomBarSelectIconIdLast.getAndSet(id) != id) {
            // getAndSet above swaps the id atomically, and a record is added only when it differs.
            // analytics and changeRecording both use 3, so switching between those two adds
            // nothing.
            val last = this.lastBottomBarSelectTime.lastOrNull()
            val now = SystemClock.elapsedRealtime()

            // The previous entry's newTime starts the span. Example: previous newTime 10000 and
            // now 25000 give an entry from 10000 to 25000, labelled with the previous tag and the
            // new one, with duration 15000. The first entry starts at 0, so its duration is the
            // time since boot.
            val newTime = last?.newTime ?: 0L
            this.bottomBarSelectRealtimeLast.set(now)
            this.bottomBarSelectIDLast = tag

            this.lastBottomBarSelectTime.add(
                BottomBarSelectTimeItem(
                    newTime,
                    now,
                    last?.newID ?: "",
                    tag,
                    now - newTime
                )
            )
        }
    }

    // 按底部标签名称上报选择
    fun putLastBottomBarSelect(
        iconId: String
    ) {
        // Maps tab names to the ids compared above. Any other name is ignored and records nothing.
        when (iconId) {
            "analytics" -> {
                putLastBottomBarSelect(3, iconId)
            }

            "positioning" -> {
                putLastBottomBarSelect(5, iconId)
            }

            "changeRecording" -> {
                putLastBottomBarSelect(3, iconId)
            }

            "bat_information" -> {
                putLastBottomBarSelect(1, iconId)
            }

            "foundation_information" -> {
                putLastBottomBarSelect(2, iconId)
            }

            else -> {
            }
        }
    }

    // 删除定位轨迹记录
    fun removePositioningHistoryItem(value: t_LocationEvent) {
        // 从电池信息表中移除
        BmsInfoMainConfig.lastLocationHistory.remove(value)

        // 判断当前是否选中了当前的
        if (BmsInfoMainConfig.positioningHistorySelected.value?.batchId == value.batchId) {
            // If the deleted track was selected, the selection moves to the first remaining track,
            // or to null when none remain.
            BmsInfoMainConfig.positioningHistorySelected.value =
                BmsInfoMainConfig.lastLocationHistory.firstOrNull()
        }

        // 从数据库删除记录
        val removeLocationEvent = bPowerDbHelper.locationEvent.removeLocationEvent(
            BmsInfoMainConfig.device.macAddressID, value.batchId
        )
        // The item was already removed from the in-memory list above, so it stays gone from the
        // screen even when the database delete fails. Only the toast differs.
        if (removeLocationEvent) {
            Toaster.show("删除成功")
        } else {
            Toaster.show("删除失败")
        }

        // 更新定位记录总数
        BmsInfoMainConfig.device.locationHistoryCount = BmsInfoMainConfig.lastLocationHistory.size
    }
}
