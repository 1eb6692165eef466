/*
 * Runs six BmsInfoStrings put steps on one instance, in the listed order.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

internal fun putAllNow(strings: BmsInfoStrings) = with(strings) {
    putBatExceptionList()
    putStatusCardExtension()
    putStatusCard()
    putNav()
    putBatVoltageList()
    putQuilibriumListFor8908()
}
