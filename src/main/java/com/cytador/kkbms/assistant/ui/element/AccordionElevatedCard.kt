/*
 * Draws a titled white card whose header shows the selected entry and whose body lists the entries
 * that can be chosen, passing both parts to the Accordion composable. The three show overloads
 * form a chain. The Pair-based one builds AccordionElevatedCardItemType values with index ids and
 * a selector tied to defaultIndex. The list-based one copies items into a SnapshotStateList, and
 * the SnapshotStateList one does the drawing. All of them share one MutableState holding the
 * selected item: the header reads it, a click on a row writes it, and an optional itemSelector may
 * overwrite it during composition.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.peldetro.lumo.ui.components.Accordion

/**
 * Holds only companion composables, so callers use AccordionElevatedCard.show and markItem without
 * creating an instance.
 */
class AccordionElevatedCard {
    companion object {

        /**
         * Renders one entry as a row: an optional down-arrow taking a tenth of the width, then a
         * box with the name at its start and the description, with any tags above it, at its end,
         * each cut to one line with an ellipsis. A passed modifier replaces the whole default
         * chain rather than extending it, because the elvis applies to the full expression.
         * Callers that pass one must therefore set width, height and padding themselves, as the
         * rows in show do. With no modifier, an entry with tags is 85.dp tall and one without is
         * 65.dp.
         */
        @Composable
        fun markItem(
            modifier: Modifier? = null,
            selectedProtocol: AccordionElevatedCardItemType,
            showIndicator: Boolean = true
        ) {
            // This check only picks the default height; the tag branch below tests the same
            // condition again.
            val isNotEmpty = !selectedProtocol.tag.isNullOrEmpty()
            val newModifier = modifier ?: Modifier
                .fillMaxWidth()
                .height(if (isNotEmpty) 85.dp else 65.dp)
                .padding(16.dp)
            Row(
                modifier = newModifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header uses the default of true, while list rows pass false, so only the
                // header shows the arrow.
                if (showIndicator) {
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .weight(0.1f),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Icon(
                            Icons.Outlined.KeyboardArrowDown,
                            contentDescription = "Show All"
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .weight(0.9f)
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Name and description are both children of the same Box, aligned to start and
                    // end, so they share its width rather than being laid out one after the other.
                    Text(
                        modifier = Modifier.align(Alignment.CenterStart),
                        text = selectedProtocol.name,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        color = Color.Black,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Spacer(Modifier.width(10.dp))
                    if (!selectedProtocol.tag.isNullOrEmpty()) {
                        Column(
                            modifier = Modifier.align(Alignment.CenterEnd),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Each tag becomes a bordered white chip with a 10.dp gap before
                                // it, so the first chip is also inset from the column's start.
                                selectedProtocol.tag.forEach { tag ->
                                    Spacer(Modifier.width(10.dp))

                                    Surface(
                                        shape = RoundedCornerShape(5.dp), // 圓角半徑
                                        color = Color.White,
                                        border = BorderStroke(1.dp, ColorConfigPage.borderForCard) // 邊框寬度與顏色
                                    ) {
                                        Text(
                                            modifier = Modifier.padding(start = 3.dp, end = 3.dp),
                                            text = tag,
                                            style =
                                                MaterialTheme.typography.labelMedium.copy(
                                                    fontSize = 11.sp,
                                                    fontWeight = FontWeight.Bold
                                                ),

                                                color = ColorConfigPage.borderForCard,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1
                                        )
                                    }
                                }
                            }
                            // The shown text prefers showDescription and falls back to
                            // description; the no-tag branch below uses the same rule.
                            Text(
                                text = selectedProtocol.showDescription ?: selectedProtocol.description,
                                fontSize = 11.sp,
                                color = Color(0xFF999999),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    } else {
                        Text(
                            modifier = Modifier.align(Alignment.CenterEnd),
                            text = selectedProtocol.showDescription ?: selectedProtocol.description,
                            fontSize = 11.sp,
                            color = Color(0xFF999999),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }

        }

        /**
         * Takes a plain list and delegates to the SnapshotStateList overload, passing onSelected
         * as callBack and onCustomSelected as itemSelector. The default selection is the first
         * item, or null for an empty list, and it is remembered, so later changes to items do not
         * move it.
         */
        @Composable
        fun show(
            title: String,
            description: List<String> = emptyList(),
            items: List<AccordionElevatedCardItemType>,
            selectedItem: MutableState<AccordionElevatedCardItemType?> = remember { mutableStateOf(items.firstOrNull()) },
            onSelected: ((AccordionElevatedCardItemType) -> Unit)? = null,
            onCustomSelected: ((List<AccordionElevatedCardItemType>, MutableState<AccordionElevatedCardItemType?>, String, List<String>) -> AccordionElevatedCardItemType?)? = null,
            sheetContent: (@Composable () -> Unit)? = null
        ) {
            // The SnapshotStateList is built anew from items on every recomposition of this call,
            // so it mirrors the current items and keeps no changes made to it between
            // compositions.
            show(
                title = title,
                description = description,
                itemList =
                    SnapshotStateList<AccordionElevatedCardItemType>().apply {
                        items.forEach {
                            add(it)
                        }
                    },
                selectedItem = selectedItem,
                callBack = onSelected,
                itemSelector = onCustomSelected,
                sheetContent = sheetContent
            )
        }

        /**
         * Draws the title block, then the bordered card holding the accordion. The header renders
         * selectedItem through markItem with its default modifier and arrow, and renders nothing
         * while selectedItem is null.
         */
        @Composable
        fun show(
            title: String,
            description: List<String>,
            itemList: SnapshotStateList<AccordionElevatedCardItemType>,
            selectedItem: MutableState<AccordionElevatedCardItemType?> = remember { mutableStateOf(itemList.firstOrNull()) },
            callBack: ((AccordionElevatedCardItemType) -> Unit)? = null,
            itemSelector: ((List<AccordionElevatedCardItemType>, MutableState<AccordionElevatedCardItemType?>, String, List<String>) -> AccordionElevatedCardItemType?)? = null,
            sheetContent: (@Composable () -> Unit)? = null
        ) {
            if (itemSelector != null) {
                // This runs on every recomposition, but its result replaces the selection only when
                // it changes, so an item the user picked in the list stays. A null result clears the
                // selection, and the header then shows nothing.
                val selected = itemSelector.invoke(itemList, selectedItem, title, description)
                remember(selected) { selectedItem.value = selected }
            }

            SingleTitle(title, description)
            Spacer(Modifier.height(10.dp))
            // Elevation is zero, so the 1.dp light-blue border from the modifier is what outlines
            // the card; border and card share the 16.dp corner radius so their edges line up.
            ElevatedCard(
                modifier = Modifier
                    .border(
                        width = 1.dp,
                        color = Color(0xFFD4E4F9),
                        shape = RoundedCornerShape(16.dp)
                    )
                    .padding(0.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = Color.White,
                    contentColor = Color(0xFF929292),
                    disabledContainerColor = Color.White,
                    disabledContentColor = Color(0xFF929292),
                ),
                elevation = CardDefaults.elevatedCardElevation(
                    defaultElevation = 0.dp
                )
            ) {
                Accordion(
                    header = {
                        selectedItem.value?.let {
                            markItem(null, it)
                        }
                    },
                    content = {
                        HorizontalDivider(
                            thickness = 1.dp,
                            color = Color(0xFFD4E4F9),
                        )

                        Column(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Items with hide set are skipped here, but they still count toward
                            // itemList.size in the divider test below.
                            itemList.forEachIndexed { index, config ->
                                if (!config.hide) {
                                    // Rows pass their own modifier, so they repeat markItem's
                                    // default height rule and padding and put the click handler in
                                    // front of them.
                                    markItem(
                                        modifier =
                                            Modifier
                                                .clickable {
                                                    // The selection is written before callBack runs, so
                                                    // a callback that reads selectedItem already sees
                                                    // the clicked item.
                                                    selectedItem.value = config
                                                    if (callBack != null) {
                                                        callBack(config)
                                                    }
                                                }
                                                .fillMaxWidth()
                                                .height(if (!config.tag.isNullOrEmpty()) 85.dp else 65.dp)
                                                .padding(16.dp),
                                        selectedProtocol = config,
                                        showIndicator = false
                                    )
                                    // A divider follows every visible row except the one at the
                                    // last index of itemList, and follows that one too when
                                    // sheetContent is drawn beneath. Example: three items, none
                                    // hidden, no sheetContent, give dividers after indexes 0 and 1
                                    // only; if index 2 is hidden, index 1 still gets one.
                                    if(sheetContent != null || (index + 1 != itemList.size)) {
                                        HorizontalDivider(
                                            thickness = 1.dp,
                                            color = Color(0xFFD4E4F9),
                                        )
                                    }
                                }
                            }

                            // Extra content goes at the end of the body, below all rows and after
                            // the last divider.
                            sheetContent?.invoke()
                        }
                    }
                )
            }
        }


        /**
         * A wrapper function for displaying a collapsible card with selectable items.
         *
         * @param title The main title of the card.
         * @param description A list of descriptions shown under the title.
         * @param itemList A list of key-value pairs where each key is the item title and value is its description.
         * @param selectedIndex MutableState<Int?> that receives defaultIndex when it points to an existing item.
         * @param onSelected Callback triggered when an item is selected.
         * @param defaultIndex The index of the item to select by default. If invalid or null, the first item is selected.
         * @param sheetContent Optional composable to show additional content below the list.
         */
        @Composable
        fun show(
            title: String,
            description: List<String>,
            itemList: List<Pair<String, String>>,
            selectedIndex: MutableState<Int?> = mutableStateOf<Int?>(null),
            onSelected: ((Int, Pair<String, String>) -> Unit)? = null,
            defaultIndex: Int? = null,
            sheetContent: (@Composable () -> Unit)? = null
        ) {
            // Runs on every composition and writes defaultIndex into selectedIndex only when that
            // index exists in itemList; otherwise selectedIndex keeps its value. When no state is
            // passed, the default is a new state on each call, so the write is not kept anywhere.
            // Clicks never write selectedIndex; they are reported only through onSelected.
            if (defaultIndex != null && itemList.getOrNull(defaultIndex) != null) {
                selectedIndex.value = defaultIndex
            }
            // Each pair becomes an item whose id is its position, and that id is the index
            // onSelected later reports. The list is rebuilt on each composition.
            val items = itemList.mapIndexed { index, it ->
                AccordionElevatedCardItemType(
                    id = index,
                    name = it.first,
                    description = it.second ?: "",
                    hide = false,
                )
            }
            // Remembered without keys, so only the first composition picks the starting item: the
            // item at defaultIndex if that index exists, else the first item, with -1 standing for
            // a null defaultIndex. An empty itemList makes first() throw. Example: defaultIndex 5
            // with two pairs gives getOrNull(5) as null, so the card starts on the first pair.
            val selectedItem = remember {
                mutableStateOf<AccordionElevatedCardItemType?>(items.getOrNull(defaultIndex ?: -1) ?: items.first())
            }

            // This 20.dp gap sits above the title, in addition to the 10.dp gap the inner overload
            // puts between the title and the card.
            Spacer(Modifier.height(20.dp))
            // onSelected receives the shown text (showDescription, else description) as the pair's
            // second value.
            show(
                title = title,
                description = description,
                items = items,
                selectedItem = selectedItem,
                onSelected = remember(onSelected) {{ item ->
                    onSelected?.invoke(item.id, item.name to (item.showDescription ?: item.description))
                }},
                onCustomSelected = remember(defaultIndex) {{ list, state, title, desc ->
                    if (defaultIndex == null)
                        // With no defaultIndex, or with an out-of-range index, it keeps the
                        // current selection.
                        state.value
                    else
                        list.getOrNull(defaultIndex)
                            ?: state.value
                }},
                sheetContent = sheetContent
            )
        }
    }
}
