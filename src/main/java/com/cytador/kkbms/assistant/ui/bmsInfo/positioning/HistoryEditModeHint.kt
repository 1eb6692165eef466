/*
 * Shows a fixed edit-mode notice through MarkupDescription. The text in double braces becomes a
 * tappable link, and tapping it sets strings.selectRemoveAllPositioning to false, which turns edit
 * mode off.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import androidx.compose.runtime.Composable
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.config.element.MarkupDescription

class HistoryEditModeHint(
    private val strings: BmsInfoStrings
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MarkupDescription(
            text      = buildString {
                append("您正处于编辑模式")
                append("点击红色按钮可以删除 ")
                // The text inside the braces is the same string used as the tagCallBack key, which
                // is how the link is tied to its callback.
                append(" {{点击退出}} ")
            },
            tagCallBack = mapOf("点击退出" to { strings.selectRemoveAllPositioning.value = false })
        )
    }
}
