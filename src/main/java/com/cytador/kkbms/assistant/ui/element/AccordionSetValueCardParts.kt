package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.dp
import com.peldetro.lumo.ui.components.Accordion

/**
 * The body of AccordionSetValueCard: the summary row as header, opening to one input row per item,
 * then the caller's extra content.
 */
internal class ShowContent(
    private val itemList: List<AccordionSetValueCardItemType>,
    private val function: (@Composable () -> Unit)?
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Accordion(
            header = { AccordionSetValueCardRow(itemList)() },
            content = {
                itemList.forEach {
                    HorizontalDivider(thickness = 1.dp, color = Color(0xFFD4E4F9))
                    Box(modifier = Modifier.fillMaxWidth().height(65.dp)) {
                        AccordionSetValueCardItemContent(it)
                    }
                }
                function?.invoke()
            }
        )
    }
}

/** The input field's placeholder: the item's placeholder text. */
internal fun AccordionSetValueCardItemPlaceholder(item: AccordionSetValueCardItemType): @Composable () -> Unit =
    { PlaceholderText(item)() }

/** Key handler of the input field: consumes Enter (see EnterKeyFilter). */
internal val accordionSetValueCardKeyHandler: (KeyEvent) -> Boolean = { EnterKeyFilter(it) }
