/*
 * Passes the isForceUIRefresh flag unchanged to putStatusCard on the given strings.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

internal fun putStatusCardNow(strings: BmsInfoStrings, isForceUIRefresh: Boolean) = with(strings) {
    putStatusCard(isForceUIRefresh)
}
