package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * copy() reuses the same MutableState, so a copied item's value changes along with the original's.
 */
data class BatteryStatusTableItem(
    val icon: Int, // Icon resource
    val title: String, // Battery item title
    val value: MutableState<String> = mutableStateOf(""), // Initial battery item value
    val isShow: Boolean = true,
    val updateValue: ((BatteryStatusTableItem) -> String)? = null, // Function to update value
)
