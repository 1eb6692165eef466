/*
 * Supplies a command button for the MOS over-temperature limit. Its click parses the caller's text
 * and sends the packet built from it, tagged with the caller's type string.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.util.BmsBusModelCommandTB

class ShowSubDataCorrectionTemperatureLambda4(
    private val mosTempMAX: MutableState<String>,
    private val theType: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BmsInfoSubPageDataConfig.tailComdBtnContent(onClick = {
            // 基础输入验证
            val temperature = mosTempMAX.value.toIntOrNull()
            if (temperature == null) {
                return@tailComdBtnContent
            }

            // 使用BmsBusModelCommandTB生成温度限制命令
            val sendDate = BmsBusModelCommandTB.markMosOverTempCommand(temperature)
            if (sendDate == null) {
                Toaster.show("生成写入命令数据包失败")
                return@tailComdBtnContent
            }
            BmsInfoSubPageDataConfig.sendAnyComd(sendDate, theType)
        })
    }
}
