/*
 * Draws a round battery-level bubble in an Android floating window with Jetpack Compose and picks
 * its colours from the charge reading. FloatingWindow takes the floating window's decor view and
 * keeps an insets listener on it while composed. It then hands drawing to one of three style
 * composables chosen by config.floatingBallStyleKA. Each style reads its size, colours, alpha,
 * border and SOC text from the shared FloatingWindowConfig state, so writes to that state
 * recompose it, and asks GetAlertColor for the border and text colour. The styles also start
 * looping effects that post SOC refresh events and heartbeats, and these loops can hide the bubble
 * by writing config.isShow.
 */
package com.cytador.kkbms.assistant.ui.float_

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import com.elvishew.xlog.XLog
import com.github.only52607.compose.window.dragFloatingWindow
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainActivity
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bFloatingWindow
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.util.Shake
import kotlinx.coroutines.delay

/**
 * 获取警报颜色
 * @param input 百分比字符
 * @param parentColor 默认颜色
 */
fun GetAlertColor(
    input: String,
    parentColor: Color,
    alertColorCritical: Color = Color(0xFF3489B0),
    alertColorGene: Color = Color(0xFFFA788E),
    alertAbsolute: Color = Color(0xFFF34E1E),
): Color {
    // Splits the charge range into bands around bConfig.urgentElectricityPercentage, and where
    // ranges touch the earlier when-branch wins. With 20, generalThreshold is 20 - 10 = 10 and
    // criticalSpan is 5. So 20..25 gives alertColorCritical, 10..19 gives alertColorGene, 0..9
    // gives alertAbsolute, and 26..100 or any other number gives parentColor.
    val percentage = bConfig.urgentElectricityPercentage
    // The removed half is rounded down by toInt, so an odd 15 loses 7 and leaves 8.
    val generalThreshold = percentage - (percentage * 0.5).toInt()
    val criticalSpan = (generalThreshold * 0.5).toInt()
    // Input that is not a plain whole number, such as an empty string or "50%", becomes -1. That
    // value misses every band and falls to parentColor.
    val inputNumber = input.toIntOrNull()?: -1
    return when (inputNumber) {
        in percentage..percentage + criticalSpan -> alertColorCritical
        in generalThreshold..percentage -> alertColorGene
        in 0..generalThreshold -> alertAbsolute
        in 0..100 -> parentColor
        else -> parentColor
    }
}

/**
 * 在Android浮窗上显示Composable(框架)
 */
@Composable
fun FloatingWindow(
    context: Context,
    config: FloatingWindowConfig =FloatingWindowConfig(),
    isShowFloatingWindowPreview: Boolean = false
) {
    // With no floating window (bFloatingWindow null), the composable returns before any state or
    // effect is created and draws nothing.
    val view = (bFloatingWindow ?:return).decorView
    val interactionSource = remember { MutableInteractionSource() }
    val previousFocus = remember { mutableStateOf<FocusInteraction.Focus?>(null) }
    val isFocused = remember { mutableStateOf(previousFocus.value != null) }
    val focusManager = LocalFocusManager.current

    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is FocusInteraction.Focus -> {
                    previousFocus.value = interaction
                    XLog.d("TAG", "FocusInteraction.Focus")
                    // Handle Focus interaction
                }

                else -> {
                    // Ignore other interactions
                }
            }
        }
    }

    // The effect is keyed on the decor view, so a new view gets its own listener. The listener
    // passes insets back unchanged, and onDispose detaches it when this composable leaves
    // composition or the view changes.
    DisposableEffect(view) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            insets
        }
        onDispose {
            ViewCompat.setOnApplyWindowInsetsListener(view, null)
        }
    }

    // "正常" maps to FloatingWindowNormal and "极客" to FloatingWindowGeeks. Any other value draws
    // nothing.
    when(config.floatingBallStyleKA.value){
        "正常" -> FloatingWindowNormal(context, config ,isShowFloatingWindowPreview )
        "极简" -> FloatingWindowMinimalist(context, config ,isShowFloatingWindowPreview )
        "极客" ->   FloatingWindowGeeks(context, config ,isShowFloatingWindowPreview )
    }

}

