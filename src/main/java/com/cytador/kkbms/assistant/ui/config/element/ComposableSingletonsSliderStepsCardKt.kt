/*
 * Provides four composable slots for a card's slider, each taking a SliderState. lambda_1 and
 * lambda_3 draw the same 25 dp dot in sliderForCardDot, used as the thumb. lambda_2 and lambda_4
 * draw the same track, at most 8 dp high, with no gap at the thumb. The track uses sliderForCard
 * for both its active and inactive parts and sliderForCardDot for its ticks. Because each lambda
 * is a val in an object, it is built once, and every caller gets the same instance.
 */
package com.cytador.kkbms.assistant.ui.config.element

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

internal object `ComposableSingletons$SliderStepsCardKt` {

    // Round dot used as the slider thumb
    internal val lambda_1: @Composable (SliderState) -> Unit =
        {
            Box(
                modifier = Modifier
                    .size(25.dp, 25.dp)
                    .background(ColorConfigPage.sliderForCardDot, RoundedCornerShape(25.dp))
                    .border(0.dp, ColorConfigPage.sliderForCardDot, RoundedCornerShape(25.dp))
            )
        }

    // Thin slider track without a gap around the thumb
    internal val lambda_2: @Composable (SliderState) -> Unit =
        { sliderState ->
            SliderDefaults.Track(
                sliderState = sliderState,
                modifier = Modifier.sizeIn(maxHeight = 8.dp),
                colors = SliderDefaults.colors(
                    thumbColor = ColorConfigPage.sliderForCard,
                    activeTrackColor = ColorConfigPage.sliderForCard,
                    activeTickColor = ColorConfigPage.sliderForCardDot,
                    inactiveTrackColor = ColorConfigPage.sliderForCard,
                    inactiveTickColor = ColorConfigPage.sliderForCardDot
                ),
                thumbTrackGapSize = 0.dp
            )
        }

    /**
     * This draws the same dot as lambda_1: on a 25 dp square, a 25 dp corner radius becomes a
     * circle for both the fill and the border.
     */
    internal val lambda_3: @Composable (SliderState) -> Unit =
        {
            Box(
                modifier = Modifier
                    .size(25.dp, 25.dp)
                    .background(ColorConfigPage.sliderForCardDot, RoundedCornerShape(25.dp))
                    .border(0.dp, ColorConfigPage.sliderForCardDot, RoundedCornerShape(25.dp))
            )
        }

    /**
     * This is the same track as lambda_2. sizeIn caps the height at 8 dp without fixing it. Active
     * and inactive parts share one colour, so only the ticks and the thumb position show progress.
     */
    internal val lambda_4: @Composable (SliderState) -> Unit =
        { sliderState ->
            SliderDefaults.Track(
                sliderState = sliderState,
                modifier = Modifier.sizeIn(maxHeight = 8.dp),
                colors = SliderDefaults.colors(
                    thumbColor = ColorConfigPage.sliderForCard,
                    activeTrackColor = ColorConfigPage.sliderForCard,
                    activeTickColor = ColorConfigPage.sliderForCardDot,
                    inactiveTrackColor = ColorConfigPage.sliderForCard,
                    inactiveTickColor = ColorConfigPage.sliderForCardDot
                ),
                thumbTrackGapSize = 0.dp
            )
        }
}
