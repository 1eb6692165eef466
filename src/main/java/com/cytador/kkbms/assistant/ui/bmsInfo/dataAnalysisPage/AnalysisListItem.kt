/*
 * Pairs a typed value with Compose string state for one UI row, so that each write through value
 * stores the raw input and refreshes the formatted valueUI.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.dataAnalysisPage

import androidx.compose.runtime.MutableState
import com.cytador.kkbms.assistant.ui.updateIfChanged

data class AnalysisListItem<T>(
    val title: MutableState<String>,
    val description: MutableState<String>? = null,
    val valueUI: MutableState<String>,
    val unit: MutableState<String>? = null,
    var valueInput: T,
    val format: (T) -> String = { it.toString() }
) {
    /**
     * 更新状态值并同步更新字符串状态
     */
    var value: T
        get() = valueInput
        set(value) {
            valueInput = value
            // Formatting happens only here, so assigning valueInput directly leaves valueUI
            // showing the old text.
            updateIfChanged(valueUI, format(value))
        }
}
