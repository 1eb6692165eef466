/*
 * Builds the state behind a battery data-analysis page: Compose state for a capacity list, the
 * selected time range, range filter tabs and wave-graph points, plus grouped table rows. Each row
 * pairs an icon and a label with a lambda that formats a value from BmsInfoMainConfig, so the
 * lambda reads config values when it is invoked rather than when the row is built. Construction
 * runs initFun once. initFun adds the four range tabs, then fills each group list and appends it
 * to the all-list in a fixed order. The RS485 threshold group is added only if the device flag is
 * set at that moment. Voltages go through formatVoltage, which shows either the raw integer or the
 * value divided by 1000 with three decimals, depending on bConfig.isShowVoltageVolts.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.dataAnalysisPage

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.main.BatteryStatusTableItem
import com.cytador.kkbms.assistant.ui.config.element.ConfigPageTableItem
import com.cytador.kkbms.assistant.util.calculateEnergy
import java.util.Locale
import kotlin.math.abs

/**
 * The lists are constructor parameters, so a caller can pass existing lists. init runs on every
 * construction, including copy(), and appends the tabs and rows to whatever lists it receives, so
 * reused lists gain a second set of entries.
 */
data class DataAnalysisStrings(
    val capacityList: SnapshotStateList<AnalysisListItem<Long>> = mutableStateListOf(),
    val dataRange: MutableState<String> = mutableStateOf("hour"),
    val filtersTabList: SnapshotStateList<ConfigPageTableItem> = mutableStateListOf(),
    val waveGraphDataList: SnapshotStateList<Pair<String,Float>> = mutableStateListOf(),

    var batteryDataAnalyticsTableItemAllList: MutableList<BatteryStatusTableItem> = mutableListOf(),
    var batteryDataAnalyticsTableItemList1: MutableList<BatteryStatusTableItem> = mutableListOf(),
    var batteryDataAnalyticsTableItemList2: MutableList<BatteryStatusTableItem> = mutableListOf(),
    var batteryDataAnalyticsTableItemList3: MutableList<BatteryStatusTableItem> = mutableListOf(),
    var batteryDataAnalyticsTableItemList5: MutableList<BatteryStatusTableItem> = mutableListOf(),
    var batteryDataAnalyticsTableItemListRs485: MutableList<BatteryStatusTableItem> = mutableListOf()
) {


    /**
     * If initFun throws, the exception is logged and the object is still created. Tabs and groups
     * added before the failure stay in their lists, and later groups stay empty.
     */
    init {
        try {

            initFun()
        } catch (e: java.lang.Exception) {
            XLog.e("DataAnalysisStrings<init> %s",e)
        }
    }

    /**
     * This function is public and only appends. Calling it again after construction adds duplicate
     * tabs and rows to every list.
     */
    fun initFun() {

        // Each tab holds a label, a state set to true, a key that matches the values used by
        // dataRange, and a second state. That second state is true only for the "hour" tab, which
        // matches dataRange's default of "hour".
        filtersTabList.add(
            ConfigPageTableItem(
                "一时",
                mutableStateOf(true),
                "hour",
                mutableStateOf(true)
            )
        )
        filtersTabList.add(
            ConfigPageTableItem(
                "一天",
                mutableStateOf(true),
                "day",
                mutableStateOf(false)
            )
        )
        filtersTabList.add(
            ConfigPageTableItem(
                "一周",
                mutableStateOf(true),
                "week",
                mutableStateOf(false)
            )
        )
        filtersTabList.add(
            ConfigPageTableItem(
                "一月",
                mutableStateOf(true),
                "month",
                mutableStateOf(false)
            )
        )

        // The lambdas capture this reference and read its device and status fields each time a
        // row's value is requested. Values therefore stay current, but the RS485 check below is
        // evaluated only once.
        val config = BmsInfoMainConfig
        // In the first row, replace("-","") strips the minus sign after formatting, so -12.345
        // becomes "12.35". The energy row falls back to live voltage and capacity, prefixed with
        // "≈", when true capacity or static voltage is zero. Otherwise it uses static voltage and
        // the absolute true capacity, and both branches pass 0.90 to calculateEnergy. The storage
        // row divides the returned length by 1024 twice, so 3,145,728 gives "3.00M". String.format
        // here uses the default locale, so the decimal separator can be a comma.
        batteryDataAnalyticsTableItemList1.addAll(
            listOf(
                BatteryStatusTableItem(
                    R.drawable.ic_tabler_brand_hackerrank,
                    "真实容量",
                ) { String.format("%.2f",config.device.trueCapacity).replace("-","") },
                BatteryStatusTableItem(
                    R.drawable.ic_tabler_brand_hackerrank,
                    "储能容量",
                ) { if (config.device.trueCapacity == 0F || config.device.staticVoltage == 0F) String.format("≈%.2f度",calculateEnergy(config.batteryStatus.voltage , config.battery8909Status.capacity , 0.90))
                else String.format("%.2f度",calculateEnergy(config.device.staticVoltage.toDouble() , abs(config.device.trueCapacity.toDouble()) , 0.90)) },
                BatteryStatusTableItem(
                    R.drawable.ic_deviation_voltage,
                    "静态电压",
                ) { String.format("%.2f",config.device.staticVoltage) },
                BatteryStatusTableItem(
                    R.drawable.ic_deviation_voltage,
                    "静态功耗24h",
                ) { String.format("%.2f",config.device.staticPowerConsumption) },
                BatteryStatusTableItem(
                    R.drawable.ico_link,
                    "连接次数",
                ) {config.device.connectionsFrequencyForUser.toString()},
                BatteryStatusTableItem(
                    R.drawable.ic_solar_file_smile_linear,
                    "存储占用",
                ) { String.format("%.2fM",config.device.getBmsStoreDataLength(true) / 1024F / 1024F) },
            )
        )
        // The all-list order is group 1, then 2, 3, 5 and finally RS485. Rows appear in that order
        // wherever the all-list is shown.
        batteryDataAnalyticsTableItemAllList.addAll(batteryDataAnalyticsTableItemList1)

        // The deviation rows go through formatVoltage, and the argument type decides which
        // overload runs. The per-unit row puts "1" before the upper-cased unit text, so "km" shows
        // as "1KM". Upper-casing uses the default locale.
        batteryDataAnalyticsTableItemList2.addAll(
            listOf(
                BatteryStatusTableItem(
                    R.drawable.ic_min_voltage,
                    "额定容量",
                ) {config.device.ratedCapacity.toString()},
                BatteryStatusTableItem(
                    R.drawable.ic_min_voltage,
                    "串联数量",
                ) {config.device.seriesJoinSize.toString()},
                BatteryStatusTableItem(
                    R.drawable.ic_min_voltage,
                    "并联数量",
                ) {config.device.parallelJoinSize.toString()},
                BatteryStatusTableItem(
                    R.drawable.ic_deviation_voltage,
                    "最大电压差",
                ) {formatVoltage(config.device.maximumDeviationVoltage)},
                BatteryStatusTableItem(
                    R.drawable.ic_deviation_voltage,
                    "最小电压差",
                ) {formatVoltage(config.device.minimumDeviationVoltage)},
                BatteryStatusTableItem(
                    R.drawable.ic_deviation_voltage,
                    "额定电压",
                ) {config.device.ratedVoltage.toString()},
                BatteryStatusTableItem(
                    R.drawable.ic_deviation_voltage,
                    "化学能类型",
                ) {config.device.batteryType.toString()},
                BatteryStatusTableItem(
                    R.drawable.ic_deviation_voltage,
                    "最大电压",
                ) {String.format("%.2f",config.device.maximumVoltage)},
                BatteryStatusTableItem(
                    R.drawable.ic_deviation_voltage,
                    "最小电压",
                ) {String.format("%.2f",config.device.minimumVoltage)},

                BatteryStatusTableItem(
                    R.drawable.ic_tabler_brand_hackerrank,
                    "每容量公里",
                ) { String.format("%.2f",config.device.storeBmsDataFileSize) },
                BatteryStatusTableItem(
                    R.drawable.ic_tabler_brand_hackerrank,
                    "每容量单位",
                ) { "1"+config.device.kilometersPerUnit.uppercase(Locale.getDefault()) },

                BatteryStatusTableItem(
                    R.drawable.ic_ri_wireless_charging_fill,
                    "最高速度",
                ) {"${config.device.maximumSpeed}KM/H"},
                BatteryStatusTableItem(
                    R.drawable.ic_ambient_emperature,
                    "健康度(soh)",
                ) {config.batteryStatus.soh.toString()},

                BatteryStatusTableItem(
                    R.drawable.ic_mos_emperature,
                    "异常掉电",
                ) {config.device.descentJumpQuantity.toString()},
                BatteryStatusTableItem(
                    R.drawable.ic_carbon_temperature_hot,
                    "最大温差",
                ) {config.device.maximumBatGapCelsius.toString()}
            )
        )
        // The second group is appended immediately after the first group's rows in the all-list.
        batteryDataAnalyticsTableItemAllList.addAll(batteryDataAnalyticsTableItemList2)

        // Each temperature row is formatted with two decimals and a "°C" suffix, so 41.5 shows as
        // "41.50°C".
        batteryDataAnalyticsTableItemList3.addAll(
            listOf(
                BatteryStatusTableItem(
                    R.drawable.ic_carbon_temperature_hot,
                    "MOS最大",
                ) {String.format("%.2f°C",config.device.maximumMosCelsius)},
                BatteryStatusTableItem(
                    R.drawable.ic_carbon_temperature_hot,
                    "MOS最小",
                ) {String.format("%.2f°C",config.device.minimumMosCelsius)},
                BatteryStatusTableItem(
                    R.drawable.ic_carbon_temperature_hot,
                    "电池最大",
                ) {String.format("%.2f°C",config.device.maximumBatCelsius)},
                BatteryStatusTableItem(
                    R.drawable.ic_carbon_temperature_hot,
                    "电池最小",
                ) {String.format("%.2f°C",config.device.minimumBatCelsius)},

                BatteryStatusTableItem(
                    R.drawable.ic_carbon_temperature_hot,
                    "环境最大",
                ) {String.format("%.2f°C",config.device.maximumEnvCelsius)},
                BatteryStatusTableItem(
                    R.drawable.ic_carbon_temperature_hot,
                    "环境最小",
                ) {String.format("%.2f°C",config.device.minimumEnvCelsius)}
            )
        )
        // The third group is appended after the second.
        batteryDataAnalyticsTableItemAllList.addAll(batteryDataAnalyticsTableItemList3)


        // Each current row is formatted with two decimals and an "A" suffix, so 12.345 shows as
        // "12.35A". Charging and discharging have separate maximum, median and average rows.
        batteryDataAnalyticsTableItemList5.addAll(
            listOf(
                BatteryStatusTableItem(
                    R.drawable.ic_charge,
                    "最大充电电流",
                ) {String.format("%.2fA",config.device.maximumChargingCurrent)},
                BatteryStatusTableItem(
                    R.drawable.ic_charge,
                    "最小充电电流",
                ) {String.format("%.2fA",config.device.minimumChargingCurrent)},
                BatteryStatusTableItem(
                    R.drawable.ic_charge,
                    "中位充电电流",
                ) {String.format("%.2fA",config.device.medianChargingCurrent)},
                BatteryStatusTableItem(
                    R.drawable.ic_charge,
                    "平均充电电流",
                ) {String.format("%.2fA",config.device.averageChargingCurrent)},

                BatteryStatusTableItem(
                    R.drawable.ic_charge,
                    "最大真充",
                ) {String.format("%.2fA",config.device.maximumRealChargingCurrent)},
                BatteryStatusTableItem(
                    R.drawable.ic_charge,
                    "最小真充",
                ) {String.format("%.2fA",config.device.minimumRealChargingCurrent)},

                BatteryStatusTableItem(
                    R.drawable.ic_discharge_flag,
                    "最大放电电流",
                ) {String.format("%.2fA",config.device.maximumDischargeCurrent)},
                BatteryStatusTableItem(
                    R.drawable.ic_discharge_flag,
                    "中位放电电流",
                ) {String.format("%.2fA",config.device.medianDischargeCurrent)},
                BatteryStatusTableItem(
                    R.drawable.ic_discharge_flag,
                    "平均放电电流",
                ) {String.format("%.2fA",config.device.averageDischargeCurrent)} ,
            )
        )
        // The fifth group is appended after the third, whether or not the RS485 group follows.
        batteryDataAnalyticsTableItemAllList.addAll(batteryDataAnalyticsTableItemList5)
        // Threshold entries are only listed for RS485-based devices
        if (config.device.isDeviceBasedRS485) {
            // In the RS485 group, the duration rows call toInt(), which truncates, so 2.9 shows as
            // "2 S". The whole-pack rows multiply the cell threshold by the series count and
            // divide by 1000: with 3650 and 16 in series this gives 58.4, printed through
            // Float.toString without the volt/raw setting. The current rows use two decimals
            // followed by " A".
            batteryDataAnalyticsTableItemListRs485.addAll(
                listOf(
                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "过压阈值",
                    ) {
                        // The per-cell thresholds follow the same raw-or-divided-by-1000 display
                        // setting as the deviation rows in group 2.
                        formatVoltage(config.device.singerThresholds.overCellVol)
                    },
                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "过压恢复",
                    ) {
                        formatVoltage(config.device.singerThresholds.recoverCellVol)
                    },
                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "过压持续",
                    ) { config.device.singerThresholds.overTimeCellVol.toInt().toString() + " S" },

                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "欠压阈值",
                    ) {
                        formatVoltage(config.device.singerThresholds.underCellVol)
                    },
                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "欠压恢复",
                    ) {
                        formatVoltage(config.device.singerThresholds.underRecoverCellVol)
                    },
                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "欠压持续",
                    ) {config.device.singerThresholds.underTimeCellVol.toInt().toString() + " S"},

                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "整体过压",
                    ) {(config.device.singerThresholds.overCellVol * config.device.seriesJoinSize / 1000F).toString()},
                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "充电过流",
                    ) {String.format("%.2f A",config.device.singerThresholds.chgOverCellCurrent)},
                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "过流持续",
                    ) {config.device.singerThresholds.chgOverTimeCellCurrent.toInt().toString() + " S"} ,

                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "整体欠压",
                    ) {(config.device.singerThresholds.underCellVol * config.device.seriesJoinSize / 1000F).toString()},
                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "放电过流",
                    ) {String.format("%.2f A",config.device.singerThresholds.dsgOverCellCurrent)},
                    BatteryStatusTableItem(
                        R.drawable.ic_ic_solar_bolt_linear,
                        "超流持续",
                    ) {config.device.singerThresholds.dsgOverTimeCellCurrent.toInt().toString() + " S"}
                )
            )
            // This append happens only inside the RS485 branch. Devices without the flag get an
            // empty RS485 list and no threshold rows in the all-list.
            batteryDataAnalyticsTableItemAllList.addAll(batteryDataAnalyticsTableItemListRs485)
        }
    }

    /**
     * When the setting is off, the Float is truncated, not rounded, so 3652.7 shows as "3652".
     * When it is on, the value is divided by 1000 and formatted with three decimals, so 3652.7
     * shows as "3.653". If formatting throws, the raw Float text is returned instead.
     */
    private fun formatVoltage(v: Float): String {
        return try {
            if (!bConfig.isShowVoltageVolts) {
                "${v.toInt()}"
            } else {
                String.format("%.3f", v / 1000F)
            }
        }catch (e : Exception){
            "$v"
        }
    }

    /**
     * This overload does the same for Int input: toInt() leaves the value unchanged, and 3650
     * shows as "3650" or, with the setting on, "3.650". The division uses 1000F, so the result is
     * fractional rather than integer-divided.
     */
    private fun formatVoltage(v: Int): String {
        return try {
            if (!bConfig.isShowVoltageVolts) {
                "${v.toInt()}"
            } else {
                String.format("%.3f", v / 1000F)
            }
        }catch (e : Exception){
            "$v"
        }
    }

}
