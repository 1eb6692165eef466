/*
 * Top-level wrapper that runs putStatusCardExtension on the given BmsInfoStrings instance.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

internal fun putStatusCardExtensionNow(strings: BmsInfoStrings) = with(strings) {
    putStatusCardExtension()
}
