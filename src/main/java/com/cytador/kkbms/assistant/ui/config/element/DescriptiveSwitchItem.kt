/*
 * Holds one switch row: key, title, description and icon, plus nullable selected and disabled
 * Compose states (unselected and disabled by default) and a click callback.
 */
package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

data class DescriptiveSwitchItem(
    val key: String,
    val title: String,
    val description: String,
    var isSelected: MutableState<Boolean>? = mutableStateOf(false),
    val iconID: Int,
    var isDisable: MutableState<Boolean>? = mutableStateOf(true),
    val onClick: ((isChecked: Boolean, item: DescriptiveSwitchItem) -> Unit)? = null,
)
