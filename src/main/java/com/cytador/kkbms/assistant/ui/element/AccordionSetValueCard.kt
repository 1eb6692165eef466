/*
 * Draws a section heading with its description lines, a 10dp gap, then a white card with a
 * 16dp-rounded light-blue outline. The card body is built by ShowContent from the item list and
 * the optional extra composable, and is invoked inside the card's column scope.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cytador.kkbms.assistant.ui.config.element.SingleTitle

class AccordionSetValueCard {
    companion object {
        @Composable
        fun show(
            title: String,
            description: List<String>,
            itemList: List<AccordionSetValueCardItemType>,
            function: (@Composable () -> Unit)? = null
        ) {
            SingleTitle(title, description)
            Spacer(modifier = Modifier.height(10.dp))

            // The border uses the same 16dp corner radius as the card shape, so the outline
            // follows the rounded corners; padding of 0dp adds no inset.
            val myModifier = Modifier
                .border(
                    width = 1.dp,
                    color = Color(0xFFD4E4F9),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(0.dp)

            // Elevation is 0dp, so the card is set apart by its border rather than a shadow; the
            // disabled colours equal the enabled ones, so a disabled card looks the same.
            ElevatedCard(
                modifier = myModifier,
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = Color(0xFFFFFFFF),
                    contentColor = Color(0xFF929292),
                    disabledContainerColor = Color(0xFFFFFFFF),
                    disabledContentColor = Color(0xFF929292),
                ),
                elevation = CardDefaults.elevatedCardElevation(
                    defaultElevation = 0.dp,
                )

            ) {
                // Passing this hands the ElevatedCard's ColumnScope to the invoked content.
                ShowContent(itemList, function).invoke(this)
            }
        }
    }
}
