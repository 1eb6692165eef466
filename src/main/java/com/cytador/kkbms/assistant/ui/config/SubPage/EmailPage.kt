/*
 * Builds the email settings screen and a test-send helper. EmailConfigPage reads and writes the
 * shared bConfig.mail fields directly. The segmented button sets the channel, and also updates the
 * remembered selectChannelIndex state so the help lines and example descriptions switch with it.
 * The three inputs write account, token and sendAccount on each edit. Help text is drawn line by
 * line through SyntacticSugarStatements, which turns inline link markup into clickable text.
 * sendEmailTest checks the stored account and token before calling SendEmail.sendMail, so the
 * fields edited on this page must be filled first.
 */
package com.cytador.kkbms.assistant.ui.config.SubPage

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

import unnamed.SendEmail

/**
 * Checks in order for an empty account, a badly formed account and an empty token; the first
 * failure shows a toast and returns without sending anything.
 */
fun sendEmailTest(context : Context){
    if (bConfig.mail.account.isEmpty()){
        Toast.makeText(context, "请先配置邮箱账号", Toast.LENGTH_SHORT).show()
        return
    }

    // Anchored at both ends, so the whole account must fit: word characters optionally joined by
    // -, + or ., then @, then word-character domain segments.
    val emailRegex = Regex("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*.\\w+([-.]\\w+)*$")
    if (!emailRegex.containsMatchIn(bConfig.mail.account)) {
        Toast.makeText(context, "邮箱格式不符合规范", Toast.LENGTH_SHORT).show()
        return
    }

    if (bConfig.mail.token.isEmpty()){
        Toast.makeText(context, "请先配置邮箱密码", Toast.LENGTH_SHORT).show()
        return
    }
    // The toast after this call only reports that the request was made; the outcome has to be
    // checked in the mailbox.
    SendEmail.sendMail()
    Toast.makeText(context, "已发送请求 请到指定邮箱查询结果，如果不存在请检查垃圾箱", Toast.LENGTH_SHORT).show()
}

