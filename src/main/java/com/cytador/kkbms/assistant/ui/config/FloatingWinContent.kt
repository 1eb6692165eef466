package com.cytador.kkbms.assistant.ui.config

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.float_.FloatingWindowConfig
import com.cytador.kkbms.assistant.ui.float_.FloatingWindowNormal
import com.cytador.kkbms.assistant.ui.float_.FloatingWindowMinimalist
import com.cytador.kkbms.assistant.ui.float_.FloatingWindowGeeks
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * 悬浮窗设置框的内容：预览、大小/透明度/自动隐藏滑块、边框与电流开关；保存后写回 bConfig。
 * floatWinHeight 与 tempFloatingFilterHalfRestKA 只随对话框传入，这里不改也不保存。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FloatingWinContent(
    isShowing: MutableState<Boolean>,
    callBack: (Boolean) -> Unit,
    floatWinHeight: MutableFloatState,
    context: Context,
    floatWinSize: MutableFloatState,
    floatWinAlpha: MutableFloatState,
    tempFloatingisShowCurrentKA: MutableState<Boolean>,
    tempFloatingFilterHalfRestKA: MutableFloatState,
    tempFloatingAutoHideTime: MutableFloatState,
    tempFloatingStyleShowKA: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // 预览：与悬浮球同一样式，随滑块即时变化
        val preview = remember { FloatingWindowConfig(soc = mutableStateOf(BmsInfoMainConfig.soc.toString()), isShow = mutableStateOf(true)) }
        preview.size.value = floatWinSize.floatValue.toInt()
        preview.alpha.value = floatWinAlpha.floatValue
        preview.isShowFrame.value = tempFloatingStyleShowKA.value
        Box(Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.Center) {
            when (preview.floatingBallStyleKA.value) {
                "正常" -> FloatingWindowNormal(context, preview, true)
                "极简" -> FloatingWindowMinimalist(context, preview, true)
                "极客" -> FloatingWindowGeeks(context, preview, true)
            }
        }
        Text("悬浮球大小 ${floatWinSize.floatValue.toInt()}", color = ColorConfigPage.textTitle)
        FloatSlider(floatWinSize, 30f..100f, 0, sliderDot1, sliderTrack2)
        Text("悬浮球透明度 ${(floatWinAlpha.floatValue * 100).toInt()}%", color = ColorConfigPage.textTitle)
        FloatSlider(floatWinAlpha, 0.1f..1f, 0, sliderDot3, sliderTrack4)
        // 30 分钟及以上一直显示
        Text("自动隐藏时间 ${tempFloatingAutoHideTime.floatValue.toInt()} 分钟", color = ColorConfigPage.textTitle)
        FloatSlider(tempFloatingAutoHideTime, 1f..31f, 29, sliderDot5, sliderTrack6)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("显示边框", Modifier.weight(1f), color = ColorConfigPage.textTitle)
            Switch(tempFloatingStyleShowKA.value, { tempFloatingStyleShowKA.value = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("显示电流", Modifier.weight(1f), color = ColorConfigPage.textTitle)
            Switch(tempFloatingisShowCurrentKA.value, { tempFloatingisShowCurrentKA.value = it })
        }
        Button(
            onClick = {
                bConfig.keepAlive.floatingSize = floatWinSize.floatValue.toInt()
                bConfig.keepAlive.floatingAlpha = floatWinAlpha.floatValue
                bConfig.keepAlive.floatingAutoHideTime = tempFloatingAutoHideTime.floatValue.toInt()
                bConfig.keepAlive.floatingStyleShowFrameKA = tempFloatingStyleShowKA.value
                bConfig.keepAlive.floatingisShowCurrentKA = tempFloatingisShowCurrentKA.value
                BmsInfoMainConfig.floatWinStrings.size.value = bConfig.keepAlive.floatingSize
                BmsInfoMainConfig.floatWinStrings.alpha.value = bConfig.keepAlive.floatingAlpha
                BmsInfoMainConfig.floatWinStrings.isShowFrame.value = bConfig.keepAlive.floatingStyleShowFrameKA
                isShowing.value = false
                callBack(true)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("保存") }
    }
}

/** A slider over one of the dialog's working values, with the dialog's dot and track. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FloatSlider(
    value: MutableFloatState,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    thumb: @Composable (SliderState) -> Unit,
    track: @Composable (SliderState) -> Unit,
) {
    val state = remember { SliderState(value.floatValue, steps, range) }
    Slider(state, { state.value = it; value.floatValue = it }, thumb = thumb, track = track)
}
