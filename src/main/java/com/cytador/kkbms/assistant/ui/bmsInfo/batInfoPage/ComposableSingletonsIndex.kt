/*
 * Defines four top-level composable RowScope lambdas. Each one renders a single fixed text label
 * and can be used as button content.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambda1: @Composable RowScope.() -> Unit = {
    Text(text = "执行关闭")
}

internal val lambda2: @Composable RowScope.() -> Unit = {
    Text(text = "执行开启")
}

internal val lambda3: @Composable RowScope.() -> Unit = {
    Text(text = "确认")
}

internal val lambda4: @Composable RowScope.() -> Unit = {
    Text(text = "我再想想")
}
