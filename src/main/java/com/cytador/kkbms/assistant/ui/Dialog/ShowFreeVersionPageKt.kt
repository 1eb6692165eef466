/*
 * Shows a blocking free-version notice dialog with a countdown, a close icon and a purchase
 * button, and skips it entirely for non-free builds. The plain-value overload wraps its arguments
 * in remembered state and hands them to the state-based overload, which does all the rendering. A
 * coroutine lowers the shared countdown state once a second. While forcedShow is set and the count
 * is above zero, only the remaining seconds are shown; after that the close icon and the purchase
 * button appear. Both exits set openDialog to false before calling onConfirm(true), while a
 * non-free build calls onConfirm(false) without drawing anything.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import kotlinx.coroutines.delay

/**
 * Entry point for callers that pass plain values instead of holding their own state.
 */
@Composable
fun ShowFreeVersionPage(
    openDialog: Boolean = true,
    forcedShow: Boolean = true,
    title: String = "休息片刻",
    countdown: Int = 3,
    textDialog: SnapshotStateList<String> = FreeShowFlagDialogText.freeT,
    onConfirm: (Boolean) -> Unit = { }
) {
    // The states are remembered without keys, so after the first composition any new argument
    // values passed here are ignored and the dialog keeps using the state created on that first
    // call.
    ShowFreeVersionPage(
        openDialog = remember { mutableStateOf(openDialog) },
        forcedShow = remember { mutableStateOf(forcedShow) },
        title = remember { mutableStateOf(title) },
        countdown = remember { mutableStateOf(countdown) },
        textDialog = textDialog,
        onConfirm = onConfirm
    )
}

