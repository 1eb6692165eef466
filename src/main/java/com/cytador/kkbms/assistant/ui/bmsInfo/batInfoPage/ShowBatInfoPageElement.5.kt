package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ui.Dialog.CardNFCWritesDataDialog
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveBtnItem
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle

/**
 * Compose building blocks for the battery info page: a confirm or cancel dialog and the shortcut
 * function list.
 */
object ShowBatInfoPageElement {

    /**
     * 警告弹窗
     * */
    @Composable
    fun AlertDialogExample(
        dialogTitle: String,
        dialogText: String,
        callBack: (Boolean) -> Unit
    ) {

        // Both the cancel button and a dismiss request from outside the dialog report false, so
        // callBack gets true only on confirm. The dialog stays on screen until the caller stops
        // composing it in response to callBack.
        AlertDialog(
            onDismissRequest = {
                callBack(false)
            },
            confirmButton = {
                TextButton(onClick = { callBack(true) }) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { callBack(false) }) {
                    Text("取消")
                }
            },
            title = {
                Text(text = dialogTitle)
            },
            text = {
                Text(text = dialogText)
            },
        )
    }

    @Composable
    fun ShortcutsFunList(strings: BmsInfoStrings) {
        val context = LocalContext.current
        // The content takes 85% of the available width, with 15dp padding on every side.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This full-width inner column lets the title align to the start while the items below
            // stay centred.
            Column(
                modifier = Modifier.fillMaxWidth(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SingleTitle("快捷功能", "包含了一些 电池/KK 功能操作")
            }
            Spacer(modifier = Modifier.height(20.dp))
            HorizontalDivider(
                thickness = 1.dp,
                color = Color(0xBEC4C4C4)
            )
            Spacer(modifier = Modifier.height(20.dp))

            DescriptiveSwitchItem(
                DescriptiveBtnItem(
                    "--",
                    "写入到NFC标签", "将此电池信息写入到NFC，手机靠近标签立刻连接", R.drawable.ic_mingcute_nfc_line
                ),
                {
                    // The flag is set before the dialog is shown, so it is already true when the
                    // dialog opens.
                    Config.writeToNfcNow.set(true)
                    CardNFCWritesDataDialog.show()
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            DescriptiveSwitchItem(
                DescriptiveBtnItem(
                    "--",
                    "重启助手", "快捷重启助手", R.drawable.ic_comd_shutdown
                ),
                {
                    IpcMain.appCommand.restartApp(1500)
                }
            )
        }
    }
}
