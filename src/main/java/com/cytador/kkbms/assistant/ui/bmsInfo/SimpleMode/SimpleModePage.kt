/*
 * Draws a simple battery screen: a Scaffold with an ActionBar on top and, below it, a half-circle
 * tick gauge lit up to the state-of-charge percentage. The SOC text sits inside the gauge, with
 * voltage, current and refresh time under it. Show builds the scaffold and calls showContent,
 * which turns the SOC string into an integer for SpeedGaugeTicks. That function picks the tick
 * colours from bConfig.urgentElectricityPercentage and draws the ticks on a Canvas.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.SimpleMode

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.BatteryMainStatusStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.BatteryStatusCardStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.NavigationBarStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.components.ActionBar
import com.cytador.kkbms.assistant.ui.theme.colorBackground
import com.cytador.kkbms.assistant.ui.theme.SimpleModeColor

object SimpleModePage {

    /**
     * The top bar is padded first by the status-bar inset height, so the ActionBar sits below the
     * system status bar, then by 10dp on every side; nav defaults to strings.nav.
     */
    @Composable
    fun Show(
        strings: BmsInfoStrings= BmsInfoStrings(),
        status: BatteryMainStatusStrings = strings.status,
        statusCard: BatteryStatusCardStrings = strings.statusCard,
        nav: NavigationBarStrings = strings.nav,
    ){
        /*
        Scaffold 提供了一种基础的布局结构，使开发者能够快速创建具有基本页面布局的界面。
        它提供了多个插槽（slots），如顶部应用栏（topBar）、底部导航栏（bottomBar）、内容区域（content）等，
        以便将不同的 UI 组件放置在正确的位置
        * */
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                ActionBar(
                    modifier = Modifier.background(colorBackground).fillMaxWidth()
                        .padding(
                            top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
                        ).padding(horizontal = 10.dp, vertical = 10.dp),
                    nav = nav,
                )
            },
            containerColor = colorBackground,
        ){
            // The lambda is remembered without keys, so it is built once for this composition and
            // keeps the strings object it first captured.
            val showContent: @Composable () -> Unit = remember { {showContent(strings)} }
            showContent()
        }
    }

    /** The simple (XiaoHa) view: the SOC gauge with the SOC, voltage and current under it. */
    @Composable
    fun showContent(strings: BmsInfoStrings) {
        // Content starts 120dp below the top of the scaffold content area and is centred
        // horizontally.
        Column(
            modifier = Modifier.fillMaxSize().padding(top = 120.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A SOC string that is not a whole number, such as "87.5" or an empty one, gives
                // 0, and then only the first tick is lit, because 0/50 <= 0.
                SpeedGaugeTicks(percentage = strings.status.soc.value.toIntOrNull() ?: 0)
                Text(
                    text = strings.status.soc.value + strings.status.socUnitStr.value,
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Voltage is shown as its raw string with no unit appended; two spaces separate it
            // from the current and its unit.
            Text(text = "${strings.status.voltage.value}  ${strings.status.current.value}${strings.status.currentUintStr.value}", fontSize = 18.sp)
            Text(text = strings.status.refreshTimeStr.value, fontSize = 12.sp, color = Color(0xFF8F8F8F))
        }
    }

    /**
     * The colour states are written on every call, before drawing, so the colour band is
     * recomputed from percentage each time this runs.
     */
    @Composable
    fun SpeedGaugeTicks(
        percentage: Int, // 输入的百分比数值
        modifier: Modifier = Modifier.size(260.dp),
        tickCount: Int = 50, // 刻度总数
        activeColor: MutableState<Color> = mutableStateOf(Color(0xFF248AEA)), // 亮起的刻度颜色
        inactiveColor: MutableState<Color> = mutableStateOf(Color(0xFF8F8F8F)), // 未亮起的刻度颜色
    ) {
        // Worked example with urgent = 20: GeneralEletricity = 20 - 10 = 10 and
        // AbsoluitElectromelter = 20 + 5 = 25; with urgent = 15 they become 8 and 19, because
        // toInt truncates.
        val urgentElectricity = bConfig.urgentElectricityPercentage
        val GeneralEletricity=urgentElectricity-(urgentElectricity*0.5).toInt()
        val AbsoluitElectromelter=urgentElectricity+(GeneralEletricity*0.5).toInt()
        // Branches are tested in order, so with urgent 20 the ranges are 20..25 critical, 10..19
        // general and 0..9 absolute, while 26..100 and out-of-range values use parentColor. In the
        // three alert bands lit and unlit ticks share one colour and differ only by the half alpha
        // applied when drawing.
        activeColor.value= if(urgentElectricity <=percentage&&percentage<=AbsoluitElectromelter){
            inactiveColor.value=SimpleModeColor.alertColorCritical
            SimpleModeColor.alertColorCritical
        } else if(GeneralEletricity<=percentage && percentage <=urgentElectricity){
            inactiveColor.value=SimpleModeColor.alertColorGene
            SimpleModeColor.alertColorGene
        } else if(percentage in 0..GeneralEletricity){
            inactiveColor.value=SimpleModeColor.alertAbsolute
            SimpleModeColor.alertAbsolute
        }else if(percentage in 0..100){
            inactiveColor.value=SimpleModeColor.inactiveColor
            SimpleModeColor.parentColor
        }else{
            inactiveColor.value=SimpleModeColor.inactiveColor
            SimpleModeColor.parentColor
        }

        // Keyed on the state objects, not their values, so the colours are read through .value
        // each time the lambda draws.
        val onDraw: DrawScope.() -> Unit = remember(percentage, tickCount, activeColor, inactiveColor) {
            { // The actual drawing logic goes here
                val center = center
                // Ticks run from radius minus 22dp out to the radius, so they point outward from
                // the centre.
                val radius = size.minDimension / 2 // Use center as the reference point for the arc
                val tickLength = 22.dp.toPx()
                val tickWidth = 4.dp.toPx()

                for (i in 0 until tickCount) {
                    // 每个刻度的角度
                    val tickAngle = (180f / tickCount) * i
                    // With percentage 50 and 50 ticks, i/50 <= 0.5 holds for i = 0..25, so 26
                    // ticks are lit; 100 lights all 50.
                    val isActive = (i.toFloat() / tickCount) <= (percentage / 100f)
                    // Angles start at 180°, the left point, and pass 270° at i = 25, which is the
                    // top because screen y grows downward. The last tick, i = 49, is at 356.4°,
                    // just short of the right point.
                    val angleRad = Math.toRadians((180 + tickAngle).toDouble())

                    // 计算刻度的起始点（靠近圆弧）和终点（指向圆弧外部）

                    val startX = center.x + (radius - tickLength) * cos(angleRad).toFloat()
                    val startY = center.y + (radius - tickLength) * sin(angleRad).toFloat()
                    val endX = center.x + radius * cos(angleRad).toFloat()
                    val endY = center.y + radius * sin(angleRad).toFloat()
                    // Unlit ticks are drawn at half alpha.
                    drawLine(
                        color = if (isActive) activeColor.value else inactiveColor.value.copy(alpha = 0.5f),
                        start = Offset(startX, startY),
                        end = Offset(endX, endY),
                        strokeWidth = tickWidth,
                        cap = StrokeCap.Round
                    )
                }
            }
        }

        // The gauge size comes from the modifier, 260dp square by default.
        Canvas(
            modifier = modifier,
            onDraw = onDraw
        )
    }



}
