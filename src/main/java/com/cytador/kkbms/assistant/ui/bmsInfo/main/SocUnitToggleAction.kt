/*
 * Cycles the SOC unit label through %, AH, V, KM, kw/h and back to %, then calls
 * putStatusCard(true) on the strings object.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import com.cytador.kkbms.assistant.ui.bmsInfo.BatteryMainStatusStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings

class SocUnitToggleAction(
    private val status: BatteryMainStatusStrings,
    private val strings: BmsInfoStrings
) : () -> Unit {
    override fun invoke() {
        // Any value outside these five is left unchanged, but putStatusCard still runs.
        when (status.socUnitStr.value) {
            "%" -> status.socUnitStr.value = "AH"
            "V" -> status.socUnitStr.value = "KM"
            "AH" -> status.socUnitStr.value = "V"
            "KM" -> status.socUnitStr.value = "kw/h"
            "kw/h" -> status.socUnitStr.value = "%"
        }
        strings.putStatusCard(true)
    }
}
