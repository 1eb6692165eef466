/*
 * Builds the settings sub-page for a push-notification service and its test send. The page reads
 * and writes `bConfig.pushPush` directly: the token field and the channel selector store each edit
 * into the config as soon as it happens. The test link calls `sendPushPushConfigTest`, which
 * checks the stored token first and only then sends a request through `PushPushAddManager`. The
 * request's callback text is shown as a toast on the main thread.
 */
package com.cytador.kkbms.assistant.ui.config.SubPage

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.util.SendMessage.PushPushAddManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//<editor-fold desc="#pushplus 推送加">
fun sendPushPushConfigTest(context: Context){
    // An empty token never reaches the sender; the user gets a toast asking them to configure one
    // instead.
    if(bConfig.pushPush.token.isNotEmpty()){
        // A token that contains a URL-like substring (a scheme such as http, https, ftp or file
        // followed by "://") is rejected, so a pasted link is never sent as the token.
        if(bConfig.pushPush.token.contains(Regex("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"))){
            Toast.makeText(
                context,
                "token包含链接",
                Toast.LENGTH_SHORT
            ).show()
        }else{
            PushPushAddManager(bConfig.pushPush.token).goSendPostRequest(null) {
                // The callback's thread isn't known here, so it hops onto the main dispatcher,
                // because toasts must be shown from the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    withContext(Dispatchers.Main) {
                        // Any exception from showing the toast, for example if the context is
                        // gone, is swallowed so the callback can't crash.
                        try {
                            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                        } catch (_: Exception) {
                        }
                    }
                }
            }
        }
    }else{
        Toast.makeText(context, "请先配置token", Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun PushPushConfigPage(strings:ConfigPageStrings){
    val context = LocalContext.current
    Spacer(modifier = Modifier.height(10.dp))
    Text("pushplus 推送加", color = ColorConfigPage.textTitle, style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold))
    Row(verticalAlignment = Alignment.Top) {
        // Splitting on "|" gives four segments. The second and fourth are wrapped in double
        // braces, so they become blue clickable links, and the braces are stripped before display.
        val tip = "支持|{{推送加}}|配置方式详见文档 : |{{配置方式}}".split("|")
        tip.forEach{
            val isButton = it.contains("{{") && it.contains("}}")
            val textColor = if(isButton) Color(0xFF336A98) else ColorConfigPage.textTitleSecondly
            val clickable = if(isButton) Modifier.clickable {
                // The match is on the whole braced segment, so changing the tip text without
                // updating these cases leaves the link inert.
                when(it){
                    "{{推送加}}" -> LiveEvent.sendOpenUrl("hhoy://www.pushplus.plus/")
                    "{{配置方式}}" -> LiveEvent.sendOpenUrl("hhoy://www.pushplus.plus/doc/extend/mp.html")
                }
            } else Modifier
            Text(text = it.replace("{{", "").replace("}}", ""), clickable, textColor, style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp))
        }
    }
    Text("如果微信公众号无法收到消息请到推送加后台添加实名认证\n推送加由苏州破壳网络科技有限公司提供，\n短信是收费项目由运营商与推送加收取，任何收费行为与本软件无关\n微信、短信、邮件、企业微信、、腾讯轻联、钉钉、飞书、bark、gotify、集简云等请在推送加后台配置", color = ColorConfigPage.textTitleSecondly, style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp))




    Spacer(modifier = Modifier.height(10.dp))
    // The field state is seeded from the config once and kept across recompositions.
    val tokenState = remember {  mutableStateOf(bConfig.pushPush.token) }
    SingleInput(Modifier.padding(vertical = 10.dp), strings, "你的token", "示例：0123456789abcdef0123456789abcdef", input=tokenState, singleLine = true) {
        // Input with a slash is treated as a pasted link. For example, "…?token=abc123/" becomes
        // "abc123". If the pattern doesn't match, such as "…token=abc123&x", replace returns the
        // input unchanged. The cleaned value is then pushed back into the field.
        if(it.contains("/")){
            // a pasted link: keep only the value after token=
            bConfig.pushPush.token = it.replace(Regex(".+token=([a-z0-9A-Z]+)([^a-z0-9A-Z]+)?$"), "$1")
            updateIfChanged(tokenState, bConfig.pushPush.token)
        }else{
            bConfig.pushPush.token = tokenState.value
        }
    }
    Spacer(modifier = Modifier.height(6.dp))
    Text("推送消息类型", color = ColorConfigPage.textTitle, style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold))
    val list = bConfig.pushPush.channelList
    // If the stored channel isn't in `channelList`, `indexOf` yields -1 as the initial selection.
    val indexState = remember {  mutableIntStateOf(list.indexOf(bConfig.pushPush.channel)) }
    Row(verticalAlignment = Alignment.Top) {
        Text("不同的客户端会有差异，可以点击", color = ColorConfigPage.textTitleSecondly, style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp))
        Text("测试发送",Modifier.clickable { sendPushPushConfigTest(context) }, Color(0xFF336A98), style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp))
        Text("再查看效果", color = ColorConfigPage.textTitleSecondly, style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp))
    }
    Spacer(modifier = Modifier.height(6.dp))
    // Only the chosen option is saved as the channel; the index argument is ignored.
    SingleChoiceSegmentedButton(selectedIndex=indexState, options=list) { _, it ->
        bConfig.pushPush.channel = it
    }
}
//</editor-fold>
