/*
 * Response envelope that defaults to a failure: code 400, state "fail", with an optional
 * UserMachineItem as data.
 */
package com.cytador.kkbms.assistant.util

data class KKServerUserMachineItem(
    val code: Int = 400,
    val state: String = "fail",
    val error: String? = null,
    val data: UserMachineItem? = null,
)
