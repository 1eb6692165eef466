/*
 * Holds compile-time constant page text, and const values are inlined wherever they are used.
 */
package com.cytador.kkbms.assistant.ui.config

object strings {
    /**
     * 页面标题
     */
    const val title = "配置助手"

    /**
     * 页面描述
     */
    const val description = "你可以尽情的配置你的BMS助手"

    /**
     * 过滤器按钮文字
     */
    const val filterConfig = ""
}
