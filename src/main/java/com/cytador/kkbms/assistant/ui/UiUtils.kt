package com.cytador.kkbms.assistant.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity

/**
 * Writes newValue into the state only when it differs, so an equal value triggers no recomposition.
 * Tells whether it wrote.
 */
infix fun <T> MutableState<T>.updateIfChanged(newValue: T): Boolean {
    if (value == newValue) return false
    value = newValue
    return true
}

@JvmName("updateIfChangedOf")
fun <T> updateIfChanged(state: MutableState<T>, newValue: T) = state.updateIfChanged(newValue)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * updateIfChanged for callers off the main thread: the write is posted to the main thread.
 */
fun <T> MutableState<T>.updateIfChangedRemote(newValue: T) {
    if (Looper.myLooper() == Looper.getMainLooper()) updateIfChanged(newValue)
    else mainHandler.post { updateIfChanged(newValue) }
}

@JvmName("updateIfChangedRemoteOf")
fun <T> updateIfChangedRemote(state: MutableState<T>, newValue: T) = state.updateIfChangedRemote(newValue)

fun String.containsIgnoreCase(other: String): Boolean = contains(other, ignoreCase = true)

@JvmName("containsIgnoreCaseOf")
fun containsIgnoreCase(text: String?, other: String?): Boolean =
    text != null && other != null && text.containsIgnoreCase(other)

/** True when the string equals one of the others, case aside. */
infix fun String.equalsIgnoreCase(others: Array<String>): Boolean = others.any { equals(it, ignoreCase = true) }

@JvmName("equalsIgnoreCaseOf")
fun equalsIgnoreCase(text: String, vararg others: String): Boolean = text equalsIgnoreCase arrayOf(*others)

private val registrationCodeFormat =
    Regex("[0-9A-F]{8}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{12}", RegexOption.IGNORE_CASE)

/**
 * The code in upper case when it has the registration-code form (8-4-4-4-12), else null. Only the
 * form is checked: whether the code is valid is for KKKeyUtils and the server to say.
 */
fun isRegistrationCodeFormat(code: String): String? =
    code.trim().takeIf { registrationCodeFormat.matches(it) }?.uppercase()

/** Pixels to dp (as a number) at the current screen density. */
@Composable
fun ConvertPxToDp(px: Float): Float = with(LocalDensity.current) { px.toDp().value }

/** Debug page: the sub-pages each main route can open (PageDebug "主要页面路由"/"子页面路由"). */
val SUB_PATH_LIST: Map<String, List<String>> = linkedMapOf(
    "home" to listOf("driver_select", "history", "near_connect"),
    "driver_select" to listOf("driver_select", "history", "near_connect"),
    "bms_info_page" to listOf("bat_information", "foundation_information", "analytics", "changeRecording", "positioning"),
    "bms_info_connect" to listOf("sub_cont_rs485_sniff", "sub_user_data_correction", "sub_auth_token", "sub_cont_failed"),
    "config_page" to listOf(
        "instant-update", "battery-reminder", "message-channel", "data-correction",
        "support-xiao-ha", "about", "activation", "debug"
    ),
    "init_page" to listOf(),
)

/** Names of the routes and sub-pages above, as the pages label them. */
val SUB_PATH_NAME_LIST: Map<String, String> = mapOf(
    "home" to "首页",
    "driver_select" to "发现设备",
    "history" to "历史记录",
    "near_connect" to "靠近连接",
    "bms_info_page" to "电池页",
    "bat_information" to "电池信息",
    "foundation_information" to "电量信息",
    "analytics" to "数据分析",
    "changeRecording" to "充放记录",
    "positioning" to "历史定位",
    "bms_info_connect" to "连接页",
    "sub_cont_rs485_sniff" to "RS485嗅探",
    "sub_user_data_correction" to "数据显示配置",
    "sub_auth_token" to "认证",
    "sub_cont_failed" to "连接失败",
    "config_page" to "设置",
    "instant-update" to "即时更新",
    "battery-reminder" to "电量提醒",
    "message-channel" to "消息通道",
    "data-correction" to "其他配置",
    "support-xiao-ha" to "小哈支持",
    "about" to "关于/隐私",
    "activation" to "注册信息",
    "debug" to "帮助/反馈",
    "init_page" to "初始化助手",
)
