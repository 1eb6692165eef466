/*
 * Top-level wrapper that runs putBatVoltageList on the given BmsInfoStrings instance.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

internal fun putBatVoltageListNow(strings: BmsInfoStrings) = with(strings) {
    putBatVoltageList()
}