// Renders each line, turning "{{label}}@http(s)://url" segments into clickable links
@Composable
fun SyntacticSugarStatements(
    sugarText: String,
) {
    // Each line gets its own Row followed by a 4 dp spacer.
    val lines = sugarText.split("\n")
    lines.forEach { line ->
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top

        ) {
            val linkPattern = "\\{\\{(.+?)\\}\\}@(https?://[^\\s\\)]+)".toRegex()
            val matches = linkPattern.findAll(line)
            var lastIndex = 0
            // A line with no match is drawn as a single plain Text.
            if (!matches.any()) {
                Text(
                    line,
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
                    color = ColorConfigPage.textTitleSecondly
                )
            } else {
                matches.forEach { match ->
                    val start = match.range.first
                    // range.last is inclusive, so adding 1 gives the exclusive end, which becomes
                    // the next substring start.
                    val end = match.range.last + 1
                    // This is the text between the previous match end (0 for the first match) and
                    // this match; it is skipped when empty, for example when two links sit next to
                    // each other.
                    val textBefore = line.substring(lastIndex, start)
                    val linkText = match.groupValues[1]
                    val url = match.groupValues[2]
                    if (textBefore.isNotEmpty()) {
                        Text(
                            textBefore,
                            style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
                            color = ColorConfigPage.textTitleSecondly
                        )
                    }
                    Text(
                        linkText,
                        modifier = Modifier.clickable {
                            // The click hands the URL captured for this match to LiveEvent rather
                            // than opening it here.
                            LiveEvent.sendOpenUrl(url)
                        },
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
                        color = Color(0xFF336A98)
                    )

                    lastIndex = end
                }

                // Whatever follows the last match is drawn after it in the same Row.
                if (lastIndex < line.length) {
                    val trailingText = line.substring(lastIndex)
                    Text(
                        trailingText,
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp),
                        color = ColorConfigPage.textTitleSecondly
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
    }
}

/**
 * Each value shown is read from bConfig.mail when first remembered and written back on every
 * change, so there is no separate save step.
 */
@Composable
fun EmailConfigPage(
    strings: ConfigPageStrings,
    ) {
    val context = LocalContext.current
    val commonTextStyle = MaterialTheme.typography.labelMedium.copy(fontSize = 10.sp)


    Spacer(Modifier.height(10.dp))
    Text("配置邮箱", style = MaterialTheme.typography.titleMedium.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    ), color = ColorConfigPage.textTitle)
    Spacer(Modifier.height(10.dp))

    Text("支持 QQ邮箱 , 163邮箱 等...主流邮箱",
        style = commonTextStyle, color = ColorConfigPage.textTitleSecondly)

    // Holds a channel name, not an index; the help text and both example descriptions switch on
    // it.
    val selectChannelIndex = remember {mutableStateOf(bConfig.mail.channel)}
    Spacer(Modifier.height(10.dp))
    // The starting selection is the stored channel's position in channelList, or -1 if it is not
    // in the list. The callback stores the chosen item in bConfig and passes it to updateIfChanged
    // so the dependent text follows.
    SingleChoiceSegmentedButton(null,bConfig.mail.channelList, remember { mutableIntStateOf(bConfig.mail.channelList.indexOf(bConfig.mail.channel)) }, {
        _, item ->
        bConfig.mail.channel = item
        selectChannelIndex.updateIfChanged(item)
    })

    Spacer(Modifier.height(10.dp))
    // Any channel name not listed, including an empty one, falls to the generic else text.
    val helpText = when(selectChannelIndex.value) {
        "微软" -> "账号指的您的 邮箱 例如: outlook@live.com  xxx@outlook.com  xxx@hotmail.com\n您需要开启({{IMAP}}@hhoy://support.microsoft.com/zh-cn/office/outlook-com-%E7%9A%84-pop-imap-%E5%92%8C-smtp-%E8%AE%BE%E7%BD%AE-d088b986-291d-42b8-9564-9c414e2aa040) 密码为您的 Microsoft 帐户密码。"
        "网易" -> "账号指的您的 邮箱 例如: 163@163.com  , xxx@126.com \n密码指的是 授权码({{IMAP}}@hhoy://help.mail.163.com/faqDetail.do?code=d7a5dc8471cd0c0e8b4b8f4f8e49998b374173cfe9171305fa1ce630d7f67ac25ef2e192b234ae4d)  \nIMAP如: aaofiouhostajaah (他与您的密码不同)"
        "腾讯" -> "账号指的您的 邮箱  \n密码指的是 授权码({{IMAP}}@wx.mail.qq.com/list/readtemplate?name=app_intro.html#/agreement/authorizationCode) \nIMAP如: aaofiouhostajaah (他与您的密码不同)"
        "运营商" -> "账号指的您的 邮箱 例如: dianxin@189.cn(电信) xxx@wo.cn(联通) xxx@139.cn(移动) \n密码指的是 授权码({{移动}}@hhoy://help.mail.10086.cn/statichtml/1/Content/3620.html ,{{联通}}@hhoy://mail.wo.cn ,{{电信}}@hhoy://www.blog.example/104-dianxin-189youxiang-telecom-personal-mailbox/ ) \nIMAP如: aaofiouhostajaah (他与您的密码不同)"
        else -> "账号指的您的 邮箱 例如: admin@mail.example \n密码是 密码/授权码   如: 123456"
    }
    // Lines are split here, so each SyntacticSugarStatements call receives a single line.
    helpText.split("\n").forEach { item ->
        SyntacticSugarStatements(item)
    }


    Spacer(Modifier.height(10.dp))
    SingleInput(
        modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
        strings = strings,
        title = "发送邮箱用户名",
        description = when(selectChannelIndex.value){
            "微软" -> "示例：xxx@live.com  xxx@outlook.com  xxx@hotmail.com"
            "网易" -> "示例：xxx@163.com  xxx@126.com"
            "腾讯" -> "示例：xxx@qq.com  xxx@foxmail.com"
            "运营商" -> "示例：xxx@189.cn(电信) xxx@wo.cn(联通) xxx@139.cn(移动)"
            else -> "示例：xxx@mail.example"
        },
        input = remember {mutableStateOf(bConfig.mail.account)},
        singleLine = true,
        onValueChange = {
            bConfig.mail.account = it
        }
    )

    Spacer(Modifier.height(6.dp))
    // Marked as a password field; it holds the token that sendEmailTest requires to be non-empty.
    SingleInput(
        modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
        strings = strings,
        title = "此邮箱的授权码(IMAP)",
        description = "示例：aaofiouhostajaah",
        isPassword = true,
        input = remember {mutableStateOf(bConfig.mail.token)},
        onValueChange = {
            bConfig.mail.token = it
        }
    )

    Spacer(Modifier.height(6.dp))
    // Written to sendAccount; the title says it may be left empty, and nothing on this page
    // validates it.
    SingleInput(
        modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
        strings = strings,
        title = "接收邮件的邮箱(允许为空)",
        description = when(selectChannelIndex.value){
            "微软" -> "示例：xxx@live.com  xxx@outlook.com  xxx@hotmail.com"
            "网易" -> "示例：xxx@163.com  xxx@126.com"
            "腾讯" -> "示例：xxx@qq.com  xxx@foxmail.com"
            "运营商" -> "示例：xxx@189.cn(电信) xxx@wo.cn(联通) xxx@139.cn(移动)"
            else -> "示例：xxx@mail.example"
        },
        input = remember {mutableStateOf(bConfig.mail.sendAccount)},
        singleLine = true,
        onValueChange = {
            bConfig.mail.sendAccount = it
        }
    )
}
