/*
 * Holds config page state as MutableState fields, which Compose observes so that changes recompose
 * the UI. It also holds fixed labels for two segmented tabs, and each tab's selected index starts
 * at 0. Default values are created per instance.
 */
package com.cytador.kkbms.assistant.ui.config

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.config.element.ConfigPageTableItem

/**
 * The filter name starts as the debug sub name from bConfig, falling back to "instant-update" when
 * that name is empty.
 */
data class ConfigPageStrings(
    val raw: strings = strings,

    // 是否显示SelectBtCard
    val showSelectBtCard: MutableState<Boolean> = mutableStateOf(false),

    // 标签列表 - 使用 mutableState 以确保变化能触发UI更新
    val filtersName: MutableState<String> = mutableStateOf(
        bConfig._debug._DEBUG_SUB_NAME.ifEmpty { "instant-update" }
    ),
    val filtersTabList: List<ConfigPageTableItem> = initFiltersTabList(),

    val tabBatteryReminderOptions : List<String> = listOf("常规提醒", "低电提醒", "充电提醒", "异常告警"),
    val tabBatteryReminderSelectedIndex: MutableState<Int> = mutableStateOf(0),

    val tabWebHookOptions : List<String> = listOf("企业微信","PushPush","WebHook","配置邮箱"),
    val tabWebHookSelectedIndex: MutableState<Int> = mutableStateOf(0),
)
