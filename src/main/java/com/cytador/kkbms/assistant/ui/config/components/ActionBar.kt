/*
 * Draws the header of the configuration page and the filter tabs beneath it. The header shows an
 * icon beside a bold title, a subtitle under them, and a filter image lifted to the right edge.
 * The tab list takes its items and name from the passed ConfigPageStrings; everything else comes
 * from fixed resources, literals and theme colors.
 */
package com.cytador.kkbms.assistant.ui.config.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.FilterTabList
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableIconTitle
import com.cytador.kkbms.assistant.ui.theme.colorSoh
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimary
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariant

/**
 * The default modifier moves the bar 30dp down and paints the page background. A caller passing
 * its own modifier loses the offset, though the outer Column still applies the background.
 */
@Composable
fun ActionBar(
    modifier: Modifier = Modifier
        .offset(x = 0.dp, y = 30.dp)
        .background(ColorConfigPage.background),
    strings: ConfigPageStrings
) {
    strings.raw
    Column(modifier = modifier.background(ColorConfigPage.background)) {
        // Filling the full width lets the right-aligned filter image further down measure against
        // the whole page width.
        Row(
            modifier = Modifier
                .background(ColorConfigPage.background)
                .fillMaxWidth(1.0f),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The 20dp start padding sets the left margin shared by the icon, title and subtitle.
            // The 10dp end padding also limits how far right the filter image is laid out.
            Column(
                modifier = Modifier.padding(start = 20.dp, end = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null contentDescription makes accessibility services skip the icon and
                    // rely on the title text beside it.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_battery_status),
                        contentDescription = null,
                        modifier = Modifier.size(23.dp),
                        tint = colorBatteryStatusTableIconTitle
                    )
                    Text(
                        text = "配置助手", modifier = Modifier
                            .offset(x = 0.dp, y = 0.dp)
                            .padding(start = 10.dp, end = 10.dp),
                        color = colorTextPrimaryVariant,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )

                }

                Text(
                    text = "你可以尽情的配置你的BMS助手",
                    modifier = Modifier.padding(start = 0.dp, end = 0.dp, top = 10.dp, bottom = 0.dp),
                    color = colorTextPrimary,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = 12.sp,
                    )
                )

                // An offset moves the Box 47dp up only when drawn, not in layout. The filter image
                // therefore appears level with the title and subtitle on the right, while the
                // Column still reserves the Box's height below the subtitle.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(1.0f)
                        .offset(y = -47.dp), contentAlignment = Alignment.CenterEnd
                ) {
                    // The 10dp x offset draws the image over the Column's 10dp end padding,
                    // bringing it closer to the edge.
                    Image(
                        painter = painterResource(id = R.drawable.ic_filter_config),
                        contentDescription = null,
                        modifier = Modifier
                            .height(40.dp)
                            .offset(x = 10.dp)
                    )
                    Text(
                        text = "", color = colorSoh,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 13.sp
                        )
                    )
                }

            }


        }

        // Because the tab list sits in the outer Column after the header row, it starts below the
        // full header height, including the space the lifted Box still occupies.
        FilterTabList(strings.filtersTabList, strings.filtersName)
    }

}
