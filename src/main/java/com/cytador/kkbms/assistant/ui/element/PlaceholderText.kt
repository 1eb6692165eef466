/*
 * Draws an item's describe text in 15sp dark grey, called like a function from composable code;
 * the text is used as it stands, so an empty describe draws nothing visible.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

internal class PlaceholderText(
    private val item: AccordionSetValueCardItemType
) {
    @Composable
    operator fun invoke() {
        Text(
            text = item.describe,
            fontSize = 15.sp,
            style = TextStyle(
                color = Color(0xFF4F4F4F)
            )
        )
    }
}
