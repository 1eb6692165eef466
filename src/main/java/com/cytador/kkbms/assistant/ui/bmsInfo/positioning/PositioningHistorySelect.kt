/*
 * Handles a tap on a location history entry. Unless remove-all edit mode is on, it stores the
 * event as the selected entry and records its batchId. It then starts a Shake lock keyed on the
 * selection property's name and resets bottomPositioningSelectId to 0.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.util.Shake

class PositioningHistorySelect(
    private val strings: BmsInfoStrings,
    private val event: t_LocationEvent
) : () -> Unit {
    override fun invoke() {
        // While edit mode is on, a tap changes no selection state and starts no lock.
        if (strings.selectRemoveAllPositioning.value) return
        // 记录用户选择的定位记录
        BmsInfoMainConfig.positioningHistorySelected.updateIfChanged(event)
        strings.userSelectedPositioningHistoryID.updateIfChanged(event.batchId)
        // 启动锁键，持续 5 分钟
        Shake.set(
            "UserSelected::" + BmsInfoMainConfig::positioningHistorySelected.name,
            300000
        )
        strings.bottomPositioningSelectId.updateIfChanged(0)
    }
}
