/*
 * Callback that turns remove-all edit mode on. HistoryEditModeHint's link sets
 * selectRemoveAllPositioning back to false.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings

class SelectRemoveAllOn(
    private val strings: BmsInfoStrings
) : () -> Unit {
    override fun invoke() {
        strings.selectRemoveAllPositioning.value = true
    }
}
