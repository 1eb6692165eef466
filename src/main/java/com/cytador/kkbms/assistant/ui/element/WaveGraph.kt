/*
 * Draws a smoothed line chart in which values are spaced evenly across the width and scaled
 * between their own minimum and maximum. The curve is stroked with a vertical colour gradient,
 * with faint reference lines and labels at the baseline values and a row of x labels underneath.
 * The data pairs are split once into labels and values. The resulting min, max and range are
 * shared by the curve, the baseline positions and their labels. The outer box reserves 35dp at the
 * bottom, and the label row is shifted down into that space.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WaveGraph(
    data: List<Pair<String, Float>>,
    modifier: Modifier = Modifier,
    height: Dp,
    baselineValueList: List<Float>
) {
    // Stops are fractions of the canvas height from top to bottom. With no keys, the array is
    // built once and kept across recompositions.
    val gradientColors = remember {
        arrayOf(
            0f to Color(0xFFAAE2FC),   // top
            0.5f to Color(0xFFCCEBF2),
            1f to Color(0xFFDBF0E6)   // bottom
        )
    }

    val yValues = data.map { it.second }
    val xLabels = data.map { it.first }

    // With empty data, min is 0 and max is 1. No curve is drawn, but baselines still appear.
    val maxY = yValues.maxOrNull() ?: 1f
    val minY = yValues.minOrNull() ?: 0f
    // When every value is equal, the range is zero and each point normalizes to 0, so the curve
    // lies flat along the bottom.
    val range = maxY - minY

    val totalHeight = height - 35.dp

    // Y positions are in dp, measured from the top of the canvas, which is the full height less the
    // 35dp bottom padding. Example: canvas height 200dp, min
    // 0, max 100, baseline 50 gives 100dp. The canvas turns them into px and the labels use them
    // as dp offsets.
    val baselineYList = remember(totalHeight, maxY, minY, baselineValueList) {
        // Baselines outside the data's min and max normalize outside 0 to 1, so their lines fall
        // above or below the canvas.
        baselineValueList.map { baselineValue ->
            val normalized = if (range == 0f) 0f else (baselineValue - minY) / range
            (1f - normalized) * totalHeight.value
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .padding(bottom = 35.dp)
    ) {
        // Canvas for the graph
        Canvas(modifier = Modifier.fillMaxSize()) {
            val gradientBrush = Brush.verticalGradient(
                colorStops = gradientColors,
                startY = 0f,
                endY = size.height
            )

            val path = Path()
            // Dividing by at least 1 keeps a single point from dividing by zero. Example: a 300px
            // width with 4 points gives 100px steps at x = 0, 100, 200 and 300.
            val step = size.width / (yValues.size - 1).coerceAtLeast(1)

            var lastX = 0f
            var lastY = size.height

            yValues.forEachIndexed { index, value ->
                val x = step * index
                val normalized = if (range == 0f) 0f else (value - minY) / range
                // Canvas y grows downward, so larger values sit higher. Example: value 75 between
                // 0 and 100 on a 400px canvas gives y = 100.
                val y = size.height * (1f - normalized)

                if (index == 0) {
                    path.moveTo(x, y)
                    lastX = x
                    lastY = y
                } else {
                    // Both control points share the midpoint x, with the first at the previous y
                    // and the second at the new y. This gives a horizontal tangent at every data
                    // point, e.g. from x 0 to 100 the controls sit at x 50.
                    val controlX = (lastX + x) / 2

                    path.cubicTo(
                        controlX, lastY,
                        controlX, y,
                        x, y
                    )

                    lastX = x
                    lastY = y
                }
            }

            // The width is in pixels, not dp. The gradient depends only on height, not on position
            // along the line.
            drawPath(
                path = path,
                brush = gradientBrush,
                style = Stroke(width = 10f),
            )


            // Draw baseline lines
            baselineYList.forEach { y ->
                drawLine(
                    color = Color(0x173798F3),
                    start = Offset(0f, y.dp.toPx()),
                    end = Offset(size.width, y.dp.toPx()),
                    strokeWidth = 1.dp.toPx()
                )
            }
        }

        // Baseline value labels
        baselineValueList.forEachIndexed { index, value ->
            val textValue = if (value % 1f == 0f) value.toInt().toString() else "%.2f".format(value)

            // Whole numbers print without decimals and others with two, so 50 gives "50" and
            // 12.345 gives "12.35". Each label is raised 13dp above its line, and the indices
            // match because baselineYList maps this list in order.
            Text(
                text = textValue,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = -8.dp, y = baselineYList[index].dp - 13.dp),
                color = Color.Gray.copy(alpha = 0.3f),
                style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
            )
        }

        // Bottom X-axis labels
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .offset(y = 35.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 gives every label an equal-width column across the full row, each centred
            // in its column.
            xLabels.forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = Color.Gray,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
                )
            }
        }
    }
}
