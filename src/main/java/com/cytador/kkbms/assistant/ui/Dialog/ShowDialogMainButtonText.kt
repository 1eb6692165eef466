/*
 * Draws a title string as plain text; as a RowScope extension, Content must be called from row
 * content such as a Button's.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("LambdaParameterEventTrailing")
internal class ShowDialogMainButtonText(private val title: String) {
    @Composable
    fun RowScope.Content() {
        Text(text = title)
    }
}
