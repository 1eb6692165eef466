/*
 * Shows an acknowledgement link. Tapping it sets showHelp to false and also sets
 * bConfig.position.isShowHelpDocument to false.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.config.element.MarkupDescription
import com.cytador.kkbms.assistant.ui.updateIfChanged

class RealLocationHelpAcknowledge(
    private val showHelp: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps one lambda instance across recompositions, so MarkupDescription receives
        // the same callback each time. The lambda captures showHelp from the constructor.
        val onAcknowledge: () -> Unit = remember {
            {
                showHelp.updateIfChanged(false)
                bConfig.position.isShowHelpDocument = false
            }
        }

        MarkupDescription(
            text = "    我知道了{{不再显示本段提醒}}",
            tagCallBack = mapOf("不再显示本段提醒" to onAcknowledge)
        )
    }
}
