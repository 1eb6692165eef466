/*
 * Shows a modal dialog, centred on screen, that reuses the failed-connection page content and its
 * bottom bar from SubContFailed inside a white rounded card. Visibility is driven entirely by the
 * caller's openDialog state. The dialog is composed only while that state is true. Both a dismiss
 * request and the bottom bar's callback set it to false, which removes the dialog on the next
 * recomposition.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.SubContFailed

@Composable
fun ShowMultipleConnectErrorsAppDialog(
    openDialog: MutableState<Boolean> = mutableStateOf(true),
    forced: MutableState<Boolean> = mutableStateOf(false),
    onConfirm: (Boolean) -> Unit = {},
) {

    if (openDialog.value) {
        Dialog(
            onDismissRequest = {
                openDialog.value = false
            }, properties = DialogProperties(), content = {
                Box(
                    modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center
                ) {
                    // The card takes 90% of the box width, and a width-to-height ratio of 0.58
                    // makes it about 1.72 times as tall as it is wide; for example, a 360dp wide
                    // box gives a card of about 324dp by 559dp.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .aspectRatio(0.58f)
                            .clip(RoundedCornerShape(20.dp)),
                        color = Color.White
                    ) {
                        // Scrolling is applied before padding, so the 10dp inset scrolls with the
                        // content when the page is taller than the card.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 10.dp, vertical = 10.dp)
                            , verticalArrangement = Arrangement.Top, // 使内容偏上对齐
                            horizontalAlignment = Alignment.Start
                        ) {

                            // 使用 Spacer 来增加 20dp 的距离
                            Spacer(Modifier.height(20.dp))
                            SubContFailed.ShowSubPageContFailed(false)
                            // Closing from the bottom bar goes through the same openDialog state
                            // as a dismiss request, so the caller sees a single close signal.
                            SubContFailed.ShowBottomBar({ openDialog.value = false })

                        }
                    }
                }

            })
    }
}
