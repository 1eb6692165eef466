/*
 * Draws a battery status card: a gradient background, a battery image with a state-of-charge
 * reading, forecast capacity and series-join text beneath it, and a status column to its right.
 * All text comes from the `.value` of fields on `BatteryMainStatusStrings`. The image box is the
 * anchor for the layout: the forecast, series-join row and status column are constrained to its
 * edges. Tapping the state-of-charge number or the current reading calls
 * `strings.putStatusCard(true)`. Tapping the current reading also steps `currentUintStr` to the
 * next unit first.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.bmsInfo.BatteryMainStatusStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.theme.colorGradient1
import com.cytador.kkbms.assistant.ui.theme.colorGradient2
import com.cytador.kkbms.assistant.ui.theme.colorGradient3
import com.cytador.kkbms.assistant.ui.theme.colorSoh
import com.cytador.kkbms.assistant.ui.theme.colorTextSecondary
import com.cytador.kkbms.assistant.ui.theme.colorTextSecondaryVariant
import com.cytador.kkbms.assistant.ui.theme.colorTextStatusInfoErr
import com.cytador.kkbms.assistant.ui.theme.colorTextStatusInfoList

import kotlin.text.Regex

/**
 * Top-level card. The whole `ConstraintLayout` is shifted 25dp upward, so it overlaps whatever
 * sits above it by that amount.
 */
@Composable
fun BatteryGeneralStatusMain(
    modifier: Modifier = Modifier,
    strings: BmsInfoStrings,
    status: BatteryMainStatusStrings
) {

    ConstraintLayout(
        modifier = modifier
            .fillMaxWidth()
            .offset(y = (-25).dp)
    ) {
        // These references name the children for the `constrainAs` blocks below. Only the
        // references that are passed to `constrainAs` take part in positioning.
        val (cardBatImg, cardStatus, cardBub, cardForecast, cardValue, cardBg) = createRefs()

        // ConstraintLayout draws children in declaration order, so the background is declared
        // first to sit beneath everything else. It spans the card from top to bottom.
        CardBackground(
            modifier = Modifier.constrainAs(cardBg) { top.linkTo(parent.top); bottom.linkTo(parent.bottom); height = Dimension.fillToConstraints }
        )

        // Left column anchor: a box 185dp tall and 39% of the card width, pinned to the parent's
        // top-start corner and nudged 8dp right and down. The forecast text and the status column
        // are positioned relative to this box, so resizing it moves them too.
        Box(modifier =
        Modifier
            .height(185.dp)
            .fillMaxWidth(0.39f)
            .offset(8.dp,8.dp)
            .constrainAs(cardBatImg) {
                top.linkTo(parent.top)
                start.linkTo(parent.start)
            },
            contentAlignment = Alignment.Center
        ) {
            // The drawable id is read from `status.showBatImgStatID`, so the image changes with
            // the battery state. The image fills 53% of the box height, and `FillHeight` scales
            // its width to keep the aspect ratio.
            Image(
                painter = painterResource(status.showBatImgStatID.value),
                contentDescription = null,
                modifier = Modifier.fillMaxHeight(0.53f),
                contentScale = ContentScale.FillHeight
            )

            // The number and its unit share this `TopEnd` box. The number's 8dp end padding leaves
            // room for the unit to sit over its top-right corner. The outer box centres this group
            // over the battery image.
            Box(
                contentAlignment = Alignment.TopEnd,
            ) {
                // State-of-charge value. The font is 30sp when the unit is "%" and 25sp for any
                // other unit string, so longer non-percent readings take less space.
                Text(
                    text = status.soc.value,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .clickable(
                            onClick = {
                                strings.putStatusCard(true)
                            },
                        ),
                    letterSpacing = 0.sp,
                    style = TextStyle(
                        color = colorSoh,
                        fontSize = if (status.socUnitStr.value == "%") {30.sp} else {25.sp},
                        fontWeight = FontWeight.Black
                    )
                )

                // The unit label depends on the unit string. For "%" it is 12sp and moved up 1dp.
                // For anything else it is 10sp and moved up 10dp, keeping it aligned with the
                // smaller 25sp number.
                Text(
                    text = status.socUnitStr.value,
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .offset(
                            y =
                            if (status.socUnitStr.value == "%") {
                                (-1).dp //适当的偏移量
                            } else {
                                (-10).dp //适当的偏移量
                            }
                        ),
                    style = TextStyle(
                        color = colorSoh,
                        fontSize = if (status.socUnitStr.value == "%") {12.sp} else {10.sp},
                        fontWeight = FontWeight.Light
                    )
                )
            }

        }

        // Sits under the image box and is centred across the image's width by linking both start
        // and end. It is then pulled up 29dp into the box's lower area. The font is 16sp when
        // `kilometersPerUserEnable` is set, otherwise `titleLarge` size.
        Text(
            text = status.forecastCapacity.value,
            modifier = Modifier
                .constrainAs(cardForecast) {
                    top.linkTo(cardBatImg.bottom)
                    start.linkTo(cardBatImg.start)
                    end.linkTo(cardBatImg.end)
                }
                .offset(y=-29.dp),
            color = colorTextSecondary,
            style = TextStyle(
                fontSize = if ( BmsInfoMainConfig.device.kilometersPerUserEnable){16.sp} else{ MaterialTheme.typography.titleLarge.fontSize},
                fontWeight = FontWeight.Medium
            ))

        // The series-join row is centred under the forecast text in the same way. It is lifted
        // 22dp when `kilometersPerUserEnable` is set (smaller forecast font) and 29dp otherwise.
        // Its modifier chain starts from the caller's `modifier`.
        Row(
            modifier = modifier
                .constrainAs(cardValue) {
                    top.linkTo(cardForecast.bottom)
                    start.linkTo(cardForecast.start)
                    end.linkTo(cardForecast.end)
                }
                .offset(y=if ( BmsInfoMainConfig.device.kilometersPerUserEnable){(-22).dp} else{ (-29).dp }),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment =Alignment.CenterVertically
        ) {
            // The icon is 10dp tall and shifted 4dp left so it tucks closer to the following text.
            Image(
                painter = painterResource(R.drawable.ic_series_join),
                contentDescription = null,
                modifier = Modifier
                    .height(10.dp)
                    .offset(x = (-4).dp),
                contentScale = ContentScale.FillHeight
            )
            Text(text = status.seriesJoin.value,
                style = MaterialTheme.typography.bodyMedium,
                color = colorTextSecondaryVariant
            )
        }

        // The right-hand column's top is aligned with the image box's top, and its start is at the
        // image box's end.
        BatteryGeneralStatus(
            modifier = Modifier.constrainAs(cardStatus) {
                top.linkTo(cardBatImg.top)
                start.linkTo(cardBatImg.end)
            },
            strings = strings,
            status = status,
        )

    }
}

