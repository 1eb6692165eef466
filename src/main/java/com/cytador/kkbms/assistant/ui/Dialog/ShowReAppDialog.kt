/*
 * Shows a modal restart prompt: a white card with a picture, a title, one row per text line and a
 * restart button, all read from state the caller passes in and can change. `openDialog` decides
 * whether anything is drawn. `forcedReApp` turns off every way of closing the dialog, so only the
 * button is left. Tapping the backdrop or the close icon hides the dialog and then calls
 * `onConfirm(true)`. The button calls `onConfirm(false)` and leaves `openDialog` unchanged, so the
 * caller decides what happens next.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * Takes `MutableState` and `SnapshotStateList` rather than plain values, so the caller can update
 * the title, the lines or the forced flag while the dialog is open. The default text has four
 * lines, and each becomes its own weighted row.
 */
@Composable
fun ShowReAppDialog(
    openDialog: MutableState<Boolean> = mutableStateOf(true),
    forcedReApp: MutableState<Boolean> = mutableStateOf(false),
    title: MutableState<String> = mutableStateOf("重启当前应用"),
    textDialog: SnapshotStateList<String> = mutableStateListOf<String>("您是第一次使用当前APP","为尊重您的权利，我们拦截了部分初始化流程","现在需要关闭应用并重新打开,","完成一些必要的流程"),
    onConfirm: (Boolean) -> Unit = {},
) {
    if (openDialog.value) {
        // A back press or other system dismissal only hides the dialog, and only when it is not
        // forced. Unlike the backdrop and close-icon paths, it does not call `onConfirm`.
        Dialog(onDismissRequest = { if (!forcedReApp.value) openDialog.value = false}) {
            val interactionSourceOut = remember { MutableInteractionSource() }
            // This full-size box catches taps on the backdrop around the card. Setting
            // `indication` to null means the tap shows no ripple.
            Box(
                modifier = Modifier
                    .clickable(
                        interactionSource = interactionSourceOut,
                        indication = null
                    ) {
                        if (forcedReApp.value.not()) {
                            openDialog.value = false
                            onConfirm(true)
                        }
                    }
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The card is 90% of the dialog width, and its height is width divided by 0.8. For
                // example, a 400dp-wide area gives a 360dp-wide, 450dp-tall card.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .aspectRatio(0.8f)
                        .clip(RoundedCornerShape(20.dp)),
                    color = Color.White
                ) {
                    // The close icon is drawn only when the dialog is not forced. The Surface
                    // stacks this box under the column, so the icon sits over the top-right corner
                    // of the content.
                    if (forcedReApp.value.not()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .padding(top = 15.dp,end = 15.dp),
                            contentAlignment = Alignment.TopEnd
                        ) {
                            val interactionSource = remember { MutableInteractionSource() }
                            Image(
                                painter = painterResource(R.drawable.ic_close),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(25.dp)
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = null
                                    ) {
                                        // When forced, the icon is not drawn at all. This check
                                        // still keeps the rule if `forcedReApp` turns true between
                                        // composition and the tap.
                                        if (forcedReApp.value.not()) {
                                            openDialog.value = false
                                            onConfirm(true)
                                        }
                                    })
                        }
                    }
                    // The weighted children split the card height left over after the spacers and
                    // the button. With the default four lines, the weights add up to 0.5 + 0.12 +
                    // 4 × 0.1 = 1.02, so the image gets about half of that space.
                    Column(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(modifier = Modifier.fillMaxHeight(0.06f))
                        Image(painter = painterResource(R.drawable.ic_universe), contentDescription = null,
                            modifier = Modifier.fillMaxHeight(0.3f).weight(0.5f))

                        Spacer(modifier = Modifier.fillMaxHeight(0.03f))
                        Text(title.value, modifier = Modifier.weight(0.12f),
                            color = Color(0xFF000000), fontSize = 16.sp, style = MaterialTheme.typography.titleMedium)
                        // Every extra string adds another 0.1 weight, which shrinks the share left
                        // for the image and the title.
                        textDialog.forEach {
                            Text(
                                text = it,
                                modifier = Modifier.weight(0.1f),
                                color = Color(0xFF999999),
                                fontSize = 12.sp,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }

                        Spacer(Modifier.height(3.dp))
                        // Only `onConfirm(false)` runs here. The dialog stays open until the
                        // caller clears `openDialog` or restarts the app, and this is the only
                        // action that still works when the dialog is forced.
                        Button(onClick = {
                            onConfirm(false)
                        },
                            modifier = Modifier
                                .fillMaxHeight(0.2f)
                                .height(55.dp)
                                .offset(y = (-15).dp)
                                .fillMaxWidth(0.65f)
                                .defaultMinSize(minHeight = 50.dp)
                                .padding(top = 15.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors().copy(
                                containerColor = Color.Black,
                                contentColor = Color.White,
                                disabledContainerColor = ColorConfigPage.textTitleSecondly,
                                disabledContentColor = Color.White
                            )) {
                            // The offset moves the button up 15dp, which visually cancels its 15dp
                            // top padding while keeping the padded slot in the column's layout.
                            Text("重启APP", fontSize = 10.sp, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}
