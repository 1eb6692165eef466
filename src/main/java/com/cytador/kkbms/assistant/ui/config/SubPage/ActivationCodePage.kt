/*
 * Renders the activation-code section of the config page. It shows an input bound to InitPage's
 * shared registration-code state, a paste link, a submit button that appears only while bConfig
 * holds no code, a toggle that masks the input, and a device-list heading once a code is stored.
 * The input text, lock flag and mask flag live in InitPage state objects, so changes made here are
 * visible wherever those are read. Submitting first checks the code locally with KKKeyUtils, then
 * locks the input and passes the code to isNetKKey, whose callback writes the outcome into
 * bConfig.
 */
package com.cytador.kkbms.assistant.ui.config.SubPage

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.APP_COMMAND
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.initPage.InitPage
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorSoh
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.decodeBase64
import org.example.KKKeyUtils
import org.example.TypeNetKKey
import org.example.isNetKKey

@Composable
fun ShowActivationCodePage(strings: ConfigPageStrings = ConfigPageStrings()) {
    val context = LocalContext.current

    InitPage.RegistrationFlagModule()
    var isExpanded by remember { mutableStateOf<String?>(null) }


    Spacer(modifier = Modifier.height(35.dp))
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The placeholder and paste link depend on the lock flag. While it is locked, links is an
    // empty map, so no paste action is offered, and onValueChange ignores typing, so the field
    // shows the code but cannot change it.
    SingleInput(
        title = decodeBase64("5oKo55qE5rOo5YaM56CBIDo="),
        placeholder = if(InitPage.inputRegistrationCodeLock.value) decodeBase64("5b2T5YmN5r+A5rS756CB5Y+q6K+754q25oCB")
                    else  decodeBase64("e3vnspjotLTmv4DmtLvnoIF9fSAg5oKo5Y+v5Lul57uR5a6a5aSa5Liq6K6+5aSHKOa7peeUqOWPr+iDveiiq+WGu+e7kyk="),
        input = InitPage.inputRegistrationCode.value, isPassword = InitPage.inputRegistrationCodePassWord.value,
        links = if(InitPage.inputRegistrationCodeLock.value) emptyMap() else mapOf(decodeBase64("57KY6LS05r+A5rS756CB") to {
            val clipData = clipboardManager.primaryClip
            // Only the first clip item is read. A missing clip or an item without text yields an
            // empty string, which then clears the field.
            var pstr=clipData?.getItemAt(0)?.text?.toString() ?: ""
            // Keeps only ASCII letters, digits and hyphens; for example, " ab-12 中X" becomes
            // "ab-12X".
            val filteredText = pstr.replace(
                Regex("[^0-9a-zA-Z-]"),
                ""
            ) // 使用正则表达式移除空格、中文及特殊字符
            InitPage.inputRegistrationCode.value = filteredText
        }), onValueChange = {if(!InitPage.inputRegistrationCodeLock.value) { InitPage.inputRegistrationCode.value = it} } )

    run {
        // The submit button is composed only while bConfig.registrationCode is empty; once it is
        // non-empty, only the masked or unmasked field remains.
        if(bConfig.registrationCode.isEmpty()) {
            InitPage.inputRegistrationCodeLock.value=false
            if (!InitPage.inputRegistrationCodeLock.value) {
                Spacer(modifier = Modifier.height(10.dp))
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // onClick runs three gates in order. If Shake.isset with key "init to!!!!" and
                    // 1500 returns true, it shows a toast and returns. Next,
                    // KKKeyUtils.isValidateKKKey rejects an invalid code with a toast before any
                    // network call. Finally, the lock is set so the field stays fixed while
                    // isNetKKey handles the submitted value.
                    Button(
                        onClick = {
                            if(Shake.isset("init to!!!!",1500)){Toaster.show(decodeBase64("5bey57uP5Zyo546p5ZG955qE5aSE55CG6L6jISEhIOeojeetieeJh+WIuyEhIQ==") ); return@Button }
                            if (!KKKeyUtils.isValidateKKKey(InitPage.inputRegistrationCode.value))
                            { Toaster.show(decodeBase64("5o+Q5Lqk5LqG5LiA5Liq5peg5pWI55qE5r+A5rS756CB") );  return@Button  }
                            InitPage.inputRegistrationCodeLock.value=true
                            isNetKKey(InitPage.inputRegistrationCode.value, true) { r, m, through ->
                                if (r) {
                                    // When r is true, m is stored as the code, falling back to the
                                    // typed code if m is null. Trial time is cleared, the user is
                                    // marked registered and the series limit is set to 200. The
                                    // return skips the branch below.
                                    bConfig.trialStartTime = 0; bConfig.registrationCode = m ?: InitPage.inputRegistrationCode.value
                                    bConfig.registrationUser = true; bConfig.disableSensitiveAuthorizations=false;   bConfig.abnormalQualification = false; bConfig.batteriesSeriesJoinMax=200.toLong()
                                    return@isNetKKey
                                }
                                // When r is false, the outcome depends on through. Only
                                // TypeNetKKey.NetSuccess clears the stored code, sets
                                // abnormalQualification, sets the limit to 260 and calls stopApp.
                                // Any other value leaves bConfig unchanged.
                                if (through == TypeNetKKey.NetSuccess) {
                                    bConfig.trialStartTime = 0 //归0
                                    bConfig.registrationCode = ""
                                    bConfig.registrationUser = false
                                    bConfig.disableSensitiveAuthorizations=false  //启用 授权
                                    bConfig.abnormalQualification = true
                                    bConfig.batteriesSeriesJoinMax=260.toLong()
                                    IpcMain.appCommand.stopApp()
                                }
                            }
                        },
                        modifier = Modifier.height(45.dp).fillMaxWidth(0.85f).padding(top = 5.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors().copy(Color.Black, Color.White, ColorConfigPage.textTitleSecondly, Color.White)
                    ) {
                        Text("提交激活码")
                    }
                }
            }
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    Row(modifier = Modifier.fillMaxWidth().height(20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The checkbox and the label below both invert the same mask flag, which SingleInput reads
        // as isPassword, so either one toggles masking.
        Checkbox(checked = InitPage.inputRegistrationCodePassWord.value, onCheckedChange = {  InitPage.inputRegistrationCodePassWord.value = !InitPage.inputRegistrationCodePassWord.value
        }, colors = CheckboxDefaults.colors(checkedColor = ColorConfigPage.textFocus, uncheckedColor = ColorConfigPage.textTitleSecondly,checkmarkColor = Color.White), modifier = Modifier.scale(0.6f))
        Text("隐藏激活码内容", color = colorSoh, style = MaterialTheme.typography.labelMedium.copy(fontSize=12.sp), modifier = Modifier.clickable {    InitPage.inputRegistrationCodePassWord.value = !InitPage.inputRegistrationCodePassWord.value  } )
    }
    Spacer(modifier = Modifier.height(10.dp))
    run {
        // The device-list heading is shown only once a non-empty code is stored in bConfig.
        if (bConfig.registrationCode.length>0){
            SingleTitle(title = "设备列表", description = "这里是您激活码绑定的设备列表")
        }
    }

    Spacer(modifier = Modifier.height(200.dp))
}
