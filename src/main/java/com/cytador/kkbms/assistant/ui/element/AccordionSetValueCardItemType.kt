/*
 * Describes a value-setting card entry; data is a MutableState shared with whoever reads it, and
 * both callbacks are optional and default to null.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.runtime.MutableState

data class AccordionSetValueCardItemType(
    val name: String,
    val boxName: String? = null,
    val data: MutableState<String>,
    val unit: String,
    val describe: String,
    val callBackChangeAccept: ((String) -> Unit)? = null,
    val successValue: ((String) -> Boolean)? = null
)
