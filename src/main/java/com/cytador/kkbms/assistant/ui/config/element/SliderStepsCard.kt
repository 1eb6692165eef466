/*
 * Renders configuration cards with a slider that snaps to one position per entry of a list of
 * SliderStepsCardItem, and shows the entry names as labels beneath it. The slider runs over
 * 0..size with size-2 steps, so its size stops are spaced size/(size-1) apart. Moving it divides
 * the value by that spacing and rounds to get an index, and the shared selection state is turned
 * back into a position by multiplying. Choosing an index clears the selected flag on every entry
 * of the list and sets it on the chosen one. SliderStepsCard works on one list and passes the
 * chosen entry to the item's callback, while SliderStepsCardFromCheck keeps one list per tab key
 * and shows only the tab named by selectTab.
 */
package com.cytador.kkbms.assistant.ui.config.element

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.SliderStepsCardFromCheckMainItem
import com.cytador.kkbms.assistant.ui.config.SliderStepsCardMainItem
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import kotlin.math.roundToInt

/**
 * Draws a title, a description and a stepped slider for valueList. selectId holds the chosen
 * index: it is written on each slider move and read when the card enters composition to place the
 * thumb and mark the matching entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SliderStepsCard(
    strings: ConfigPageStrings?,
    item: SliderStepsCardMainItem,
    title: String = item.title,
    description: String = item.description,
    selectId: MutableState<Int> = item.selectId,
    valueList: SnapshotStateList<SliderStepsCardItem> = item.valueList,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = 10.dp, bottom = 10.dp,
            )
            .defaultMinSize(minWidth = 200.dp, minHeight = 130.dp)
            .size(width = 200.dp, height = 130.dp)
            .background(
                Color(0xFFF1F3F9)
            ),
            contentAlignment = Alignment.TopStart,
    ) {
        // Box is inline, so this return leaves the whole composable and nothing is drawn. With
        // fewer than two entries the spacing size/(size-1) would divide by zero and steps would be
        // negative.
        if (valueList.size < 2) { return }

        Column(
            modifier = Modifier.fillMaxHeight().fillMaxWidth().background(ColorConfigPage.blank),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            )
            Text(
                text = description,
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp
                )
            )

            Surface(
                modifier = Modifier.padding(top = 8.dp).fillMaxWidth().height(80.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                border = BorderStroke(
                    1.dp,
                    ColorConfigPage.borderForCard
                )
            ) {
                // The starting thumb position comes from a fixed table keyed by selectId, and any
                // other index falls back to 0. The LaunchedEffect below replaces it with the value
                // computed from the list size.
                val sliderPosition = remember {
                    mutableFloatStateOf(
                        when(selectId.value) {
                            0 -> 0.0f
                            1 -> 1.0f
                            2 -> 2.0f
                            3 -> 3.5f
                            4 -> 4.5f
                            5 -> 5.5f
                            else -> 0.0f
                        }
                    )
                }

                // Example with four entries: the range is 0..4 with two steps, giving stops at 0,
                // 1.33, 2.67 and 4. A value of 2.67 divided by 4/3 rounds to index 2. If getOrNull
                // finds no entry at the index, the flags, selectId and the callback are left
                // untouched.
                Slider(
                    value = sliderPosition.floatValue,
                    onValueChange = { value ->
                        sliderPosition.floatValue = value
                        // Map the slider position back to the nearest item index
                        val size = valueList.size
                        val step = sliderPosition.floatValue / (size.toFloat() / (size.toFloat() - 1.0f))
                        val positionIdx = step.roundToInt()
                        val valueItem = valueList.getOrNull(positionIdx) ?: return@Slider

                        for (i in valueList) {
                            // Clearing every flag first keeps at most one entry selected after the
                            // move.
                            i.selected = false
                        }
                        valueItem.selected = true
                        selectId.value = positionIdx
                        item.callback?.invoke(valueItem)

                        Log.d("sliderPosition", "$value   [ $positionIdx ]")
                    },
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp).offset(y = -(6).dp),
                    valueRange = 0.0f..valueList.size.toFloat(),
                    steps = valueList.size-2,
                )

                // The effect is keyed on the MutableState object rather than its value. It runs
                // when the card enters composition or when a different state object is passed, not
                // on each change of selectId.value.
                LaunchedEffect(selectId) {
                    for (id in valueList.indices) {
                        if (id == selectId.value) {
                            valueList[id].selected = true
                        }
                        else {
                            valueList[id].selected = false
                        }
                    }

                    // This reverses the slider mapping: with five entries and selectId 3, the
                    // thumb goes to 3 * 5/4 = 3.75, the fourth stop.
                    val size = valueList.size
                    val step = selectId.value * (size.toFloat() / (size.toFloat() - 1.0f))
                    sliderPosition.floatValue = step.toFloat()
                }

                // The labels are pushed 50dp down inside the 80dp surface so they sit under the
                // slider. SpaceBetween places the first and last names at the row's ends, matching
                // the outermost stops.
                Row(
                    modifier = Modifier.fillMaxWidth().offset(y = 50.dp).padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    for (item in valueList) {
                        Text(
                            text = item.name,
                            color = ColorConfigPage.textTitleSecondly,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * The same card for a set of lists keyed by tab name. Only the list whose key equals
 * selectTab.value gets a slider and labels, and its chosen index is written to selectIndex; no
 * callback is invoked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SliderStepsCardFromCheck(
    strings: ConfigPageStrings,
    item: SliderStepsCardFromCheckMainItem,
    title: String = item.title,
    description: String = item.description,
    selectIndex: MutableState<Int> = item.selectIndex,
    selectTab: MutableState<String> = item.selectTab,
    valueList: Map<String, SnapshotStateList<SliderStepsCardItem>> = item.valueList,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = 10.dp, bottom = 10.dp,
            )
            .defaultMinSize(minWidth = 200.dp, minHeight = 130.dp)
            .size(width = 200.dp, height = 130.dp)
            .background(
                Color(0xFFF1F3F9)
            ),
            contentAlignment = Alignment.TopStart,
    ) {
        // This check counts the tab keys in the map, not the entries in any one list; with fewer
        // than two tabs nothing is drawn.
        if (valueList.size < 2) { return }

        Column(
            modifier = Modifier.fillMaxHeight().fillMaxWidth().background(ColorConfigPage.blank),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            )
            Text(
                text = description,
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp
                )
            )

            Surface(
                modifier = Modifier.padding(top = 8.dp).fillMaxWidth().height(80.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                border = BorderStroke(
                    1.dp,
                    ColorConfigPage.borderForCard
                )
            ) {
                // Every tab is visited, so each one calls remember in the same order on every
                // recomposition. This gives each tab its own thumb position, starting at 0.
                for (item in valueList) {
                    val sliderPosition = remember { mutableFloatStateOf(0.0f) }

                    // Tabs other than the selected one keep their remembered position but draw
                    // nothing.
                    if (item.key == selectTab.value) {
                        // The mapping is the same as in SliderStepsCard but uses the shown tab's
                        // list size. Selected flags are cleared only within that tab's list, so
                        // other tabs keep their own flags.
                        Slider(
                            value = sliderPosition.floatValue,
                            onValueChange = { value ->
                                sliderPosition.floatValue = value
                                // Map the slider position back to the nearest item index
                                val size = item.value.size
                                val step = sliderPosition.floatValue / (size.toFloat() / (size.toFloat() - 1.0f))
                                val positionIdx = step.roundToInt()
                                val valueItem = item.value.getOrNull(positionIdx) ?: return@Slider

                                for (i in item.value) {
                                    i.selected = false
                                }
                                valueItem.selected = true
                                selectIndex.value = positionIdx

                                Log.d("sliderPosition", "$value   [ $positionIdx ]")
                            },
                            modifier = Modifier.padding(start = 10.dp, end = 10.dp).offset(y = -(6).dp),
                            valueRange = 0.0f..item.value.size.toFloat(),
                            steps = item.value.size-2,
                        )

                        // As in the effect above, the key is the state object, so the thumb is
                        // placed from selectIndex only when this tab's slider enters composition,
                        // for example after selectTab switches to it. Unlike SliderStepsCard, this
                        // effect does not update the selected flags.
                        LaunchedEffect(selectIndex) {
                            val size = item.value.size
                            val step = selectIndex.value * (size.toFloat() / (size.toFloat() - 1.0f))
                            sliderPosition.floatValue = step.toFloat()
                        }

                        // The labels come from the shown tab's list, one per stop, laid out as in
                        // the single-list card.
                        Row(
                            modifier = Modifier.fillMaxWidth().offset(y = 50.dp).padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (elem in item.value) {
                                Text(
                                    text = elem.name,
                                    color = ColorConfigPage.textTitleSecondly,
                                    style = MaterialTheme.typography.labelMedium.copy(
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
