/*
 * Renders a titled two-level bullet list: a bold title, then for each map entry a bulleted key row
 * followed by one smaller, indented bulleted row per reason string. Nothing wraps the emitted
 * elements, so they stack vertically only when the caller places this inside a Column or similar
 * parent.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * Every bullet and text line defaults to the same grey; only the title defaults to the theme
 * colour.
 */
@Composable
fun SubNote(
    title: String,
    listOfReasons: Map<String, List<String>>,
    titleColor: Color = ColorConfigPage.textTitle,
    keyColor: Color = Color(0xFF999999),
    keyBulletColor: Color = Color(0xFF999999),
    reasonColor: Color = Color(0xFF999999),
    reasonBulletColor: Color = Color(0xFF999999)
) {
    Text(
        text = title,
        color = titleColor,
        style = MaterialTheme.typography.titleMedium.copy(
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    )
    Spacer(
        modifier = Modifier
            .height(10.dp)
    )

    // Entries are drawn in the map's own iteration order, and an empty map leaves just the title
    // and its spacer.
    for ((key, value) in listOfReasons) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 5sp bullet is much smaller than the 11sp key text, and CenterVertically keeps it
            // level with the middle of that text.
            Text(
                text = "●",
                color = keyBulletColor,
                fontSize = 5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(
                modifier = Modifier
                    .width(5.dp)
            )

            // Long keys are cut to two lines with an ellipsis instead of growing the row further.
            Text(
                text = key,
                color = keyColor,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium
            )
        }

        // A key whose list is empty still shows its own row, just with no reason rows beneath it.
        for (reason in value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 13dp lead pushes the reason bullet right of where the key bullet starts, so
                // reasons read as children of their key.
                Spacer(
                    modifier = Modifier
                        .width(13.dp)
                )
                Text(
                    text = "●",
                    color = reasonBulletColor,
                    fontSize = 3.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(
                    modifier = Modifier
                        .width(5.dp)
                )
                Text(
                    text = reason,
                    color = reasonColor,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }

        // This 10dp gap follows every group, the last included, separating each key and its
        // reasons from the next.
        Spacer(
            modifier = Modifier
                .height(10.dp)
        )
    }
}
