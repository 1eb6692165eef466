package com.cytador.kkbms.assistant.ui.bmsInfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.cytador.kkbms.assistant.R

/**
 * 电池状态字符串
 */
data class BatteryMainStatusStrings(
    val forecastCapacity: MutableState<String> = mutableStateOf("60V 30AH"),
    val seriesJoin: MutableState<String> = mutableStateOf("20串(磷酸铁锂)"),

    val soc: MutableState<String> = mutableStateOf("N/A"),
    val socUnitStr: MutableState<String> = mutableStateOf("%"),
    val showCharge: MutableState<Boolean> = mutableStateOf(false),
    var showBatImgStatID: MutableState<Int> = mutableStateOf(R.drawable.ic_battery_background),

    val current: MutableState<String> = mutableStateOf("0.00"),
    val voltage: MutableState<String> = mutableStateOf("0_0 V"),
    val power: MutableState<String> = mutableStateOf("0_0W"),

    val currentUintStr: MutableState<String> = mutableStateOf("A"),
    val batteryPostStates: MutableState<String> = mutableStateOf("电池静置中"),
    val batteryControlStates: MutableState<String> = mutableStateOf("空载状态"),
    val batteryWarnings: MutableState<String> = mutableStateOf("电池尚未连接"),

    val mislabeling: MutableState<String> = mutableStateOf("标记正常"),
    val bluetoothRssiStr: MutableState<String>  = mutableStateOf("不在范围内"),
    val refreshTimeStr: MutableState<String> = mutableStateOf("更新未开始"),
    //未来预估信息
    val futureForecast:MutableState<String> = mutableStateOf("电池尚未连接 连接后评估")
)
