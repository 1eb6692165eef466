/*
 * Draws one button label as plain text; Content extends RowScope, so it can only be called inside
 * row content such as a Button's.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("LambdaParameterEventTrailing")
internal class ShowBtnListButtonText(private val item: String) {
    @Composable
    fun RowScope.Content() {
        Text(text = item)
    }
}
