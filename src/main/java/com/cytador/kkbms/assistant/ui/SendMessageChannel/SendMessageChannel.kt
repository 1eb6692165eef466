/*
 * Wraps one observable Boolean flag, false by default; composables reading it recompose on change.
 */
package com.cytador.kkbms.assistant.ui.SendMessageChannel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

data class SendMessageChannel(val showSelectBtCard: MutableState<Boolean> = mutableStateOf(false)) {}
