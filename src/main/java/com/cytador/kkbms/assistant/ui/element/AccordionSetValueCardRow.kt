/*
 * Draws one full-width row summarising setting items, each as an arrow icon plus a bold
 * single-line label. Exactly one item gets its icon and label stacked in one box; any other count
 * lays out icon box, label and, between items, a divider for each item in turn. Each label is
 * built either from name, value and unit, or from the item's boxName template with its
 * placeholders filled in.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the items and is called like a function from composable code.
 */
internal class AccordionSetValueCardRow(
    private val itemList: List<AccordionSetValueCardItemType>
) {

    @Composable
    operator fun invoke() {
        // A 65dp height with 16dp padding on every side leaves 33dp (65 - 32) for the content.
        val myModifier =
            Modifier
                .fillMaxWidth()
                .height(65.dp)
                .padding(16.dp)

        Row(
            modifier = myModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // An empty list falls to the else branch, where forEach draws nothing, leaving an
            // empty row.
            if (itemList.size == 1) {
                val item: AccordionSetValueCardItemType = (itemList.get(0))

                val myModifier = Modifier
                    .size(20.dp)
                    .weight(0.25f)

                // A single item keeps its label inside the box, next to the icon
                Box(
                    modifier = myModifier,
                    contentAlignment = Alignment.CenterStart
                ) {
                    Icon(
                        imageVector = Icons.Outlined.KeyboardArrowDown,
                        contentDescription = "Show All",
                        tint = Color(0xFFD4E4F9)
                    )

                    // An empty value shows "Auto ", whose trailing space keeps it apart from the
                    // unit, e.g. "Temp Auto °C".
                    var value =
                        if (item.data.value.isEmpty()) "Auto " else item.data.value

                    var text = ""

                    // Without a template the label is name, space, value, unit: name "Temp", value
                    // "25", unit "°C" gives "Temp 25°C". With boxName "{{name}}: {{value}}" it
                    // gives "Temp: 25". The value is substituted first, so placeholder text inside
                    // a value is itself replaced afterwards.
                    when (val boxName = item.boxName) {
                        null -> {
                            text = "${item.name} ${value}${item.unit}"
                        }

                        else -> {
                            text =
                                boxName.replace("{{value}}", value.toString()).replace("{{unit}}", item.unit).replace("{{name}}", item.name)
                        }
                    }

                    // The label sits in the same box as the icon, so the 20dp offset moves it
                    // right of the icon drawn at the box start.
                    Text(
                        text = text,
                        modifier = Modifier.offset(x = (20).dp),
                        color = Color(0xFF000000),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            } else {
                // The Row measures the unweighted labels first, then shares the rest by weight:
                // with two items the weights are 0.25 + 0.1 + 0.25 = 0.6, so each icon box gets
                // 0.25/0.6 of the leftover width and the divider 0.1/0.6.
                itemList.forEach {
                    val myModifier = Modifier
                        .size(20.dp)
                        .weight(0.25f)

                    Box(
                        modifier = myModifier,
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.KeyboardArrowDown,
                            contentDescription = "Show All",
                            tint = Color(0xFFD4E4F9)
                        )
                    }

                    // Same "Auto " fallback for an empty value as in the single-item case.
                    val value =
                        if (it.data.value.isEmpty()) "Auto " else it.data.value

                    var text = ""

                    when (val boxName = it.boxName) {
                        null -> {
                            text = "${it.name} ${value}${it.unit}"
                        }

                        else -> {
                            text =
                                boxName.replace("{{value}}", value.toString()).replace("{{unit}}", it.unit).replace("{{name}}", it.name)
                        }
                    }

                    // The label is a separate row child here, so the negative 5dp offset pulls it
                    // back toward its icon box instead of pushing it past the icon.
                    Text(
                        text = text,
                        modifier = Modifier
                            .align(alignment = Alignment.CenterVertically)
                            .offset(x = (-5).dp),
                        color = Color(0xFF000000),
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )

                    // Separator between items, none after the last one
                    if (itemList.last() != it) {
                        // The 5dp padding on each side keeps neighbouring labels off the divider
                        // line.
                        VerticalDivider(
                            modifier = Modifier
                                .weight(0.1f)
                                .padding(start = 5.dp, end = 5.dp),
                            color = Color(0xFFD4E4F9)
                        )
                    }
                }
            }

        }
    }

}
