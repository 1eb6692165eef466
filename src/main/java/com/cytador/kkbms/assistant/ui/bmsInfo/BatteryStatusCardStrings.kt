/*
 * Holds the battery status card's display text as Compose mutable states, so assigning a field's
 * value recomposes any UI that reads it. A mutable list of table rows, empty at construction, is
 * carried alongside those states.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.main.BatteryStatusTableItem

/**
 * The voltage defaults read bConfig.isShowVoltageVolts once, when each instance is built. True
 * gives "0.000" for both minimum and maximum, and false gives "0000". Changing the flag later
 * leaves existing instances unchanged.
 */
data class BatteryStatusCardStrings(
    val minVoltage: MutableState<String>  =
        mutableStateOf(if(bConfig.isShowVoltageVolts)"0.000" else "0000" ),
    val maxVoltage: MutableState<String>  =
        mutableStateOf(if(!bConfig.isShowVoltageVolts)"0000" else "0.000"),
    val deviationVoltage: MutableState<String>  = mutableStateOf("0"),
    val ambientEmperature: MutableState<String>  = mutableStateOf("NaN°C"),
    val batteryEmperature: MutableState<String>  = mutableStateOf("NaN°C"),
    val mosEmperature: MutableState<String>  = mutableStateOf("NaN°C"),
    val capacityAH: MutableState<String>  = mutableStateOf("00AH"),
    val chargeMos: MutableState<String>  = mutableStateOf("未知"),
    val dischargeMos:  MutableState<String>  = mutableStateOf("未知"),
    val totalCycle: MutableState<String>  = mutableStateOf("未知"),
    val soh: MutableState<String>  = mutableStateOf("100"),
    val batteryStatusTableItemList: MutableList<BatteryStatusTableItem> = mutableListOf()
)
