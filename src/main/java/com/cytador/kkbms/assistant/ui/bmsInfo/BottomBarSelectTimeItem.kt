package com.cytador.kkbms.assistant.ui.bmsInfo

/**
 * bms信息界面，数据选择条目
 */
data class BottomBarSelectTimeItem(
    val lastTime: Long,
    val newTime: Long,
    val lastID: String,
    val newID: String,
    val durationTime: Long
)
