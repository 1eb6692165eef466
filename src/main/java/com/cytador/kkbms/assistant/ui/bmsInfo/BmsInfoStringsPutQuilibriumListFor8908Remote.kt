/*
 * Top-level wrapper that runs putQuilibriumListFor8908 on the given BmsInfoStrings instance.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

internal fun putQuilibriumListFor8908Now(strings: BmsInfoStrings) = with(strings) {
    putQuilibriumListFor8908()
}
