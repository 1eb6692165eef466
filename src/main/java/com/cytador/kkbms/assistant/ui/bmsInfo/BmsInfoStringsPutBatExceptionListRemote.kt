/*
 * Top-level wrapper that runs putBatExceptionList on the given BmsInfoStrings instance.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

internal fun putBatExceptionListNow(strings: BmsInfoStrings) = with(strings) {
    putBatExceptionList()
}
