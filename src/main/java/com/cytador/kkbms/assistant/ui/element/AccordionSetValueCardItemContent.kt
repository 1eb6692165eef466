/*
 * Renders one editable row of a set-value card: a fixed gap, the item's unit label, a short
 * vertical divider, then a single-line text field that displays item.data.value. Every edit is
 * passed to the item's successValue check and written back into item.data only when that check
 * returns true, so the field shows only approved text. Key events go through
 * accordionSetValueCardKeyHandler, and the placeholder comes from
 * AccordionSetValueCardItemPlaceholder. The item is the only shared state: its data holder is read
 * for display and written on each accepted edit.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.ui.theme.colorTextSecondaryVariant

/**
 * The body is the Row expression itself, so the function returns whatever Row returns. The row
 * fills all the space its parent offers and centres every child vertically, so the label, divider
 * and field line up on one axis.
 */
@Composable
internal fun AccordionSetValueCardItemContent(item: AccordionSetValueCardItemType) =
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 10 dp gap keeps the unit label off the row's start edge, and its width does
        // not depend on the length of the unit text.
        Spacer(modifier = Modifier.width(10.dp))

        // The unit label is limited to one line and ends in an ellipsis when it is too long. A
        // long unit string is therefore cut short rather than wrapping onto a second line and
        // making the row taller.
        Text(
            modifier = Modifier
                .align(Alignment.CenterVertically),
            text = item.unit,
            color = Color(0xFF999999),
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // The divider covers 70% of the row's height and stays centred by the row's alignment. The
        // 15 dp of padding on each side sets the gap between the label and the text field.
        VerticalDivider(
            modifier = Modifier
                .fillMaxHeight(0.7f)
                .padding(start = 15.dp, end = 15.dp),
            color = Color(0xFFD4E4F9),
        )

        // remember(item) keeps the same change lambda until the item changes, and key events pass
        // through accordionSetValueCardKeyHandler first.
        TextField(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.75f)
                .onKeyEvent(accordionSetValueCardKeyHandler),
            value = item.data.value,
            onValueChange = remember(item) {
                {
                    // Only accept the new text when the item's callback approves it
                    if (item.successValue?.invoke(it) == true)
                        // A null successValue compares unequal to true, so the text never changes.
                        // Because the field shows item.data.value, a rejected edit leaves the old
                        // text on screen.
                        item.data.value = it
                }
            },
            colors = TextFieldDefaults.colors().copy(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
                focusedTrailingIconColor = colorTextSecondaryVariant,
                unfocusedTrailingIconColor = colorTextSecondaryVariant,
                disabledTrailingIconColor = colorTextSecondaryVariant,
                cursorColor = colorTextSecondaryVariant,
                disabledLabelColor = colorTextSecondaryVariant,
                disabledContainerColor = Color.White,
                focusedLabelColor = colorTextSecondaryVariant,
            ),
            textStyle = TextStyle(
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            ),
            placeholder = AccordionSetValueCardItemPlaceholder(item),
            visualTransformation = VisualTransformation.None,
            singleLine = true
        )
    }