//极简浮窗
@Composable
fun FloatingWindowMinimalist(
    context: Context,
    config: FloatingWindowConfig =FloatingWindowConfig(),
    isShowFloatingWindowPreview: Boolean = false
) {

    // Everything below, the LaunchedEffect loops included, exists only while config.isShow is
    // true. When it turns false, the block leaves composition and its coroutines are cancelled.
    if (config.isShow.value) {
        val isSizeChanging = remember { mutableIntStateOf(0) }
        val isVisible = remember { mutableStateOf(false) }
        // The surface keeps backColor's RGB but always takes its alpha from config.alpha, so an
        // alpha written into backColor itself does not show here.
        val mixed_color = config.backColor.value.copy(alpha = config.alpha.value.toFloat())
        val float_Size = config.size.value.toInt()
        // Nothing in this function writes isSizeChanging, so endSize2 equals the configured size.
        // The sizeIn bounds then pin both sides to exactly that many dp.
        val endSize2 = float_Size + isSizeChanging.intValue


        val modifier =
            Modifier.sizeIn(minWidth = endSize2.dp, minHeight = endSize2.dp, maxWidth = endSize2.dp, maxHeight = endSize2.dp)
                .aspectRatio(1f).size(float_Size.dp)
                .clip(RoundedCornerShape(config.borderRadius.value.toInt().dp))
                .run {
                    // In preview the bubble is laid out in place without drag handling. Otherwise
                    // dragFloatingWindow lets the user move the floating window by dragging the
                    // bubble.
                    if (isShowFloatingWindowPreview) {
                        this
                    } else {
                        this.dragFloatingWindow()
                    }
                }

            val float_BorderWidth = config.borderWidth.value.toInt()
            // A tap does nothing in preview. Otherwise a tap records the click key through
            // Shake.set with 1200L, and a later tap made while Shake.has still reports that key
            // opens MainActivity, so opening takes two taps.
            Surface(
                onClick = {
                    if(isShowFloatingWindowPreview) return@Surface
                    if(Shake.has("Clikc::FloatingWindow::MainActivity")){
                        val intent = Intent(context, MainActivity::class.java)
                        // NEW_TASK is needed because the context may not be an Activity, and
                        // Android rejects startActivity from a non-Activity context without this
                        // flag.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }else Shake.set("Clikc::FloatingWindow::MainActivity",1200L)
                },
                modifier = modifier,
                shape = CircleShape,
                color = mixed_color,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = if(config.isShowFrame.value) null else BorderStroke(float_BorderWidth.dp, GetAlertColor(config.soc.value,config.parentColor.value).copy(alpha = config.alpha.value.toFloat())),
                interactionSource = null,

            ) {
                // The frame option replaces the coloured border (null above) with a white backdrop
                // that has BmsInfoMainConfig.socIcon drawn over it, both faded by config.alpha.
                // The SOC text from the next Box is drawn on top of them.
                if (config.isShowFrame.value){
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.White.copy(alpha = config.alpha.value.toFloat()))
                        ,
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(id = BmsInfoMainConfig.socIcon),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(1f),
                            alpha = config.alpha.value.toFloat()
                        )
                    }
                }
                Box(
                    modifier = Modifier.fillMaxSize(0.9f), contentAlignment = Alignment.Center// 组件居中
                ) {
                    // An empty SOC is shown as "000". The colour and the font-size check below
                    // still use the raw empty value, so it is drawn in parentColor at the unshrunk
                    // size.
                    val soc = config.soc.value.ifEmpty { "000" }

                    val textSize =
                        run {
                            // The base size is the bubble size minus its floored half minus 1. So
                            // 50 gives 24 sp and 45 gives 22 sp.
                            var size =  (float_Size - (float_Size/2) - 1).sp
                            // Only a framed three-character reading such as "100" is shrunk
                            // further. Size 60 gives 60 - 30 - 10 = 20 sp, size 50 gives 17 sp and
                            // size 35 gives 13 sp, while below 35 the base size stays.
                            if(config.isShowFrame.value && config.soc.value.length == 3){
                                if (float_Size >= 55)
                                    size = (float_Size - (float_Size /2) -10).sp
                                else if (float_Size >= 45)
                                    size = (float_Size - (float_Size /2) -8).sp
                                else if (float_Size >=35)
                                    size = (float_Size - (float_Size /2) -5).sp
                            }
                            size
                        }

                    val color = GetAlertColor(config.soc.value,config.parentColor.value).copy(
                        alpha = config.alpha.value.toFloat()
                    )
                    val style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = textSize,
                        fontWeight = FontWeight.Bold
                    )
                    // The text is kept to one line, and text too wide for the 90% box is cut with
                    // an ellipsis.
                    Text(
                        text = soc,
                        modifier = Modifier.padding(2.dp),
                        color = color,
                        overflow = TextOverflow.Ellipsis,
                        style = style,
                        maxLines = 1
                    )
                }

            }

        // Both loops below run only outside preview, with
        // bConfig.keepAlive.floatingBatteryIndicatorKA on and floatingAutoHideTime other than 31.
        // In this style the refresh loop shares that condition.
        if(!isShowFloatingWindowPreview && bConfig.keepAlive.floatingBatteryIndicatorKA && bConfig.keepAlive.floatingAutoHideTime != 31){
            LaunchedEffect(Unit) {
                while (true) {
                    // Every 5.5 s, for as long as this block stays composed, this posts a SOC
                    // refresh through LiveEvent.
                    delay(5500L)
                    LiveEvent.setSocFloatingWindowUpDate()
                }
            }
            LaunchedEffect(Unit) {
                // The first heartbeat waits 3 s, and after that one runs every 3 s.
                delay(3_000L)
                while (true) {
                    FloatingWindowConfig.postUIHeartbeat(config)
                    // While Shake reports the timeout_hide key, colour and visibility are left
                    // alone and only the heartbeat is posted.
                    if (!Shake.has("timeout_hide::FloatingWindow::MainActivity")) {
                        // On an even loopUIHeartbeatCount, backColor is rewritten with alpha 0.9;
                        // on an odd count it is kept. This changes only backColor's own alpha,
                        // because mixed_color replaces that alpha with config.alpha.
                        config.backColor.value =
                            if (config.loopUIHeartbeatCount % 2 == 0L) {
                                config.backColor.value.copy(alpha = 0.9f)
                            } else config.backColor.value
                        // Writing false here removes this whole block, the heartbeat loop
                        // included, and nothing in this function sets isShow back to true.
                        config.isShow.value = BmsInfoMainConfig.isFloatingWindowWorkingNormally()
                    }
                    delay(3_000L)
                }
            }
        }
    }
}

