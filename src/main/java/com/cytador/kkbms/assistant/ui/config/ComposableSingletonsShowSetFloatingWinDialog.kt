/*
 * Holds Material 3 slider slot lambdas for the floating-window settings dialog. Each takes the
 * slider's SliderState: odd-numbered values draw a thumb and even-numbered values draw a track.
 * Every dot is the same 25 dp circle and every track is the same thin bar, all colored from
 * ColorConfigPage, so the sliders look alike. Top-level values are created once, so the same
 * lambda instance is reused across recompositions. Each pair is a separate copy, so restyling one
 * slider means editing its own pair, and keeping all sliders matched means editing every copy.
 */
package com.cytador.kkbms.assistant.ui.config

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

/**
 * 悬浮窗设置对话框中各滑块使用的圆点（thumb）与轨道（track）内容。
 */

internal val sliderDot1: @Composable (SliderState) -> Unit = {
    Box(
        modifier = Modifier
            .size(25.dp, 25.dp)
            .background(color = ColorConfigPage.sliderForCardDot, shape = RoundedCornerShape(25.dp))
            .border(shape = RoundedCornerShape(25.dp), color = ColorConfigPage.sliderForCardDot, width = 0.dp)
    )
}

/**
 * Draws the track from the passed state, capped at 8 dp tall. Active and inactive parts share
 * sliderForCard, so the filled part is not set apart by color. Ticks use the dot color, and a zero
 * thumb gap lets the track run right up to the thumb.
 */
internal val sliderTrack2: @Composable (SliderState) -> Unit = {
    SliderDefaults.Track(
        it,
        Modifier.sizeIn(maxHeight = 8.dp),
        colors = SliderDefaults.colors(
            activeTrackColor = ColorConfigPage.sliderForCard,
            thumbColor = ColorConfigPage.sliderForCard,
            activeTickColor = ColorConfigPage.sliderForCardDot,
            inactiveTrackColor = ColorConfigPage.sliderForCard,
            inactiveTickColor = ColorConfigPage.sliderForCardDot
        ),
        thumbTrackGapSize = 0.dp
    )
}

/**
 * The 25 dp corner radius is more than half of the 25 dp box, and the shape clamps it, so the
 * thumb renders as a full circle. The border uses the fill color, so it does not change the look.
 */
internal val sliderDot3: @Composable (SliderState) -> Unit = {
    Box(
        modifier = Modifier
            .size(25.dp, 25.dp)
            .background(color = ColorConfigPage.sliderForCardDot, shape = RoundedCornerShape(25.dp))
            .border(shape = RoundedCornerShape(25.dp), color = ColorConfigPage.sliderForCardDot, width = 0.dp)
    )
}

/**
 * Same track styling as sliderTrack2, paired with sliderDot3.
 */
internal val sliderTrack4: @Composable (SliderState) -> Unit = {
    SliderDefaults.Track(
        it,
        Modifier.sizeIn(maxHeight = 8.dp),
        colors = SliderDefaults.colors(
            activeTrackColor = ColorConfigPage.sliderForCard,
            thumbColor = ColorConfigPage.sliderForCard,
            activeTickColor = ColorConfigPage.sliderForCardDot,
            inactiveTrackColor = ColorConfigPage.sliderForCard,
            inactiveTickColor = ColorConfigPage.sliderForCardDot
        ),
        thumbTrackGapSize = 0.dp
    )
}

/**
 * Thumb identical to sliderDot1. It draws the same whatever the slider value.
 */
internal val sliderDot5: @Composable (SliderState) -> Unit = {
    Box(
        modifier = Modifier
            .size(25.dp, 25.dp)
            .background(color = ColorConfigPage.sliderForCardDot, shape = RoundedCornerShape(25.dp))
            .border(shape = RoundedCornerShape(25.dp), color = ColorConfigPage.sliderForCardDot, width = 0.dp)
    )
}

/**
 * Same track styling as sliderTrack2, paired with sliderDot5.
 */
internal val sliderTrack6: @Composable (SliderState) -> Unit = {
    SliderDefaults.Track(
        it,
        Modifier.sizeIn(maxHeight = 8.dp),
        colors = SliderDefaults.colors(
            activeTrackColor = ColorConfigPage.sliderForCard,
            thumbColor = ColorConfigPage.sliderForCard,
            activeTickColor = ColorConfigPage.sliderForCardDot,
            inactiveTrackColor = ColorConfigPage.sliderForCard,
            inactiveTickColor = ColorConfigPage.sliderForCardDot
        ),
        thumbTrackGapSize = 0.dp
    )
}

/**
 * Thumb identical to sliderDot1, paired with sliderTrack8.
 */
internal val sliderDot7: @Composable (SliderState) -> Unit = {
    Box(
        modifier = Modifier
            .size(25.dp, 25.dp)
            .background(color = ColorConfigPage.sliderForCardDot, shape = RoundedCornerShape(25.dp))
            .border(shape = RoundedCornerShape(25.dp), color = ColorConfigPage.sliderForCardDot, width = 0.dp)
    )
}

/**
 * Same 8 dp track with matching colors, paired with sliderDot7.
 */
internal val sliderTrack8: @Composable (SliderState) -> Unit = {
    SliderDefaults.Track(
        it,
        Modifier.sizeIn(maxHeight = 8.dp),
        colors = SliderDefaults.colors(
            activeTrackColor = ColorConfigPage.sliderForCard,
            thumbColor = ColorConfigPage.sliderForCard,
            activeTickColor = ColorConfigPage.sliderForCardDot,
            inactiveTrackColor = ColorConfigPage.sliderForCard,
            inactiveTickColor = ColorConfigPage.sliderForCardDot
        ),
        thumbTrackGapSize = 0.dp
    )
}

/**
 * Thumb identical to sliderDot1, paired with sliderTrack10.
 */
internal val sliderDot9: @Composable (SliderState) -> Unit = {
    Box(
        modifier = Modifier
            .size(25.dp, 25.dp)
            .background(color = ColorConfigPage.sliderForCardDot, shape = RoundedCornerShape(25.dp))
            .border(shape = RoundedCornerShape(25.dp), color = ColorConfigPage.sliderForCardDot, width = 0.dp)
    )
}

/**
 * Last track copy, paired with sliderDot9. Changing its colors affects only the slider that uses
 * this value.
 */
internal val sliderTrack10: @Composable (SliderState) -> Unit = {
    SliderDefaults.Track(
        it,
        Modifier.sizeIn(maxHeight = 8.dp),
        colors = SliderDefaults.colors(
            activeTrackColor = ColorConfigPage.sliderForCard,
            thumbColor = ColorConfigPage.sliderForCard,
            activeTickColor = ColorConfigPage.sliderForCardDot,
            inactiveTrackColor = ColorConfigPage.sliderForCard,
            inactiveTickColor = ColorConfigPage.sliderForCardDot
        ),
        thumbTrackGapSize = 0.dp
    )
}
