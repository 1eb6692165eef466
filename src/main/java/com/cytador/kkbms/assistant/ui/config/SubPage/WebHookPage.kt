/*
 * Builds the WebHook settings screen and a test-send helper, both reading and writing the shared
 * bConfig.webHook object. The two SingleInput fields and the segmented button write every change
 * straight into bConfig, and SendWebHookConfigTest reads those same fields when called, so it
 * sends whatever the page currently holds. The test picks GET or POST from webHookType, hands the
 * URL and template to WebHookManager, and shows the string its callback returns in a Toast on the
 * main dispatcher.
 */
package com.cytador.kkbms.assistant.ui.config.SubPage

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.util.SendMessage.WebHookManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends one request with the current settings; webHookType must equal "GET" or "POST" exactly,
 * since any other value matches neither branch and nothing is sent.
 */
fun SendWebHookConfigTest(context: Context) {
    // An empty URL stops here with a Toast, before any WebHookManager is created.
    if (bConfig.webHook.webHookUrl.isEmpty()) {
        Toast.makeText(context, "请先配置WebHook地址", Toast.LENGTH_SHORT).show()
        return
    }
    val webHookManager = WebHookManager(bConfig.webHook.webHookUrl, bConfig.webHook.messageFormat)
    if(bConfig.webHook.webHookType == "GET") {
        // The callback switches to Dispatchers.Main before showing the Toast, and any exception
        // from Toast is swallowed so it cannot escape the coroutine.
        webHookManager.Get { string ->
            CoroutineScope(Dispatchers.IO).launch {
                // 切换到主线程
                withContext(Dispatchers.Main) {
                    try {
                        Toast.makeText(context, string, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // 忽略异常
                    }
                }
            }
        }
    }
    if(bConfig.webHook.webHookType == "POST") {
        // Same pattern as GET, using post and the same URL and template.
        webHookManager.post { string ->
            CoroutineScope(Dispatchers.IO).launch {
                // 切换到主线程
                withContext(Dispatchers.Main) {
                    // 在主线程中更新UI
                    try {
                        Toast.makeText(context, string, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // 忽略异常
                    }
                }
            }
        }
    }
}

/**
 * WebHook 配置页
 * dependencies：bConfig
 *
 */

@Composable
fun WebHookConfigPage(strings: ConfigPageStrings){
    val context = LocalContext.current
    Spacer(modifier = Modifier.height(10.dp))
    // remember seeds the field from bConfig only once; each edit is written back to bConfig at
    // once, with no separate save step.
    SingleInput(
        modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
        strings,
        title = "服务器链接",
        description = "示例：hhoy://qq.com/?key=xxx&message={{内容}} 限长1024(ascii)\n" +
                "TODO：POST 不包含{{内容}}将以body方式发送",
        input = remember { mutableStateOf(bConfig.webHook.webHookUrl) },
        onValueChange = { bConfig.webHook.webHookUrl = it }
    )
    Spacer(modifier = Modifier.height(6.dp))
    // Multi-line, 200dp high and selectable so the sample template text can be copied.
    SingleInput(
        modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
        strings,
        title = "发送内容模版(选填)",
        description = "示例：{\"data\":\"{{消息全量}}\",\"send\":true,\"msgtype\":\"text\"}\n\n" +
                "消息变量: \n{{百分比}}  {{容量}}  {{电流}}  {{实时评价}}\n" +
                "{{电压}}  {{状态}}  {{信号}}  {{低电布尔}}\n" +
                "{{电源}} {{标题}}  {{消息全量}}\n\n" +
                "TODO: (长按复制) 如果格式不是json将会使用URLEncoded编码",
        selectable = true,
        singleLine = false,
        height = 200.dp,
        input = remember { mutableStateOf(bConfig.webHook.messageFormat) },
        onValueChange = { bConfig.webHook.messageFormat = it }
    )
    // The start index is indexOf the stored type, which gives -1 if it is not in webHookTypeList;
    // the chosen value string is stored and the index is ignored.
    SingleChoiceSegmentedButton(
        options = bConfig.webHook.webHookTypeList,
        selectedIndex = remember { mutableIntStateOf(bConfig.webHook.webHookTypeList.indexOf( bConfig.webHook.webHookType)) },
        onValueChange = { index, value -> bConfig.webHook.webHookType = value}
    )
}
