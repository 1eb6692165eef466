/*
 * Button whose click checks the text with isNextForFloat, parses it as a Double, and sends the
 * command from markCurrentComdTB with 29 as the first argument, via sendAnyComd with "TB".
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.cytador.kkbms.assistant.util.CurrentProtectionCommandBuilder

/**
 * 放电过流过流保护设置按钮
 */
class DsgOverCellCurrentButton(private val dsgOverCellCurrent: MutableState<String>) {
    @Composable
    operator fun invoke() {
        BmsInfoSubPageDataConfig.tailComdBtnContent(
            onClick = {
                if (BmsInfoSubPageDataConfig.isNextForFloat(dsgOverCellCurrent.value)) {
                    dsgOverCellCurrent.value.toDoubleOrNull()?.let {
                        val data = CurrentProtectionCommandBuilder.markCurrentComdTB(29, it)
                        BmsInfoSubPageDataConfig.sendAnyComd(data!!, "TB")
                    }
                }
            }
        )
    }
}
