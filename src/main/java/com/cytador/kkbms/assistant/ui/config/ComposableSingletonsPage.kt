package com.cytador.kkbms.assistant.ui.config

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * “发送测试消息”按钮的内容。
 */

internal val sendTestButtonText: @Composable RowScope.() -> Unit = {
    Text("发送测试消息")
}
