/*
 * Supplies a command button for the MOS recovery temperature. Its click parses the caller's text,
 * builds a packet from it and sends the packet under the caller's type string.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.util.BmsBusModelCommandTB

class ShowSubDataCorrectionTemperatureLambda2(
    private val mosTempRecover: MutableState<String>,
    private val theType: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BmsInfoSubPageDataConfig.tailComdBtnContent(onClick = {
            // 基础输入验证
            val temperature = mosTempRecover.value.toIntOrNull()
            if (temperature == null) {
                return@tailComdBtnContent
            }

            // 使用BmsBusModelCommandTB生成温度恢复命令
            val sendDate = BmsBusModelCommandTB.markMosRecoverTempCommand(temperature)
            if (sendDate == null) {
                Toaster.show("生成写入命令数据包失败")
                return@tailComdBtnContent
            }
            BmsInfoSubPageDataConfig.sendAnyComd(sendDate, theType)
        })
    }
}
