/*
 * Top-level wrapper that runs putNav on the given BmsInfoStrings instance.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

internal fun putNavNow(strings: BmsInfoStrings) = with(strings) {
    putNav()
}
