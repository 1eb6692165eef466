/*
 * Draws a horizontally scrollable row of filter chips, one per ConfigPageTableItem, each chip's
 * look read from that item's selected state. A click on a chip whose id differs from filtersName
 * rewrites every item's selected flag and then passes filtersName and the id to updateIfChanged.
 * The flags drive the chips' appearance, while filtersName is what the click guard compares
 * against. Clicking the chip whose id already equals filtersName does nothing.
 */
package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.updateIfChanged

@Composable
fun FilterTabList(
    filtersTabList: List<ConfigPageTableItem>,
    filtersName: MutableState<String>,
    modifier: Modifier = Modifier,
    background: Color = ColorConfigPage.background,
    textFocus: Color = ColorConfigPage.textFocus,
    borderColor: Color = Color.White,
    backgroundSelected: Color = Color.White
) {
    // The scroll position is remembered, so the chip row keeps its offset when a selection change
    // recomposes it.
    val scrollState = rememberScrollState()
    // The row is a fixed 32dp-high strip lifted 20dp above its layout slot, and wrapContentHeight
    // centres the chips vertically within that strip.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .offset(y = (-20).dp)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(start = 8.dp)
            .horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        content = {
            filtersTabList.forEach { item ->
                FilterChip(
                    selected = item.selected.value,
                    onClick = {
                        if (filtersName.value != item.id) {
                            // Example with tabs A (selected) and B: clicking B reads false, clears
                            // both A and B, then sets B, leaving B as the only selected tab.
                            val wasSelected = item.selected.value
                            // every tab takes the clicked tab's previous state, the clicked tab the opposite
                            filtersTabList.forEach { otherItem ->
                                otherItem.selected.value = wasSelected
                            }
                            item.selected.value = !wasSelected
                            // This runs after the flags change, so the next click's guard compares
                            // against the id handled here.
                            updateIfChanged(filtersName, item.id)
                        }
                    },
                    label = {
                        Text(
                            text = item.label, color = textFocus
                        )
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = background,
                        labelColor = textFocus,
                        selectedContainerColor = backgroundSelected,
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        borderColor = borderColor,
                        selectedBorderColor = backgroundSelected,
                        disabledSelectedBorderColor = borderColor,
                        enabled = false,
                        selected = item.selected.value,
                        borderWidth = 0.dp,
                    ),
                )
            }
        },
    )
}
