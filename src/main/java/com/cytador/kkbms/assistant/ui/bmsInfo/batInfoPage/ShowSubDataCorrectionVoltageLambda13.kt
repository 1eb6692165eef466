/*
 * Supplies the under-voltage duration button. Its click accepts the text only if isNextForInt
 * passes it with bounds 1 and 1200. It then builds an UNDER_VOLTAGE_DURATION packet and sends it
 * as TB, locked by the shared batchMutualExclusion flag.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.cytador.kkbms.assistant.util.CellVoltageProtectionCommandBuilder

class ShowSubDataCorrectionVoltageLambda13(
    private val batchMutualExclusion: MutableState<Boolean>,
    private val underTimeCellVolState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The lock is read from state at composition time, so a change to the shared flag
        // recomposes this button.
        BmsInfoSubPageDataConfig.tailComdBtnContent(isLocked = batchMutualExclusion.value, onClick = {
            if (BmsInfoSubPageDataConfig.isNextForInt(
                    underTimeCellVolState.value, 1, 1200
                ).not()
            ) {
                return@tailComdBtnContent
            }

            val underTimeCellVol = underTimeCellVolState.value.toIntOrNull()
            if (underTimeCellVol == null) return@tailComdBtnContent

            val dataPack =
                CellVoltageProtectionCommandBuilder.markVoltageComdTB(
                    CellVoltageProtectionCommandBuilder.CellVoltageCommandType.UNDER_VOLTAGE_DURATION,
                    underTimeCellVol
                )!!
            BmsInfoSubPageDataConfig.sendAnyComd(dataPack, "TB")
        })
    }
}
