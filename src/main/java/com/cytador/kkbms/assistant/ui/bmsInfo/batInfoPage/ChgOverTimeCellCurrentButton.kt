/*
 * Button whose click checks the text with isNextForInt, parses it as a Double, and sends the
 * markCurrentComdTB command with 26 as the first argument, via sendAnyComd with "TB".
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.cytador.kkbms.assistant.util.CurrentProtectionCommandBuilder

/**
 * 充电过流/保护时间设置按钮
 */
class ChgOverTimeCellCurrentButton(private val chgOverTimeCellCurrent: MutableState<String>) {
    @Composable
    operator fun invoke() {
        BmsInfoSubPageDataConfig.tailComdBtnContent(
            onClick = {
                if (BmsInfoSubPageDataConfig.isNextForInt(chgOverTimeCellCurrent.value)) {
                    // The check is for an integer, but the value passed on is a Double, so "5" is
                    // sent as 5.0.
                    chgOverTimeCellCurrent.value.toDoubleOrNull()?.let {
                        val data = CurrentProtectionCommandBuilder.markCurrentComdTB(26, it)
                        BmsInfoSubPageDataConfig.sendAnyComd(data!!, "TB")
                    }
                }
            }
        )
    }
}
