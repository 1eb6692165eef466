/*
 * Shows a modal settings dialog for the floating window while isShowing is true. It seeds local
 * Compose state from BmsInfoMainConfig.floatWinStrings and bConfig.keepAlive and hands those
 * states to FloatingWinContent, which reads and edits them. The dialog closes in two ways: through
 * the window's own dismissal, which reports false, or through a tap on the full-screen background,
 * which reports true.
 */
package com.cytador.kkbms.assistant.ui.config

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig

@Composable
fun ShowSetFloatingWinDialog(
    isShowing: MutableState<Boolean> = remember { mutableStateOf(true) },
    context: Context = LocalContext.current,
    callBack:  (Boolean ) -> Unit ={}
){
    if (isShowing.value){
        // Back press or a tap outside the dialog window closes it and calls callBack with false.
        // Only the background tap below reports true.
        val onDismissRequest = remember(isShowing, callBack) { { isShowing.value = false; callBack.invoke(false) } }
        Dialog(onDismissRequest = onDismissRequest) {
            // 设置相关属性
            val floatWinSize = remember{ mutableFloatStateOf(BmsInfoMainConfig.floatWinStrings.size.value.toInt().toFloat()) }
            // Starts at a fixed 55 rather than a stored value, so earlier edits are not restored
            // here.
            val floatWinHeight = remember{ mutableFloatStateOf(55F) }
            val floatWinAlpha = remember{ mutableFloatStateOf(BmsInfoMainConfig.floatWinStrings.alpha.value.toFloat()) }
            val tempFloatingAutoHideTime = remember{ mutableFloatStateOf(bConfig.keepAlive.floatingAutoHideTime.toFloat()) }
            val tempFloatingStyleShowKA = remember { mutableStateOf(bConfig.keepAlive.floatingStyleShowFrameKA) }
            val tempFloatingisShowCurrentKA = remember { mutableStateOf(bConfig.keepAlive.floatingisShowCurrentKA) }
            // This also starts at a fixed 55 and is not read from keepAlive like its neighbours.
            val tempFloatingFilterHalfRestKA = remember { mutableFloatStateOf(55f) }

            // 点击背景隐藏设置框
            val interactionSource = remember { MutableInteractionSource() }
            // Background taps are the only path that reports true, so callers can tell this
            // closing apart from a back press or an outside tap.
            val onDismissRequest2 = remember(isShowing, callBack) { {
                isShowing.value = false
                callBack.invoke(true)
            } }
            // The Box fills the whole dialog window and takes clicks with no ripple, so the empty
            // area around the card acts as the close target.
            Box(
                modifier = Modifier
                    .clickable(
                        indication = null,
                        interactionSource = interactionSource,
                        onClick = onDismissRequest2
                    )
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ){
                // 点击背景隐藏设置框END
                val aspRatio =if (tempFloatingisShowCurrentKA.value && bConfig._debug._DEBUG_IS_FLOATING_FLAG){
                    // The aspect ratio is width divided by height, so a smaller value makes the
                    // card taller. For a 360dp-wide card, 0.55 gives about 655dp of height and
                    // 0.65 about 554dp. The taller card is used only when the current-value option
                    // and the debug flag are both on.
                    0.55f
                } else{
                    0.65f
                }
                // The card spans 90% of the width, and the clip keeps its content inside the 20dp
                // rounded corners.
                Surface(
                    Modifier
                        .fillMaxWidth(0.9f)
                        .aspectRatio(aspRatio)
                        .clip(RoundedCornerShape(20.dp)),
                    color = Color.White
                )
                {
                    // These MutableState objects are passed by reference, so edits made inside the
                    // content show up directly in this dialog's state.
                    FloatingWinContent(
                        isShowing,
                        callBack,
                        floatWinHeight,
                        context,
                        floatWinSize,
                        floatWinAlpha,
                        tempFloatingisShowCurrentKA,
                        tempFloatingFilterHalfRestKA,
                        tempFloatingAutoHideTime,
                        tempFloatingStyleShowKA,
                    )
                }
            }
        }
    }
}
