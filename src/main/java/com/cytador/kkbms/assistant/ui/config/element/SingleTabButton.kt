/*
 * Provides segmented option pickers for the config pages: a SingleTabButton data class for one
 * option, and three composables that draw a row with one button per option. M2SegmentedButton
 * keeps no state: the caller passes selectedIndex and receives clicks through onSelected. The
 * overload taking strings keeps the selection in a caller-supplied MutableState or, without one,
 * in its own remembered index. The overload taking SingleTabButton keeps it as an option id in a
 * MutableIntState and can preselect from a predicate. All three paint the selected option with
 * sliderForCard and the others with blank.
 */
package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * One segment option: id, not list position, decides selection in the SingleTabButton overload,
 * enable is state so toggling it recomposes the row, and value is arbitrary data handed back
 * through onValueChange.
 */
data class SingleTabButton(
    val name: String,
    val id: Int,
    val enable: MutableState<Boolean> = mutableStateOf(true),
    var value: Any? = null
)

// Row of equal-width buttons, one per option

@Composable
fun M2SegmentedButton(
    options: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    /**
     * The highlight comes only from selectedIndex, so it moves only when the caller handles
     * onSelected and passes a new selectedIndex back.
     */
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,

        verticalAlignment = Alignment.Top
    ) {
        options.forEachIndexed { index, label ->
            Button(
                onClick = { onSelected(index) },
                modifier = Modifier
                    .height(36.dp)

                    .weight(1f),

                shape = RoundedCornerShape(4.dp),

                colors = ButtonDefaults.buttonColors(
                    containerColor = if (index == selectedIndex) ColorConfigPage.sliderForCard else ColorConfigPage.blank,
                    contentColor = ColorConfigPage.textFocus
                )) {
                androidx.compose.material3.Text(text = label)
            }
        }
    }
}

/**
 * The selection lives in selectedIndex when one is given, otherwise in the local
 * selectedIndexState, and a null modifier falls back to Modifier.
 */
@Composable
fun SingleChoiceSegmentedButton(
    modifier: Modifier? = Modifier,
    options: List<String>,
    selectedIndex: MutableState<Int>? = null,
    onValueChange: ((Int, String) -> Unit)? = null
) {
    SingleChoiceSegmentedButtonRow(
        modifier = (modifier ?: Modifier).fillMaxWidth(),
        space = 0.dp
    ) {
        // The list is rebuilt on each recomposition and filled in option order, so
        // selectedStates[index] matches the button at index inside onClick.
        val selectedStates = mutableListOf<androidx.compose.runtime.MutableState<Boolean>>()
        var selectedIndexState by remember { mutableIntStateOf(0) }

        options.forEachIndexed { index, label ->
            val currentSelectedIndex = selectedIndex?.value ?: selectedIndexState
            // This state is remembered per option position with the initial value from the first
            // composition, and it does not drive the button's look, which comes from selected
            // below.
            val isSelected = remember { mutableStateOf(index == currentSelectedIndex) }
            selectedStates.add(isSelected)

            val shape = SegmentedButtonDefaults.itemShape(
                index = index,
                count = options.size
            )

            // Example: with three options and no selectedIndex, the first composition selects
            // index 0, and clicking index 2 sets selectedIndexState to 2, after which only index 2
            // shows as selected.
            val selected = index == currentSelectedIndex

            val colors = SegmentedButtonDefaults.colors(
                activeContainerColor = ColorConfigPage.sliderForCard,
                activeContentColor = ColorConfigPage.textFocus,
                activeBorderColor = ColorConfigPage.textFocus,
                inactiveContainerColor = ColorConfigPage.blank,
                inactiveContentColor = ColorConfigPage.textFocus,
                inactiveBorderColor = ColorConfigPage.textFocus
            )

            SegmentedButton(
                selected = selected,
                onClick = {
                    selectedStates.forEach { it.value = false }
                    selectedStates[index].value = true
                    if (selectedIndex != null) {
                        // When the caller supplied a state, only that state is updated and the
                        // local index keeps its old value.
                        selectedIndex.value = index
                    } else {
                        selectedIndexState = index
                    }
                    onValueChange?.invoke(index, label)
                },
                shape = shape,
                colors = colors,
                label = {
                    Text(
                        text = label,
                        color = ColorConfigPage.textTitle,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            )
        }
    }
}

/**
 * The default selectedId is remembered for each call site, so the selection survives recomposition
 * without a caller state, and an id that matches no option leaves every segment unselected.
 */
@Composable
fun SingleChoiceSegmentedButton(
    modifier: Modifier = Modifier,
    options: List<SingleTabButton>,

    selectedId: MutableIntState = remember { mutableIntStateOf(0) },

    isInitiallySelected: ((SingleTabButton) -> Boolean)? = null,
    onValueChange: ((SingleTabButton) ->  Unit)? = null
    ) {

    // An empty list draws nothing, not even the row.
    if (options.isEmpty()) return

    // Select the first option matching the predicate, if any
    if (isInitiallySelected != null) {
        // This runs on each composition, not only the first, so the first option matching the
        // predicate sets selectedId every time this composable runs; with no match, selectedId
        // keeps its value.
        for (tabButton in options) {
            if (isInitiallySelected(tabButton)) {
                selectedId.intValue = tabButton.id
                break
            }
        }
    }

    SingleChoiceSegmentedButtonRow(
        modifier = modifier.fillMaxWidth(),
        space = 0.dp
    ) {

        options.forEachIndexed { index, button ->

            val shape = SegmentedButtonDefaults.itemShape(index, options.size)

            // Reading the enable state here recomposes the row when an option is enabled or
            // disabled.
            val enabled = button.enable.value

            // Options sharing an id would all show as selected together.
            val selected = selectedId.intValue == button.id

            val colors = SegmentedButtonDefaults.colors(
                activeContainerColor = ColorConfigPage.sliderForCard,
                activeContentColor = ColorConfigPage.textFocus,
                activeBorderColor = ColorConfigPage.textFocus,
                inactiveContainerColor = ColorConfigPage.blank,
                inactiveContentColor = ColorConfigPage.textFocus,
                inactiveBorderColor = ColorConfigPage.textFocus
            )

            // A click writes the id before calling onValueChange with the whole option, so a
            // listener that reads selectedId already sees the new value.
            SegmentedButton(
                selected = selected,
                onClick = {
                    selectedId.intValue = button.id
                    onValueChange?.invoke(button)
                },
                shape = shape,
                enabled = enabled,
                colors = colors,
                label = {
                    Text(
                        text = button.name,
                        color = ColorConfigPage.textTitle,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            )
        }

    }
}
