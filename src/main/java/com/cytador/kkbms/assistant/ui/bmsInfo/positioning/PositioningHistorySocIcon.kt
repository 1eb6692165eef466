/*
 * Fills its space with a white box holding a percentage-ring image chosen from event.soc, with the
 * soc drawn over it as bold 12sp text.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

class PositioningHistorySocIcon(
    private val event: t_LocationEvent
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val soc = event.soc
        // Branches are tried in order, so overlapping bounds go to the first match. The effective
        // ranges are 0–1, 2–15, 16–30, 31–50, 51–60, 61–75, 76–90, 91–98 and 99–100. For example,
        // soc 30 picks ic_percent_roulette_20 and soc 98 picks ic_percent_roulette_90. A soc below
        // 0 or above 100 reaches the else branch and gets the 00 image.
        val backgroundR = when {
            soc >= 0 && soc < 2 -> R.drawable.ic_percent_roulette_00
            soc >= 0 && soc < 16 -> R.drawable.ic_percent_roulette_10
            15 <= soc && soc < 31 -> R.drawable.ic_percent_roulette_20
            30 <= soc && soc < 51 -> R.drawable.ic_percent_roulette_30
            50 <= soc && soc < 61 -> R.drawable.ic_percent_roulette_50
            60 <= soc && soc < 76 -> R.drawable.ic_percent_roulette_60
            75 <= soc && soc < 91 -> R.drawable.ic_percent_roulette_80
            90 <= soc && soc < 99 -> R.drawable.ic_percent_roulette_90
            98 <= soc && soc < 101 -> R.drawable.ic_percent_roulette_100
            else -> R.drawable.ic_percent_roulette_00
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // The image comes before the text inside the Box, so the percentage is drawn on top of
            // the ring, and both are centered.
            Image(
                painter = painterResource(id = backgroundR),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(1f)
            )
            // The label prints event.soc unclamped, so an out-of-range value still shows its raw
            // number even though the image falls back to 00.
            Text(
                text = "${event.soc}%",
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }

    }
}
