/*
 * Holds one log entry's level, time, title and content as plain strings.
 */
package com.cytador.kkbms.assistant.ui.element

data class LogCatItem(
    val level: String,
    val time: String,
    val title: String,
    val content: String
)
