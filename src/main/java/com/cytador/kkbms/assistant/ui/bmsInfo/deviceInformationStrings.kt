/*
 * Holds one device's information as Compose state holders, so composables that read a field
 * recompose when it is written. Most fields start at a placeholder (the "未知" string, zero, false
 * or -1 for batteryVersion). macAddress is the exception: it copies BmsInfoMainConfig.macAddress
 * once, when the object is built. Later changes to that config do not reach an existing instance.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import com.cytador.kkbms.assistant.BmsInfoMainConfig

/**
 * Every field except UI is a val holding a mutable holder, so updates go through `.value` rather
 * than reassignment. A data-class copy() passes along the same holder references, so a write
 * through the copy is visible in the original.
 */
data class deviceInformationStrings(
    val deviceSN: MutableState<String> = mutableStateOf("未知"),
    val macAddress: MutableState<String> = mutableStateOf(BmsInfoMainConfig.macAddress),
    val manufacturer: MutableState<String> = mutableStateOf("未知"),
    val actualCapacity: MutableState<Float> = mutableFloatStateOf(0f),
    val GPSSpeed: MutableState<Int> = mutableIntStateOf(0),

    val chargingCurrentRequestValue: MutableState<Double> = mutableDoubleStateOf(0.0),
    val chargingVoltageRequestValue: MutableState<Double> = mutableDoubleStateOf(0.0),
    val dischargeCurrentRequestValue: MutableState<Double> = mutableDoubleStateOf(0.0),
    val fastChargeCurrentRequestValue: MutableState<Double> = mutableDoubleStateOf(0.0),
    val fastChargingVoltageRequestValue: MutableState<Double> = mutableDoubleStateOf(0.0),

    val dischargeSwitch: MutableState<Boolean> = mutableStateOf(false),
    val quickChargeSwitch: MutableState<Boolean> = mutableStateOf(false),
    val chargingSwitch: MutableState<Boolean> = mutableStateOf(false),
    val equalizationSwitch: MutableState<Boolean> = mutableStateOf(false),
    val chargeMatching: MutableState<Boolean> = mutableStateOf(false),
    val kkMatchDisable: MutableState<Boolean> = mutableStateOf(false),
    val calibrationStatus: MutableState<String> = mutableStateOf("未知"),
    val batteryVersion: MutableState<Int> = mutableStateOf(-1),

    var UI: deviceInformationStringsUI = deviceInformationStringsUI(),

    val batCommandID: MutableState<String> = mutableStateOf("TB")

)
