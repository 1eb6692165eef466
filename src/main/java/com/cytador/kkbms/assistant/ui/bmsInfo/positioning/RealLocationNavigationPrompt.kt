/*
 * Builds a hint that names bConfig.defaultNavigationMode, with a link that sets
 * showOpenUserSelectNavigationDialog to true for the caller to react to.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.config.element.MarkupDescription
import com.cytador.kkbms.assistant.ui.updateIfChanged

class RealLocationNavigationPrompt(
    private val showOpenUserSelectNavigationDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The hint is rebuilt from the current bConfig value on each recomposition. The braced
        // link text is the same string as the tagCallBack key below.
        val hint = "❔当前默认导航为" + bConfig.defaultNavigationMode + " 您可以 {{本次询问我}}"
        val onAskWhichNavigation: () -> Unit = remember {
            {
                showOpenUserSelectNavigationDialog.updateIfChanged(true)
            }
        }

        MarkupDescription(
            text = hint,
            tagCallBack = mapOf("本次询问我" to onAskWhichNavigation)
        )
    }
}
