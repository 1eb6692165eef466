/*
 * Renders a settings page for a webhook push robot and writes every edit straight into the shared
 * bConfig.workWeChat object. The URL field stores into urlWX on each change, and the segmented
 * buttons store the message type into messageTypeWX. The message type is also mirrored in a
 * remembered state that decides whether the @all switch appears and which sample image is drawn.
 * Tapping the inline test text calls sendWeComConfigTest, which reads the saved URL and type back
 * from bConfig, so the test always reflects the current edits.
 */
package com.cytador.kkbms.assistant.ui.config.SubPage

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WeComConfigPage(
    strings: ConfigPageStrings,
    placeHolder: String = "示例：hhoy://qyapi-weixin.../send?key=xxx (参见本页末尾帮助)",
    label: String = "企微机器人WebHook地址",
    urlContentMutable: MutableState<String> = mutableStateOf(bConfig.workWeChat.urlWX),
    keyUUIDMutable: MutableState<String> = mutableStateOf("")
){
    // Test Message Will Use Context
    val context = LocalContext.current

    // URL input
    SingleInput(Modifier.padding(top = 10.dp, bottom = 10.dp), strings,
        label, placeHolder,
        keyUUIDMutable, urlContentMutable, onValueChange = {
        bConfig.workWeChat.urlWX = it
    })

    // 推送消息类型
    SingleTitle("推送消息类型",
        "不同的客户端会有差异 例如微信(个人)只能收卡片和文本")
    Spacer(Modifier.height(6.dp))

    // Seeded once from the saved type and remembered across recompositions; it controls the @all
    // section and the preview image below.
    val choiceContentMutable = remember { mutableStateOf(bConfig.workWeChat.messageTypeWX) }
    val messageTypeStr = listOf("纯文本", "卡片", "Markdown", "图片")
    // Maps the saved type label to its button index, for example "卡片" gives 1. A stored value not
    // in the list gives -1 from indexOf.
    val messageTypeMutable = remember { mutableIntStateOf(messageTypeStr.indexOf(choiceContentMutable.value)) }
    SingleChoiceSegmentedButton(null, messageTypeStr, messageTypeMutable) { selectIndex, selectedValue ->
        CoroutineScope(Dispatchers.IO).launch {

            // The state write is sent to the main thread. The config write below runs at once in
            // the callback, so bConfig is updated before this state changes.
            withContext(Dispatchers.Main) {
                choiceContentMutable.value = selectedValue
            }
        }
        bConfig.workWeChat.messageTypeWX = selectedValue
    }

    // 推送消息类型 tips
    Text(
        text = "推送消息类型",
        color = ColorConfigPage.textTitle,
        style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold)
    )
    // Lays out the tip as one line of text with a tappable middle segment.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "不同的客户端会有差异，可以点击",
            color = ColorConfigPage.textTitleSecondly,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
        )
        Text(
            text = "测试发送",
            modifier = Modifier
                .clickable {
                    // Uses the context captured at composition time so the result toasts can be
                    // shown from the later callback.
                    sendWeComConfigTest(context)
                },
            color = Color(0xFF336A98),
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
        )
        Text(
            text = "再查看效果",
            color = ColorConfigPage.textTitleSecondly,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)
        )
    }
    Spacer(Modifier.height(6.dp))

    // @All
    if(choiceContentMutable.value == "纯文本"){
        // This block is only composed while the plain-text type is selected.
        Spacer(Modifier.height(6.dp))
        // Seeded from the saved flag; remember keeps the toggle stable while the block stays
        // composed.
        val allAtStatus = remember { mutableStateOf(bConfig.workWeChat.atAllWX) }

        // The outer call renders the item that the inner constructor describes; the callback
        // persists each toggle into atAllWX.
        DescriptiveSwitchItem(strings,
            DescriptiveSwitchItem("weComConfigUrl::At::ALL", "@所有人",
                "开关打开时将会@所有人",
                allAtStatus,
                R.drawable.ic_mac) { newValue, item ->
                bConfig.workWeChat.atAllWX = newValue
            }
            )
        // Spacing after the switch is added only when the switch itself is shown.
        Spacer(Modifier.height(15.dp))
    }

    // 消息模板样例
    Image(
        painter = when(choiceContentMutable.value){
            "纯文本" -> painterResource(R.drawable.im_we_com_text)
            "卡片" -> painterResource(R.drawable.im_we_com_news)
            "Markdown" -> painterResource(R.drawable.im_we_com_markdown)
            "图片" -> painterResource(R.drawable.im_we_com_images)
            else -> painterResource(R.drawable.im_we_com_text)
        },
        contentDescription = null,
        modifier = Modifier.height(200.dp),
        contentScale = ContentScale.FillHeight
    )

    // 使用帮助
    Spacer(Modifier.height(35.dp))
    // Words wrapped in double braces are matched by name to the keys in tagCallBack, and tapping
    // one sends an open-url event.
    SingleTitle("使用帮助",
        listOf("示例：hhoy://qyapi-weixin.../send?key=xxx", "① {{下载企业微信}} 并注册绑定 ", "② 具体教程见 {{如何设置群机器人}} 将HOOK地址复制粘贴到输入框", "此服务由深圳腾讯计算机有限公司提供，请自行参见其协议")
    , tagCallBack = mapOf(
            Pair("下载企业微信", { LiveEvent.sendOpenUrl("hhoy://work.weixin.qq.com/ ") }),
            Pair("如何设置群机器人", { LiveEvent.sendOpenUrl("hhoy://open.work.weixin.qq.com/help2/pc/14931") }),
        ))
}
/**
 * Checks the saved webhook URL, then asks the config object to send a test message and reports the
 * outcome in a toast.
 */
fun sendWeComConfigTest(context: Context) {
    // An empty URL stops here, before the format check runs.
    if(bConfig.workWeChat.urlWX.isEmpty()) {
        Toast.makeText(context, "请先配置WebHook地址", Toast.LENGTH_SHORT).show()
        return
    }
    if(!"^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"
            .toRegex().containsMatchIn(bConfig.workWeChat.urlWX)) {
        Toast.makeText(context, "WebHook地址不符合URL格式", Toast.LENGTH_SHORT).show()
        return
    }
    // 发送测试消息
    bConfig.workWeChat.sendTestMessageWX { it,error ->
        CoroutineScope(Dispatchers.IO).launch {
            // Toasts must be shown on the main thread, but the send callback may arrive on another
            // thread.
            withContext(Dispatchers.Main) {
                // Any exception thrown while showing the toast is caught and dropped, so the
                // result is then not reported.
                try {
                    // A null error counts as success, and the first callback value is shown in the
                    // message.
                    if(null == error){
                        Toast.makeText(context,
                            "发送成功  <$it>",
                            Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "发送失败 <$error>", Toast.LENGTH_SHORT).show()
                    }
                } catch (_:Exception){}
            }

        }
    }
}
