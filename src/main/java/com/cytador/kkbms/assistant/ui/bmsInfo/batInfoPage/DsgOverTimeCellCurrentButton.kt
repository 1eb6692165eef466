/*
 * Button whose click checks the text with isNextForInt, parses it as a Double, and sends the
 * markCurrentComdTB command with 31 as the first argument, via sendAnyComd with "TB".
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.cytador.kkbms.assistant.util.CurrentProtectionCommandBuilder

/**
 * 放电过流时间保护设置按钮
 */
class DsgOverTimeCellCurrentButton(private val dsgOverTimeCellCurrent: MutableState<String>) {
    @Composable
    operator fun invoke() {
        BmsInfoSubPageDataConfig.tailComdBtnContent(
            onClick = {
                if (BmsInfoSubPageDataConfig.isNextForInt(dsgOverTimeCellCurrent.value)) {
                    // The check is for an integer, but the value passed on is a Double, so "3" is
                    // sent as 3.0.
                    dsgOverTimeCellCurrent.value.toDoubleOrNull()?.let {
                        val data = CurrentProtectionCommandBuilder.markCurrentComdTB(31, it)
                        BmsInfoSubPageDataConfig.sendAnyComd(data!!, "TB")
                    }
                }
            }
        )
    }
}
