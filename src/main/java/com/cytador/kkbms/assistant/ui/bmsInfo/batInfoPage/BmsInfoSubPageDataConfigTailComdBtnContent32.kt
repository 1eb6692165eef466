package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button content showing the given label. */
fun BmsInfoSubPageDataConfigTailComdBtnContent(
    name: String
): @Composable RowScope.() -> Unit = {
    Text(name)
}
