package com.cytador.kkbms.assistant.ui.config.element

/**
 * Holds a button's id, title, optional popup text and icon id, plus an optional callback that is
 * null by default.
 */
data class DescriptiveBtnItem(
    val id:String,
    val title: String,
    val popup: String?,
    val iconId:Int,
    val callback: ((Boolean,DescriptiveSwitchItem) -> Unit)? = null  )
