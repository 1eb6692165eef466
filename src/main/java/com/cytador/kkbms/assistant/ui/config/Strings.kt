/*
 * Builds the config page's tab entries, each pairing a label and a key string with two Compose
 * mutable states that the UI can observe and change.
 */
package com.cytador.kkbms.assistant.ui.config

import androidx.compose.runtime.mutableStateOf

import com.cytador.kkbms.assistant.ui.config.element.ConfigPageTableItem

/**
 * Each call returns a new list with fresh state objects, so separate callers share no state; only
 * the first entry, instant-update, starts with its second state true.
 */
fun initFiltersTabList(): List<ConfigPageTableItem> = mutableListOf(
    ConfigPageTableItem("即时更新", mutableStateOf(true), "instant-update", mutableStateOf(true)),
    ConfigPageTableItem("电量提醒", mutableStateOf(true), "battery-reminder", mutableStateOf(false)),
    ConfigPageTableItem("消息通道", mutableStateOf(true), "message-channel", mutableStateOf(false)),
    ConfigPageTableItem("其他配置", mutableStateOf(true), "data-correction", mutableStateOf(false)),
    ConfigPageTableItem("小哈支持", mutableStateOf(true), "support-xiao-ha", mutableStateOf(false)),
    ConfigPageTableItem("关于/隐私", mutableStateOf(true), "about", mutableStateOf(false)),
    ConfigPageTableItem("注册信息", mutableStateOf(true), "activation", mutableStateOf(false)),
    ConfigPageTableItem("帮助/反馈", mutableStateOf(true), "debug",mutableStateOf(false)),
)
