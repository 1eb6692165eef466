package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * desc receives this item itself, so its text can read the current state.
 */
data class BtIssueItem(
    val id: String,
    val state: MutableState<Boolean?> = mutableStateOf(null),
    val desc:(BtIssueItem)->String,
    val show: MutableState<Boolean> = mutableStateOf(true)
)
