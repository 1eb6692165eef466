/*
 * Pairs a fixed id with a mutable label and two observable Compose flags, show and selected.
 */
package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.runtime.MutableState

data class ConfigPageTableItem(
    var label: String,
    var show: MutableState<Boolean>,
    val id: String,
    var selected: MutableState<Boolean>
)