/** 等待页面 **/
@Composable
fun ShowFreeVersionPage(
    openDialog: MutableState<Boolean> = mutableStateOf(true),
    forcedShow: MutableState<Boolean> = mutableStateOf(true),
    title: MutableState<String> = mutableStateOf("休息片刻"),
    countdown: MutableState<Int> = mutableStateOf(3),
    textDialog: SnapshotStateList<String> = FreeShowFlagDialogText.freeT,
    onConfirm: (Boolean) -> Unit = { },
) {
    // Nothing is composed while openDialog is false. Closing from inside flips it, so the next
    // recomposition removes the dialog and cancels its countdown effect.
    if (openDialog.value) {
        // Non-free builds never see the dialog: onConfirm receives false, which tells the caller
        // it was skipped rather than closed by the user. This runs during composition, so it
        // repeats on every recomposition while openDialog stays true.
        if (!bConfig.isFreeVersion) {
            onConfirm(false)
            return
        }

        // Keyed on Unit, the effect starts once each time the dialog enters composition. The
        // countdown state is not reset here, so a reopened dialog continues from whatever value
        // the state holds.
        LaunchedEffect(Unit) {
            // The range is fixed from the value at start. With the default 3, the loop runs for i
            // = 3, 2, 1, 0, so the shown value goes 3, 2, 1 and reaches 0 after three seconds,
            // when the close controls appear. The last pass takes it below zero, and every check
            // below treats that as finished.
            for (i in countdown.value downTo 0) {
                delay(1000)
                countdown.value--
            }
        }


        /** -----------------------------------------------------------------------------------------------------------------------------------------------------------------
         *  警告弹窗
         * -----------------------------------------------------------------------------------------------------------------------------------------------------------------**/
        Dialog(
            onDismissRequest = {},
        ) {
            // Because onDismissRequest is empty, back presses and outside taps do nothing, so the
            // dialog closes only through the close icon or the purchase button.
            Box(
                modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center
            ) {
                // The card is 90% of the window width and, with aspect ratio 0.75, a third taller
                // than it is wide; for example, 324 dp wide gives 432 dp high. Surface stacks its
                // children, so the corner box and the column below overlap in the same area.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .aspectRatio(0.75f)
                        .clip(RoundedCornerShape(20.dp)),
                    color = Color.White,
                ) {
                    // 倒计时期间显示剩余秒数，结束后显示关闭按钮
                    if (forcedShow.value && countdown.value > 0) {
                        // Holder for the countdown label, pinned to the top-right corner and inset
                        // 15 dp from the card edges.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .padding(top = 15.dp, end = 15.dp),
                            contentAlignment = Alignment.TopEnd
                        ) {
                            // The count is read from state, so each decrement made by the effect
                            // recomposes this label with the new number of seconds.
                            Text(
                                text = "${countdown.value}秒后恢复",
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    } else {
                        // Same corner placement as the countdown label, so the close icon takes
                        // its spot once counting ends or when forcedShow is off.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .padding(top = 15.dp, end = 15.dp),
                            contentAlignment = Alignment.TopEnd
                        ) {
                            // A remembered interaction source combined with a null indication
                            // makes the icon clickable without a ripple.
                            val interactionSource = remember { MutableInteractionSource() }
                            // Hides the dialog first, then reports a user close by passing true.
                            Image(
                                painter = painterResource(id = R.drawable.ic_close),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(25.dp)
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = null,
                                        onClick = {
                                            openDialog.value = false
                                            onConfirm(true)
                                        }
                                    )
                            )
                        }
                    }

                    // Weighted children share the height left after the spacers and the button.
                    // With three hint lines the weights total 0.5 + 0.12 + 0.3 = 0.92, so the
                    // picture gets about 54% of that height and each line about 11%.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Spacer(modifier = Modifier.fillMaxHeight(0.06f))
                        Image(
                            painter = painterResource(id = R.drawable.ic_dog),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxHeight(0.3f)
                                .weight(0.5f)
                        )
                        Spacer(modifier = Modifier.fillMaxHeight(0.03f))
                        // The heading is read from state, so a caller holding the state can change
                        // it while the dialog is shown.
                        Text(
                            modifier = Modifier.weight(0.12f),
                            text = title.value,
                            color = Color(0xFF000000),
                            fontSize = 16.sp,
                            style = MaterialTheme.typography.titleMedium,

                            ) // 显示提示的文本内容

                        // textDialog is a snapshot list, so adding or removing lines while the
                        // dialog is open recomposes this loop and the weight split above.
                        for (text in textDialog) {
                            Text(
                                modifier = Modifier.weight(0.1f),
                                text = text,
                                color = Color(0xFF999999),
                                fontSize = 12.sp,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        Spacer(modifier = Modifier.height(3.dp))
                            // This is the inverse of the corner test, so without forcedShow the
                            // purchase button is available at once. Tapping it passes
                            // bConfig.purchaseAddressUrl to LiveEvent.sendOpenUrl, then closes the
                            // dialog and reports true, the same as the close icon.
                            if (!forcedShow.value || countdown.value <= 0) {
                                // 打开购买地址的按钮
                                Button(
                                    onClick = {
                                        LiveEvent.sendOpenUrl(bConfig.purchaseAddressUrl)
                                        openDialog.value = false
                                        onConfirm(true)
                                    },
                                    modifier = Modifier
                                        .fillMaxHeight(0.2f)
                                        .height(55.dp)
                                        .offset(y = (-15).dp)
                                        .fillMaxWidth(0.65f)
                                        .defaultMinSize(minHeight = 50.dp) // 设置按钮的最小高度为 50dp
                                        .padding(top = 15.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors().copy(
                                        containerColor = Color.Black, // 按钮背景颜色
                                        contentColor = Color.White, // 按钮内容颜色
                                        disabledContainerColor = ColorConfigPage.textTitleSecondly, // 禁用状态背景颜色
                                        disabledContentColor = Color.White // 禁用状态内容颜色
                                    )
                                ) {
                                    Text("重新购买", modifier = Modifier.padding(vertical = 1.dp))
                                }
                            }

                    }
                }
            }
        }
    }
}
