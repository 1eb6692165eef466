/*
 * Returns the result of calling pointHistory on the given BmsInfoStrings, exposed as a top-level
 * function.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

internal fun pointHistoryNow(strings: BmsInfoStrings) = strings.pointHistory()
