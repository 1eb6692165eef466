/*
 * Shows a dialog that prompts the user to hold the phone to an NFC tag for writing, then switches
 * to a success or error view. Visibility, error text and the success flag live in three snapshot
 * states on the object. Code outside composition drives the dialog through show, hide, showError,
 * showSuccess and release, and whatever composition calls ready recomposes to match. Nothing
 * appears unless ready is placed in a composition. Every close path (the dismiss request, a
 * backdrop tap, the close icon and the button) hides the dialog and calls onConfirm with true.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.isNfcEnabled
import com.cytador.kkbms.assistant.util.isNfcSupported

/**
 * A single shared instance, so all callers see the same dialog state.
 */
object CardNFCWritesDataDialog {

    /**
     * Read by ready: while false nothing is composed. Set by show, and cleared by hide, release
     * and every close path.
     */
    private val showDialog = mutableStateOf(false)
    /**
     * Null means no error, so the body shows the tap animation. A non-null value shows as text,
     * and an empty string falls back to a generic message. Only release resets it to null, so an
     * error outlives hiding.
     */
    private val errorMsg = mutableStateOf<String?>(null)
    /**
     * Wins over errorMsg in both the title and the body. showSuccess is the only writer in this
     * object, and release leaves it as it is.
     */
    internal val isSuccess = mutableStateOf(false)

