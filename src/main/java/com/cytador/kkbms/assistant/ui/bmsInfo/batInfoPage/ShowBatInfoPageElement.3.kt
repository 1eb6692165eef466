package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem

@SuppressLint("UnrememberedMutableState")
object ShowBatInfoPageElement {

    /**
     * 选中条目
     */
    @Composable
    fun showSelectedBtn(
        selectedBtn: TowerBmsBusModelItem,
        showSubPage: Boolean,
        selectedBtnType: String,
        isClickDanger:MutableState<Boolean>,
    ){
        Column(
            modifier = Modifier.fillMaxWidth(fraction = 1F),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = selectedBtn.name+" (${selectedBtn.type})",
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = selectedBtn.description,
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp
                )
            )

            // Over 20 means the device is offline: the level text is replaced by a refusal notice,
            // and the color condition below uses the same threshold, so both must change together.
            Text(
                text = if(BmsInfoMainConfig.stagnantTime > 20) "🚫当前设备已离线，拒绝执行指令" else selectedBtn.levelDescription,
                color = if(BmsInfoMainConfig.stagnantTime > 20) Color(0xffca7e7e)
                else when (selectedBtn.level) {
                    // Levels 0 to 3 map to green, blue, yellow and red. Any other level falls
                    // through to the same red as level 3 and the offline notice.
                    0 -> Color(0xff85ca7e)
                    1 -> Color(0xff7ebad4)
                    2 -> Color(0xffcab97e)
                    3 -> Color(0xffca7e7e)
                    else -> Color(0xffca7e7e)
                },
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp
                )
            )
        }
        Spacer(modifier = Modifier.height(10.dp))

        // Only items at level 3 or above get the consent checkbox. Lower levels show no checkbox
        // and leave userSubmissionAuth untouched.
        if (selectedBtn.level >= 3){
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each toggle writes both the UI state and the device's userSubmissionAuth,
                // keeping the checkbox and the device-side flag in step.
                Checkbox(
                    checked = isClickDanger.value,
                    onCheckedChange = { tmp ->
                        isClickDanger.value = tmp
                        BmsInfoMainConfig.device.basedRs485.userSubmissionAuth = tmp
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = ColorConfigPage.textFocus,      // 选择状态的颜色
                        uncheckedColor = ColorConfigPage.textTitleSecondly,   // 未选择状态的颜色
                        checkmarkColor = Color.White      // 勾选标记的颜色
                    )
                )
                Text(
                    text = "我有处理此风险的能力,同意执行，修改参数照成的一切后果由修改方承担",
                    style = TextStyle(
                        color = Color(0xff666666),
                        fontSize = 11.sp
                    )
                )
            }
        }


        // A sub-page item with no data shows no action buttons, but the sub-page content below is
        // still rendered.
        if (showSubPage && selectedBtn.data == null) {

        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A switch item gets off/on buttons only when the command for the opposite state exists
                val hasSwitchBtn = selectedBtn.switch != null &&
                    TowerBmsBusModelItem.getBtn(
                        selectedBtnType,
                        selectedBtn.className,
                        !(selectedBtn.switch ?: false)
                    ) != null
                // Without a usable opposite-state command, a single execute button is shown. It
                // looks up the command with a null switch.
                if (!hasSwitchBtn) {
                    Button(
                        onClick = {
                            // 允许发送指令
                            if (!BmsInfoSubPageDataConfig.isNext(selectedBtn, selectedBtnType)) {
                                // When isNext refuses, nothing is sent. Any message to the user
                                // has to come from isNext itself, since no toast is shown here.
                                return@Button
                            }
                            TowerBmsBusModelItem.getBtn(
                                selectedBtnType,
                                selectedBtn.className,
                                null
                            )?.let {
                                // The looked-up command must match the selected item's type and
                                // className and carry no switch. Otherwise it is refused rather
                                // than sending a different command. A null lookup result sends
                                // nothing and shows no message.
                                if (it.type != selectedBtnType ||
                                    it.className != selectedBtn.className ||
                                    it.switch != null
                                )
                                {
                                    Toaster.show("程序内部出错，执行请求被拒绝")
                                    return@let
                                }
                                // A null error in the callback means success. Any non-null error
                                // is shown with its message.
                                sendRs485Command(it) { error ->
                                    if (error != null) {
                                        Toaster.show("执行失败：${error.message}")
                                    } else {
                                        Toaster.show("执行成功")
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .height(45.dp)
                            .weight(1F)
                            .padding(top = 5.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors()
                            .copy(
                                // 背景颜色
                                containerColor = ColorConfigPage.textFocus,
                                // 前景色（文字）颜色
                                contentColor = ColorConfigPage.blank,
                                // 禁用时的背景色
                                disabledContainerColor = ColorConfigPage.textTitleSecondly,
                                // 禁用时的文字色
                                disabledContentColor = Color.White,
                            )
                    ) {
                        Text(
                            text = "执行",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp
                            )
                        )
                    }
                }

                // Switch items get separate off and on buttons. Each looks up its own command with
                // switch false or true rather than toggling the current value.
                if (hasSwitchBtn) {
                    Button(
                        onClick = {
                            // 允许发送指令
                            if (!BmsInfoSubPageDataConfig.isNext(selectedBtn, selectedBtnType)) {
                                return@Button
                            }
                            TowerBmsBusModelItem.getBtn(
                                selectedBtnType,
                                selectedBtn.className,
                                false
                            )?.let {
                                // The off command must match type and className and have switch
                                // exactly false. A null switch also counts as a mismatch here.
                                if (it.type != selectedBtnType ||
                                    it.className != selectedBtn.className ||
                                    it.switch != false
                                )
                                {
                                    Toaster.show("程序内部出错，执行请求被拒绝")
                                    return@let
                                }
                                sendRs485Command(it) { error ->
                                    if (error != null) {
                                        Toaster.show("执行失败：${error.message}")
                                    } else {
                                        Toaster.show("执行成功")
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .height(45.dp)
                            .weight(1F)
                            .padding(top = 5.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors()
                            .copy(
                                // 背景颜色
                                containerColor = ColorConfigPage.textFocus,
                                // 前景色（文字）颜色
                                contentColor = ColorConfigPage.blank,
                                // 禁用时的背景色
                                disabledContainerColor = ColorConfigPage.textTitleSecondly,
                                // 禁用时的文字色
                                disabledContentColor = Color.White,
                            )
                    ) {
                        Text(
                            text = "关闭",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp
                            )
                        )
                    }
                    // The two buttons each take weight 1F, so they split the row equally around
                    // this gap.
                    Spacer(modifier = Modifier.width(12.dp))
                    Button(
                        onClick = {
                            // 允许发送指令
                            if (!BmsInfoSubPageDataConfig.isNext(selectedBtn, selectedBtnType)) {
                                return@Button
                            }
                            TowerBmsBusModelItem.getBtn(
                                selectedBtnType,
                                selectedBtn.className,
                                true
                            )?.let {
                                // The on command must match type and className and have switch
                                // exactly true, so a mismatched lookup is refused instead of sent.
                                if (it.type != selectedBtnType ||
                                    it.className != selectedBtn.className ||
                                    it.switch != true
                                )
                                {
                                    Toaster.show("程序内部出错，执行请求被拒绝")
                                    return@let
                                }

                                sendRs485Command(it) { error ->
                                    if (error != null) {
                                        Toaster.show("执行失败：${error.message}")
                                    } else {
                                        Toaster.show("执行成功")
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .height(45.dp)
                            .weight(1F)
                            .padding(top = 5.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors()
                            .copy(
                                // 背景颜色
                                containerColor = ColorConfigPage.textFocus,
                                // 前景色（文字）颜色
                                contentColor = ColorConfigPage.blank,
                                // 禁用时的背景色
                                disabledContainerColor = ColorConfigPage.textTitleSecondly,
                                // 禁用时的文字色
                                disabledContentColor = Color.White,
                            )
                    ) {
                        Text(
                            text = "开启",
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp
                            )
                        )
                    }
                }
            }
        }

        // Everything below is sub-page content, drawn only when showSubPage is set.
        if (!showSubPage) {
            return
        }

        // An id not listed here renders no extra content. The ids are matched exactly, including
        // case, as in "Temperature".
        when (selectedBtn.id) {
            "parameter-dev-send" -> {
                // Only the dev-send page also receives the item's type. The other pages get just
                // the MAC address.
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionDevSend(
                    BmsInfoMainConfig.macAddress,
                    selectedBtn.type
                )
            }

            "parameter-settings-sub@voltage" -> {
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionVoltage(
                    BmsInfoMainConfig.macAddress
                )
            }

            "parameter-settings-sub@Temperature" -> {
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionTemperature(
                    BmsInfoMainConfig.macAddress
                )
            }

            "parameter-settings-sub@current" -> {
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionCurrent(
                    BmsInfoMainConfig.macAddress
                )
            }

            "parameter-settings-sub@routine" -> {
                BmsInfoSubPageDataConfig.ShowSubDataCorrectionRoutine(
                    BmsInfoMainConfig.macAddress
                )
            }
        }
    }


}
