/*
 * Holds Compose state for the connected-BMS page: a MAC address, and the sub page id, which
 * defaults to "sub_cont_rs485_sniff" unless a debug sub name is set.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.cytador.kkbms.assistant.bConfig

data class ShowBmsConnectStrings(val macAddress: MutableState<String> = mutableStateOf(""),
                                 val showPageId: MutableState<String> = mutableStateOf(if (bConfig._debug._DEBUG_SUB_NAME.isEmpty()) "sub_cont_rs485_sniff" else bConfig._debug._DEBUG_SUB_NAME))