//“极客”样式浮窗
@Composable
fun FloatingWindowGeeks(
    context: Context,
    config: FloatingWindowConfig =FloatingWindowConfig(),
    isShowFloatingWindowPreview: Boolean = false
) {

    // This works like the minimalist style with four differences: the border is always drawn, no
    // backdrop or icon appears, the font size uses only the base formula, and the 5.5 s refresh
    // loop runs even in preview.
    if (config.isShow.value) {
        val isSizeChanging = remember { mutableIntStateOf(0) }
        val isVisible = remember { mutableStateOf(false) }
        val mixed_color = config.backColor.value.copy(alpha = config.alpha.value.toFloat())
        val float_Size = config.size.value.toInt()
        val endSize2 = float_Size + isSizeChanging.intValue


        // Same fixed square size, corner clip and preview-only drag exemption as the minimalist
        // style.
        val modifier =
            Modifier.sizeIn(minWidth = endSize2.dp, minHeight = endSize2.dp, maxWidth = endSize2.dp, maxHeight = endSize2.dp)
                .aspectRatio(1f).size(float_Size.dp)
                .clip(RoundedCornerShape(config.borderRadius.value.toInt().dp))
                .run {
                    if (isShowFloatingWindowPreview) {
                        this
                    } else {
                        this.dragFloatingWindow()
                    }
                }

            val float_BorderWidth = config.borderWidth.value.toInt()
            // The two-tap launch of MainActivity works as in the minimalist style. The border
            // colour comes from GetAlertColor for the raw SOC string, faded by config.alpha.
            Surface(
                onClick = {
                    if(isShowFloatingWindowPreview) return@Surface
                    if(Shake.has("Clikc::FloatingWindow::MainActivity")){
                        val intent = Intent(context, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }else Shake.set("Clikc::FloatingWindow::MainActivity",1200L)
                },
                modifier = modifier,
                shape = CircleShape,
                color = mixed_color,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = BorderStroke(float_BorderWidth.dp, GetAlertColor(config.soc.value,config.parentColor.value).copy(alpha = config.alpha.value.toFloat())),
                interactionSource = null,

            ) {
                Box(
                    modifier = Modifier.fillMaxSize(0.9f), contentAlignment = Alignment.Center// 组件居中
                ) {
                    val soc = config.soc.value.ifEmpty { "000" }
                    // The font size ignores the frame option, so size 50 gives 50 - 25 - 1 = 24 sp
                    // for any reading.
                    val textSize = (float_Size - (float_Size/2) - 1).sp
                    val color = GetAlertColor(config.soc.value,config.parentColor.value).copy(
                        alpha = config.alpha.value.toFloat()
                    )
                    val style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = textSize,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = soc,
                        modifier = Modifier,
                        color = color,
                        overflow = TextOverflow.Ellipsis,
                        style = style,
                        maxLines = 1
                    )
                }

            }
            // Unlike the heartbeat below, this refresh loop is not gated by preview or keep-alive
            // settings, so it runs whenever the bubble is shown.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(5500L)
                    LiveEvent.setSocFloatingWindowUpDate()
                }
            }
        // The heartbeat behaves as in the minimalist style: first after 3 s, then every 3 s. A
        // false from isFloatingWindowWorkingNormally removes this block and cancels both loops.
        if(!isShowFloatingWindowPreview && bConfig.keepAlive.floatingBatteryIndicatorKA && bConfig.keepAlive.floatingAutoHideTime != 31){
            LaunchedEffect(Unit) {
                delay(3_000L)
                while (true) {
                    FloatingWindowConfig.postUIHeartbeat(config)
                    if (!Shake.has("timeout_hide::FloatingWindow::MainActivity")) {
                        config.backColor.value =
                            if (config.loopUIHeartbeatCount % 2 == 0L) {
                                config.backColor.value.copy(alpha = 0.9f)
                            } else config.backColor.value
                        config.isShow.value = BmsInfoMainConfig.isFloatingWindowWorkingNormally()
                    }
                    delay(3_000L)
                }
            }
        }
    }
}

