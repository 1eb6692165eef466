/*
 * Renders the screen shown after repeated connection attempts to a battery device have been
 * refused: a page body listing likely causes and a separate bottom bar with two recovery buttons.
 * The two composables share no state, and each is placed by whatever screen calls it. The bottom
 * bar takes its actions as lambdas whose defaults call into BmsInfoMainConfig and IpcMain. The
 * body builds its cause list from a map of headings to sub-items and draws each entry as bulleted
 * rows, so changing the text only means editing that map.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

object SubContFailed {
    const val ID = "sub_cont_failed"

    /**
     * Stacks two identical-size buttons. The default onClick reads BmsInfoMainConfig.macAddress
     * only when the button is pressed, not when the bar is composed, so it always passes the
     * address current at tap time to stopGhostBt.
     */
    @Composable
    fun ShowBottomBar(
        onClick: () -> Unit = { BmsInfoMainConfig.stopGhostBt(BmsInfoMainConfig.macAddress) },
        onRestart: () -> Unit = { IpcMain.appCommand.restartApp() }
    ) {
        // The navigation-bar inset is applied first and the 10dp padding is added on top of it, so
        // the buttons stay above the system bar. For example, a 48dp bar gives 58dp of bottom
        // space.
        Column(
            Modifier
                .padding(
                    bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                )
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The button takes 80% of the Box width. The 5dp top padding comes after the 55dp
                // height, so it eats into that height rather than adding to it.
                Button(
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = Color.Black,
                        contentColor = Color.White,
                        disabledContainerColor = ColorConfigPage.textTitleSecondly,
                        disabledContentColor = Color.White
                    ),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .height(55.dp)
                        .fillMaxWidth(0.8f)
                        .padding(top = 5.dp),
                    onClick = { onClick() },
                ) {
                    // The label asks the user to disconnect the current connection.
                    Text("断开当前连接")
                }
            }
            Spacer(modifier = Modifier.height(15.dp))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Same size and shape as the first button, so the two line up. Its click goes to
                // onRestart, which by default asks IpcMain.appCommand to restart the app.
                Button(
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = Color(0xFF6E98BD),
                        contentColor = Color(0xFFFFFFFF),
                        disabledContainerColor = Color(0xFFF5F5F5),
                        disabledContentColor = Color(0xFF929292)
                    ),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .height(55.dp)
                        .fillMaxWidth(0.8f)
                        .padding(top = 5.dp),
                    onClick = { onRestart() },
                ) {
                    Text("重启APP")
                }
            }
            // Extra space below the last button keeps it from sitting flush against the inset
            // padding.
            Spacer(modifier = Modifier.height(30.dp))
        }
    }

    /**
     * Fills the available space and centres its content vertically, while aligning each row to the
     * start edge. isShowDog only controls whether the illustration is drawn above the text.
     */
    @Composable
    fun ShowSubPageContFailed(
        isShowDog: Boolean = true,
    ) {
        val context = LocalContext.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            if (isShowDog) {
                // offset draws the image 20dp higher without changing its measured size, so the
                // headline below keeps its position.
                Box(
                    modifier = Modifier
                        .offset(y = (-20).dp)
                        .fillMaxWidth(1f),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // The image takes 60% of the width, and TopCenter alignment centres it
                    // horizontally. It has no content description, so accessibility services skip
                    // it.
                    Image(
                        painter = painterResource(R.drawable.ic_dog), contentDescription = null,
                        modifier = Modifier.fillMaxWidth(0.6f)
                    )
                }
            }
            // The headline says several connection attempts were refused by the device. The
            // explicit newline forces the break at the comma instead of leaving it to wrapping.
            Text(
                modifier = Modifier,
                text = "已经为您尝试连接多次，\n" +
                        "但设备拒绝接入",
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(30.dp))
            Text(
                text = "可能是以下问题导致的",
                color = Color(0xFF999999),
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // mapOf keeps insertion order, so the causes render exactly in the listed order. A
            // duplicate key would keep the earlier entry's position but show only the later value.
            // An empty list, as in the second entry, renders a heading with no sub-items.
            val lists = mapOf<String , List<String>>(
                "电池被 其他设备/程序 连接了如：" to listOf("上位机 / 外接蓝牙 /  外接电量表","其他手机","小程序", "未断开上次连接(等待约一分钟内)"),
                "正在尝试连接非适配的设备" to emptyList(),
                "蓝牙令牌过期(重新打开APP可以解决)" to listOf("您打开/关闭了蓝牙开关","APP运行太久令牌失效")
            )
            // Each entry emits a heading row, then one row per sub-item, then a 10dp gap. With
            // three entries that adds 30dp of gaps in total.
            lists.forEach { (t, list) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A 5sp dot serves as the first-level bullet. The CenterVertically alignment
                    // lines it up with the middle of the heading text, even when that text wraps
                    // to two lines.
                    Text(
                        text = "●",
                        color = Color(0xFF999999),
                        fontSize = 5.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        text = t,
                        color = Color(0xFF999999),
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                list.forEach {item->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The 13dp indent shifts sub-items right of the heading bullet. The
                        // smaller 3sp dot then marks them as the second level.
                        Spacer(Modifier.width(13.dp))
                        Text(
                            text = "●",
                            color = Color(0xFF999999),
                            fontSize = 3.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.width(5.dp))
                        // Sub-item text is capped at two lines and ellipsized, like the headings,
                        // so long entries cannot push the rest of the list off screen.
                        Text(
                            text = item,
                            color = Color(0xFF999999),
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // The gap goes after each heading's sub-items, so it separates groups rather than
                // individual rows.
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}
