/*
 * Describes one bottom bar tab: a label, an id string, two icon ints and an observable selected
 * flag.
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

data class BottomBarIconItem(
    val text: String,
    val id: String,
    val icon: Int,
    val iconFill: Int,
    val isSelected: MutableState<Boolean> = mutableStateOf(false),
)
