/*
 * Holds Compose state strings for a device information screen and fills them from a
 * deviceInformationStrings snapshot and the global BmsInfoMainConfig. One update call first writes
 * config values (capacity, serial number) into the snapshot. It then formats each snapshot value
 * with a unit suffix or placeholder text into this holder's states. A block of threshold fields is
 * refreshed only for RS485-based devices; until then those fields keep their defaults.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.util.formatNumberString

/**
 * Each field starts as a zeroed value with its unit suffix, or the "监测中" placeholder, so the
 * screen shows something before the first update. deviceSN starts already passed through
 * devicePrivacySN.
 */
data class deviceInformationStringsUI(
    val deviceSN: MutableState<String> = mutableStateOf(BmsInfoMainConfig.devicePrivacySN(BmsInfoMainConfig.deviceSN)),          //设备SN
    val chargingCurrentRequestValue: MutableState<String> = mutableStateOf("0A"),
    val chargingVoltageRequestValue: MutableState<String> = mutableStateOf("0V"),
    val dischargeCurrentRequestValue: MutableState<String> = mutableStateOf("0A"),
    val fastChargeCurrentRequestValue: MutableState<String> = mutableStateOf("0A"),
    val fastChargingVoltageRequestValue: MutableState<String> = mutableStateOf("0V"),
    val GPSSpeed: MutableState<String>  = mutableStateOf("0KM"),
    val actualCapacity: MutableState<String>  = mutableStateOf("监测中"),    //实际容量
    val autoConnectDevice: MutableState<Boolean> = mutableStateOf(false),
    val cellChargeCapacity: MutableState<String> = mutableStateOf("0"),
    val cellDischargeCapacity: MutableState<String>  = mutableStateOf("0"),
    val overCellVol: MutableState<String>  = mutableStateOf("0V"),
    val underCellVol: MutableState<String> = mutableStateOf("0V"),
    val chgOverCellCurrent: MutableState<String> = mutableStateOf("0A"),
    val dsgOverCellCurrent: MutableState<String> = mutableStateOf("0A"),
) {
    /**
     * Steps run in order inside one try block, so any exception is logged through XLog and every
     * field after the failing step keeps its previous value.
     */
    fun update(device: deviceInformationStrings) {
        try {
            val config = BmsInfoMainConfig.device
            // The snapshot's capacity is overwritten from config.trueCapacity here, so the
            // formatting below reads this new value rather than whatever the snapshot held before.
            updateIfChanged(device.actualCapacity, config.trueCapacity)
            // A capacity of exactly 0f shows "监测中" instead of a number. Every "-" in the formatted
            // number is replaced by "≈", so a formatted "-12.5" displays as "≈12.5".
            updateIfChanged(
                this.actualCapacity,
                (if(device.actualCapacity.value == 0f){"监测中"} else{formatNumberString(device.actualCapacity.value)}).toString().replace("-", "≈")
            )
            if(config.isDeviceBasedRS485){
                updateIfChanged(this.cellChargeCapacity, config.cellChargeCapacity.toInt().toString())
                updateIfChanged(this.cellDischargeCapacity, config.cellDischargeCapacity.toInt().toString())
                // The per-cell threshold is multiplied by the series count and then divided by
                // 1000. For example, 3650 and 16 give 58400 before the division.
                updateIfChanged(this.overCellVol, (config.singerThresholds.overCellVol * config.seriesJoinSize / 1000).toString() + "V")
                updateIfChanged(this.underCellVol, (config.singerThresholds.underCellVol * config.seriesJoinSize / 1000).toString() + "V")
                updateIfChanged(this.chgOverCellCurrent, config.singerThresholds.chgOverCellCurrent.toInt().toString() + "A")
                updateIfChanged(this.dsgOverCellCurrent, config.singerThresholds.dsgOverCellCurrent.toInt().toString() + "A")
                updateIfChanged(this.actualCapacity, if(device.actualCapacity.value != 0f) formatNumberString(device.actualCapacity.value).replace("-", "≈") else "监测中")
            }
            // The snapshot's serial is refreshed from config first, because the next line masks
            // that value for display.
            updateIfChanged(device.deviceSN, BmsInfoMainConfig.deviceSN)
            updateIfChanged(deviceSN, BmsInfoMainConfig.devicePrivacySN(device.deviceSN.value))                    //setDeviceSN
            updateIfChanged(this.chargingCurrentRequestValue,formatNumberString(device.chargingCurrentRequestValue.value.toDouble()) + "A")
            updateIfChanged(this.chargingCurrentRequestValue,formatNumberString(device.chargingCurrentRequestValue.value.toDouble()) + "A")
            updateIfChanged(this.chargingVoltageRequestValue,formatNumberString(device.chargingVoltageRequestValue.value.toDouble()) + "V")
            // A zero discharge request shows "自动" rather than "0A".
            if(device.dischargeCurrentRequestValue.value.toDouble() == 0.0){
                updateIfChanged(this.dischargeCurrentRequestValue, "自动")
            }else {
                updateIfChanged(this.dischargeCurrentRequestValue,formatNumberString(device.dischargeCurrentRequestValue.value.toDouble()) + "A")
            }
            updateIfChanged(this.fastChargeCurrentRequestValue,formatNumberString(device.fastChargeCurrentRequestValue.value.toDouble()) + "A")
            updateIfChanged(this.fastChargingVoltageRequestValue,formatNumberString(device.fastChargingVoltageRequestValue.value.toDouble()) + "V")
            updateIfChanged(this.GPSSpeed,device.GPSSpeed.value.toString() + "KM")
            // The flag is true only when the stored auto-connect MAC address matches the
            // snapshot's MAC address under contentEquals.
            updateIfChanged(this.autoConnectDevice, bConfig.autoConnectDeviceMacAddress.contentEquals(device.macAddress.value))
        } catch (e: Exception) {
            XLog.e("update(device: deviceInformationStrings) -> $e", e)
        }
    }
}
