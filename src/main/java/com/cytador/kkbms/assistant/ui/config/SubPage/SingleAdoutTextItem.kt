package com.cytador.kkbms.assistant.ui.config.SubPage

/**
 * @param title 标题
 * @param description 内容
 */
data class SingleAdoutTextItem(
    val title: String,
    val description: String
)