//“正常”样式浮窗
@Composable
fun FloatingWindowNormal(
    context: Context,
    config: FloatingWindowConfig = FloatingWindowConfig(),
    isShowFloatingWindowPreview: Boolean = false
) {

    // This lays out and behaves like FloatingWindowGeeks: always bordered, base font size, text
    // without padding, and refresh posting even in preview.
    if (config.isShow.value) {
        val isSizeChanging = remember { mutableIntStateOf(0) }
        val isVisible = remember { mutableStateOf(false) }
        val mixed_color = config.backColor.value.copy(alpha = config.alpha.value.toFloat())
        val float_Size = config.size.value.toInt()
        val endSize2 = float_Size + isSizeChanging.intValue


        val modifier =
            Modifier
                .sizeIn(minWidth = endSize2.dp, minHeight = endSize2.dp, maxWidth = endSize2.dp, maxHeight = endSize2.dp)
                .aspectRatio(1f).size(float_Size.dp)
                .clip(RoundedCornerShape(config.borderRadius.value.toInt().dp))
                .run {
                    if (isShowFloatingWindowPreview) {
                        this
                    } else {
                        this.dragFloatingWindow()
                    }
                }

        val float_BorderWidth = config.borderWidth.value.toInt()
        // Two taps open MainActivity outside preview. The border uses the alert colour of the raw
        // SOC string, faded by config.alpha.
        Surface(
            onClick = {
                if(isShowFloatingWindowPreview) return@Surface
                if(Shake.has("Clikc::FloatingWindow::MainActivity")){
                    val intent = Intent(context, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }else Shake.set("Clikc::FloatingWindow::MainActivity",1200L)
            },
            modifier = modifier,
            shape = CircleShape,
            color = mixed_color,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(float_BorderWidth.dp, GetAlertColor(config.soc.value,config.parentColor.value).copy(alpha = config.alpha.value.toFloat())),
            interactionSource = null,

            ) {
            Box(
                modifier = Modifier.fillMaxSize(0.9f), contentAlignment = Alignment.Center// 组件居中
            ) {
                val soc = config.soc.value.ifEmpty { "000" }
                // Size 40 gives 40 - 20 - 1 = 19 sp.
                val textSize = (float_Size - (float_Size/2) - 1).sp
                val color = GetAlertColor(config.soc.value,config.parentColor.value).copy(
                    alpha = config.alpha.value.toFloat()
                )
                val style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = textSize,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = soc,
                    modifier = Modifier,
                    color = color,
                    overflow = TextOverflow.Ellipsis,
                    style = style,
                    maxLines = 1
                )
            }
        }
        // This posts a SOC refresh every 5.5 s whenever the bubble is shown, preview included.
        LaunchedEffect(Unit) {
            while (true) {
                delay(5500L)
                LiveEvent.setSocFloatingWindowUpDate()
            }
        }
        // Outside preview and with the keep-alive flags set, heartbeats start 3 s after
        // composition and repeat every 3 s.
        if(!isShowFloatingWindowPreview && bConfig.keepAlive.floatingBatteryIndicatorKA && bConfig.keepAlive.floatingAutoHideTime != 31){
            LaunchedEffect(Unit) {
                delay(3_000L)
                while (true) {
                    FloatingWindowConfig.postUIHeartbeat(config)
                    if (!Shake.has("timeout_hide::FloatingWindow::MainActivity")) {
                        config.backColor.value =
                            if (config.loopUIHeartbeatCount % 2 == 0L) {
                            config.backColor.value.copy(alpha = 0.9f)
                        } else config.backColor.value
                        // Visibility follows isFloatingWindowWorkingNormally on each beat. Once it
                        // is false, this block leaves composition and both loops stop.
                        config.isShow.value = BmsInfoMainConfig.isFloatingWindowWorkingNormally()
                    }
                    delay(3_000L)
                }
            }
        }
    }
}