/**
 * The box has no content, so its height comes only from the `fillToConstraints` height the caller
 * sets. `linearGradient` without offsets runs from the top-left to the bottom-right, blending
 * three theme colours at 0, 0.5 and 1.
 */
@Composable
private fun CardBackground(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(
                    0.0f to colorGradient1,
                    0.5f to colorGradient2,
                    1.0f to colorGradient3
                ),
                shape = RoundedCornerShape(32.dp)
            )
    )
}

/**
 * Right-hand status column, shifted 10dp down. From top to bottom it shows: the large current
 * reading with its unit, a bordered voltage/power pill, the forecast text, and the grid of status
 * entries.
 */
@Composable
private fun BatteryGeneralStatus(
    modifier: Modifier = Modifier,
    strings: BmsInfoStrings,
    status: BatteryMainStatusStrings
){
    Column(
        modifier = modifier
            .offset(y = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The current value and its unit overlap in this `TopEnd` box. The value's 15dp end
        // padding leaves space for the unit. The unit is pushed a further 10dp right for "W" and
        // 5dp otherwise.
        Box(contentAlignment = Alignment.TopEnd) {
           // Both the number and its unit use white fading to 30% alpha from top to bottom. The
           // number is 43sp when the unit is "W" and 50sp otherwise. A tap moves A to V, V to W
           // and W to A. A unit string outside these three is left unchanged, but
           // `putStatusCard(true)` is still called.
           Text(
                text =status.current.value, style = TextStyle(
                    brush = Brush.verticalGradient(
                        0.0f to Color.White,
                        1.0f to Color.White.copy(0.3f)
                    ),
                    fontSize = when (status.currentUintStr.value) {
                        "W" -> {43.sp}
                        else -> {
                            50.sp
                        }
                    },
                    fontWeight = FontWeight.Black
                ) ,modifier = Modifier
                    .padding(end = 15.dp)
                   .clickable (
                    onClick = {
                        // Cycle the unit: A -> V -> W -> A
                        when(status.currentUintStr.value){
                            "A" -> status.currentUintStr.value = "V"
                            "V" -> status.currentUintStr.value = "W"
                            "W" -> status.currentUintStr.value = "A"
                        }
                        strings.putStatusCard(true)
                    },
                   ),
                letterSpacing = 0.sp
            )
            ///单位
            Text(text = status.currentUintStr.value, style = TextStyle(
                brush = Brush.verticalGradient(
                    0.0f to Color.White,
                    1.0f to Color.White.copy(0.3f)
                ),
                fontSize = 23.sp, fontWeight = FontWeight.Bold
                ) ,modifier = Modifier
                .padding(start = ((10.0).dp), top = ((5.0).dp))
                .offset(x = when (status.currentUintStr.value) {
                    "W" -> {10.dp}
                    else -> {
                        5.dp
                    }
                }))
        }

        //===============================
        //INFO
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = 150.dp)
                .border(
                    BorderStroke(1.dp, Color.White.copy(0.3f)),
                    RoundedCornerShape(8.dp)
                )
                .padding(start = 15.dp, top = 3.dp, end = 15.dp, bottom = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            // Voltage and power readings sit side by side inside a pill with a translucent white
            // border and a minimum width of 150dp. This row reuses the column's incoming
            // `modifier` rather than a fresh one.
            Row(modifier = modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                //===============================
                //VOLTAGE
                Image(
                    painter = painterResource(R.drawable.ic_lightning),
                    contentDescription = null,
                    modifier = Modifier
                        .height(10.dp)
                        .offset(x = (-4).dp),
                    contentScale = ContentScale.FillHeight
                )
                // Each reading is preceded by its icon. The icons use the same 10dp height and 4dp
                // left shift as the series-join icon.
                Text(
                    text = status.voltage.value,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colorTextSecondaryVariant
                )

                // A 13dp gap keeps the voltage text apart from the power icon.
                Spacer(modifier = Modifier.width(13.dp))
                //===============================
                //POWER
                Image(
                    painter = painterResource(R.drawable.ic_power),
                    contentDescription = null,
                    modifier = Modifier
                        .height(10.dp)
                        .offset(x = (-4).dp),
                    contentScale = ContentScale.FillHeight
                )
                Text(
                    text = status.power.value,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colorTextSecondaryVariant
                )
            }
        }
        //===============================
        //預計可用時間
        Box(modifier = Modifier
            .padding(start = 10.dp, top = 3.dp, end = 10.dp, bottom = 3.dp ),
            contentAlignment = Alignment.CenterStart){
            // Forecast text with an extra 10dp of top padding, separating it from the pill above.
            Text(
                text = status.futureForecast.value,
                modifier = Modifier
                    .padding(0.dp, top = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = colorTextSecondaryVariant
            )
        }
        // Passed a fresh `Modifier`, so the grid does not inherit this column's offset.
        WindForecastImage(modifier = Modifier, strings = strings, status = status)
    }
}


/**
 * Lays out six status entries, each with an icon, as two side-by-side columns of three. An entry's
 * icon and text switch to the error colour when its text looks like a fault.
 */
@Composable
private fun WindForecastImage(
    modifier: Modifier = Modifier,
    strings: BmsInfoStrings,
    status: BatteryMainStatusStrings
) {
    // A minimum size of 100 by 60dp keeps the area's footprint even when the entries are short.
    Box(
        modifier =
        modifier
            .defaultMinSize(minWidth = 100.dp, minHeight = 60.dp),
        contentAlignment = Alignment.CenterStart
    ) {

        Spacer(modifier = Modifier.width(20.dp))
        // Each inner list becomes one column, and the order of its pairs is the top-to-bottom
        // order. The first column holds warnings, post states and control states. The second holds
        // signal strength, refresh time and `mislabeling`. Each pair links a status field to its
        // icon drawable.
        val windForecastContent = arrayListOf(
            listOf(
                Pair(status.batteryWarnings,R.drawable.ico_battery_warn),
                Pair(status.batteryPostStates,R.drawable.ic_battery_post),
                Pair(status.batteryControlStates,R.drawable.ico_link),
            ),
            listOf(
                Pair(status.bluetoothRssiStr,R.drawable.ic_signal),
                Pair(status.refreshTimeStr,R.drawable.ic_refcesh_real),
                Pair(status.mislabeling,R.drawable.ic_error_real),
            )
        )

        Row(
            modifier =  Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each column gets 20dp of start padding, added to this function's `modifier`
            // parameter.
            windForecastContent.forEach { col ->
                Column(
                    modifier = modifier.padding(start = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    col.forEach { row ->
                        val (value1,icon) = row
                        // The colour starts as the normal list colour and is replaced only when
                        // the pattern below matches the entry's text.
                        var colorStatusText = colorTextStatusInfoList
                        // Error-like texts are shown in the error color
                        val pattern = Regex("#\\d+|个错误|告警|异常|失效|保护")
                        // The pattern matches anywhere in the text: "#" followed by one or more
                        // digits, or any of the listed Chinese error, alarm or protection words.
                        // For example, "#3" turns the entry to the error colour, while text
                        // without those pieces keeps the list colour.
                        if (pattern.containsMatchIn(value1.value)){
                            colorStatusText = colorTextStatusInfoErr
                        }
                        Row(modifier = modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically) {
                            // The icon is tinted with the same chosen colour as its text, so both
                            // flag an error together. It is drawn at 9dp and shifted 4dp left
                            // toward the text.
                            Icon(
                                painter = painterResource(icon),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(9.dp)
                                    .offset(x = (-4).dp),
                                tint = colorStatusText
                            )

                            // Entry text in the small label style, coloured the same as its icon.
                            Text(
                                text = value1.value,
                                color = colorStatusText,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }

            }
        }
    }
}
