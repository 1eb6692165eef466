package com.cytador.kkbms.assistant.ui.bmsInfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableDriverRDIcon

/**
 * 导航栏显示的设备状态、序列号、颜色与高度
 */
data class NavigationBarStrings (
    val deviceConnectionStatus: MutableState<String> = mutableStateOf("未知设备"),
    val deviceSN: MutableState<String> = mutableStateOf("设备尚未就绪"),
    val colorBatteryStatusTableDriver: MutableState<Color> = mutableStateOf(colorBatteryStatusTableDriverRDIcon),
    var height: MutableState<Int> = mutableStateOf(0)
)
