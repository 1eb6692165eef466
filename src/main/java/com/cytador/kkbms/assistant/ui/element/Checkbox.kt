/*
 * Draws labelled checkboxes laid out left to right and vertically centred, coloured from
 * ColorConfigPage, with labels in the shared grey itemTextStyle. One overload shows a single
 * checkbox for a name and state. The other shows one checkbox and label per list entry, all wired
 * to the same callback. No state is held here: the caller passes the checked values and must
 * update them from onCheckedChange.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * With onCheckedChange left null, the Material3 checkbox is drawn but does not respond to taps.
 */
@Composable
fun CheckedRow(
    name: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    textSize: TextUnit = 11.sp,
    onCheckedChange: ((Boolean) -> Unit)? = null
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = ColorConfigPage.textFocus,
                uncheckedColor = ColorConfigPage.textTitleSecondly,
                checkmarkColor = Color.White,
            )
        )
        // copy keeps the grey colour and replaces only the font size.
        Text(text = name, style = itemTextStyle.copy(fontSize = textSize))
    }
}

@Composable
fun CheckedRow(
    input: List<Pair<String, Boolean>>,
    modifier: Modifier = Modifier.fillMaxWidth(),
    textSize: TextUnit = 11.sp,
    onCheckedChange: ((Boolean) -> Unit)? = null
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty list gives an empty row. Each pair supplies the label from first and the
        // checked state from second.
        input.forEach {
            Checkbox(
                checked = it.second,
                onCheckedChange = onCheckedChange,
                colors = CheckboxDefaults.colors(
                    checkedColor = ColorConfigPage.textFocus,
                    uncheckedColor = ColorConfigPage.textTitleSecondly,
                    checkmarkColor = Color.White,
                )
            )
            Text(text = it.first, style = itemTextStyle.copy(fontSize = textSize))
        }
    }

}

/**
 * Shared label style for both rows: grey text, 11sp unless the row's textSize says otherwise.
 */
private val itemTextStyle = TextStyle(color = Color(0xFF666666), fontSize = 11.sp)
