/*
 * Response envelope that defaults to a failure: code 400, state "fail", with no data.
 */
package com.cytador.kkbms.assistant.util

data class KKServerItemBreakIdentifierItem(
    val code: Int = 400,
    val state: String = "fail",
    val error: String? = null,
    val data: BreakIdentifierItem? = null,
)
