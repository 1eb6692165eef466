/*
 * Wraps the removal of one bound location event as a no-argument callback, so each history row can
 * hand its own event to strings.removePositioningHistoryItem.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings

class PositioningHistoryRemove(
    private val strings: BmsInfoStrings,
    private val event: t_LocationEvent
) : () -> Unit {
    override fun invoke() {
        strings.removePositioningHistoryItem(event)
    }
}
