package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Switch row model. It starts unselected and disabled unless given state. Either state may be
 * null.
 */
data class DescriptiveSwitchItem(
    val id: String,
    val title: String,
    val popup: String,
    var isSelected: MutableState<Boolean>? = mutableStateOf(false),
    val iconId: Int,
    var isDisable: MutableState<Boolean>? = mutableStateOf(true),
    val callback: ((isChecked: Boolean, item: DescriptiveSwitchItem) -> Unit)? = null,
)
