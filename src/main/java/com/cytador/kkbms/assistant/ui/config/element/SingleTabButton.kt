package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Tab model. It starts enabled, and value is untyped, so readers must cast it.
 */
data class SingleTabButton(
    val name: String,
    val id: Int,
    val enable: MutableState<Boolean> = mutableStateOf(true),
    var value: Any? = null
)