    /**
     * The default onConfirm does nothing. Every call made here passes true, whichever close path
     * triggered it.
     */
    @Composable
    fun ready(onConfirm: (Boolean) -> Unit = {}) {
        // Returning before Dialog removes the whole window from composition, so hiding also
        // disposes the effect below.
        if (!showDialog.value) return

        // onDismissRequest handles back presses and other platform dismissals. It hides the dialog
        // the same way the manual close paths do.
        Dialog(
            onDismissRequest = {
                showDialog.value = false
                onConfirm(true)
            },
        ){
            // Read here, inside the dialog content, so the NFC checks in the effect below can use
            // it.
            val context = LocalContext.current

            // The full-screen box acts as a backdrop: a tap anywhere outside the card closes the
            // dialog. indication = null suppresses the ripple.
            Box(
                modifier = Modifier
                    .clickable (
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() }
                    ) {
                        showDialog.value = false
                        onConfirm(true)
                    }
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The empty clickable consumes taps on the card, so they never reach the backdrop
                // handler and close the dialog. The card is 90% of the width and 260dp tall.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .height(260.dp)
                        .clickable(
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() }
                        ){}
                        .clip(shape = RoundedCornerShape(20.dp)),
                    color = Color.White
                ) {

                    // Surface stacks its children like a Box, so the close icon is drawn over the
                    // main content rather than above it.
                    UI_Element_Close(onConfirm)

                    UI_Elment_ContentMain(onConfirm)
                }
            }

            // Keyed on Unit, so this runs once each time the dialog enters composition. When the
            // device has no NFC, the enabled check is skipped and the unsupported message is shown.
            DisposableEffect(Unit) {
                if(!isNfcSupported(context)){
                    errorMsg.value = "此设备不支持NFC"
                } else if(!isNfcEnabled(context)) {
                    errorMsg.value = "NFC开关未启用"
                }

                onDispose {  }
            }
        }
    }

    /**
     * Fills the card and pins the 25dp icon to the top end with a 15dp inset.
     */
    @Composable
    private fun UI_Element_Close(onConfirm: (Boolean) -> Unit) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(top = 15.dp, end = 15.dp),
            contentAlignment = Alignment.TopEnd
        ) {
            Image(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = null,
                modifier = Modifier
                    .size(25.dp)
                    .clickable (
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() }
                    ){
                        // Same effect as the backdrop and the button: hide, then report true.
                        showDialog.value = false
                        onConfirm(true)
                    }
            )
        }
    }

    /**
     * Draws the title at the top, then a centered column with the body (75% of the height) and the
     * confirm button.
     */
    @Composable
    private fun UI_Elment_ContentMain(onConfirm: (Boolean) -> Unit){
        // 标题
        Box (
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // Success selects the check-mark title. Otherwise the write prompt is shown, even when
            // an error is set, because the error appears only in the body.
            val text = if(isSuccess.value){
                "✅写入成功"
            }else{
                errorMsg.value
                "写入NFC标签"
            }

            Text(
                text = text,
                color = ColorConfigPage.textTitle.copy(alpha = 0.8f),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }

        // 正文 0
        Column (
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            // 正文
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.75f)
                    .padding(top = 39.dp),
                contentAlignment = Alignment.Center
            ) {
                // The body is chosen in order: the success icon, then the animation while errorMsg
                // is null, then the error text.
                if(isSuccess.value) {
                    Icon(
                        painter = painterResource(R.drawable.ic_icon_park_outline_success),
                        contentDescription = null,
                        modifier = Modifier.height(100.dp),
                        tint = ColorConfigPage.success
                    )
                }else if (errorMsg.value == null) {

                    val infiniteTransition = rememberInfiniteTransition(label = "nfcPhone")
                    // Moves linearly from 0 to -39 over 2000 ms and back again. For example, at
                    // 1000 ms it is -19.5, which is then read as dp.
                    val offsetX by infiniteTransition.animateFloat(
                        initialValue = 0f,
                        targetValue = -39f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(durationMillis = 2000, easing = LinearEasing),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "offsetX"
                    )


                    // Each of the four children has weight 0.15, so each gets an equal quarter of
                    // the row, which is 70% of the body width.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(0.7f)
                            .padding(top = 10.dp, bottom = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 左侧固定的间距
                        Spacer(modifier = Modifier.weight(0.15f).fillMaxWidth(0.25f))


                        // Raised 20dp by offset so the tag sits above the phone's vertical center.
                        Image(
                            painter = painterResource(R.drawable.ic_nfc_tag),
                            contentDescription = null,
                            modifier = Modifier
                                .height(35.dp)
                                .weight(0.15f)
                                .offset(y = (-20).dp),
                        )


                        // The translation is applied in the graphics layer, so the phone slides
                        // left without changing the row layout or moving its neighbours.
                        Image(
                            painter = painterResource(R.drawable.ic_phone),
                            contentDescription = null,
                            modifier = Modifier
                                .height(90.dp)
                                .weight(0.15f)
                                .graphicsLayer { translationX = offsetX.dp.toPx() },
                        )


                        // 右侧固定的间距
                        Spacer(modifier = Modifier.weight(0.15f).fillMaxWidth(0.25f))
                    }
                }else if(errorMsg.value != null){
                    // The non-null check holds because this branch runs only after errorMsg.value
                    // == null failed. An empty message is replaced by the fallback text.
                    val text = errorMsg.value!!.takeIf { it.isNotEmpty() } ?: "发生未知错误"
                    Text(
                        text = text,
                        modifier = Modifier,
                        color = Color(0xFF000000),
                        fontSize = 16.sp,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }

            // 按钮
            Button(
                onClick = {
                    showDialog.value = false
                    onConfirm(true)
                },
                modifier = Modifier
                    .height(45.dp)
                    .fillMaxWidth(0.65f)
                    .defaultMinSize(minHeight = 45.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors().copy(
                    containerColor = Color.Black,
                    contentColor = Color.White,
                    disabledContainerColor = ColorConfigPage.textTitleSecondly,
                    disabledContentColor = Color.White
                ),
                content = ComposableSingletons.ShowCardNFCWritesDataDialogKt.lambda_1
            )


        }
    }


    /** 释放资源 **/
    fun release(){
        // Returns the dialog to its idle state: hidden, with no error. It leaves isSuccess
        // untouched, so a success from before still shows on the next show.
        showDialog.value = false
        errorMsg.value = null
        // Also clears the shared writeToNfcNow flag in Config, tying the dialog's release to the
        // end of the write mode.
        Config.writeToNfcNow.set(false)
    }

    /** 显示弹窗 */
    fun show(){
        // Only sets visibility. The NFC checks run when the dialog content enters composition, and
        // any error left from before stays unless release ran first.
        showDialog.value = true
    }

    /** 隐藏弹窗 */
    fun hide(){
        showDialog.value = false
    }

    /** 显示错误 */
    fun showError(err: String){
        // Any string is accepted, and the body shows it unless isSuccess is already true.
        errorMsg.value = err
    }

    /** 显示成功 */
    fun showSuccess(){
        // Overrides any error on screen, because ready checks isSuccess first.
        isSuccess.value = true
    }

}
