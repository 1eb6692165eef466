/*
 * One table row: an Int icon, a fixed title and an observable value text.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

import androidx.compose.runtime.MutableState

data class BatteryStatusTableItem(
    val icon:Int,
    val title: String,
    val value: MutableState<String>
)
