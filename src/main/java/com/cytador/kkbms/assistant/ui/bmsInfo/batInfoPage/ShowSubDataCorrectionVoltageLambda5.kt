/*
 * Supplies the over-voltage recovery button. Its click checks the text with isNextForInt against
 * bounds 1200 and 4600, parses it, builds an OVER_VOLTAGE_RECOVER packet and sends it as TB. The
 * button is locked while the caller's batchMutualExclusion flag is set.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.cytador.kkbms.assistant.util.CellVoltageProtectionCommandBuilder

class ShowSubDataCorrectionVoltageLambda5(
    private val batchMutualExclusion: MutableState<Boolean>,
    private val recoverCellVolState: MutableState<String>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Because the flag's value is read inside the composable, Compose recomposes the button
        // whenever it changes.
        BmsInfoSubPageDataConfig.tailComdBtnContent(isLocked = batchMutualExclusion.value, onClick = {
            if (BmsInfoSubPageDataConfig.isNextForInt(recoverCellVolState.value, 1200, 4600)
                    .not()
            ) {
                return@tailComdBtnContent
            }

            val recoverCellVol = recoverCellVolState.value.toIntOrNull()
            if(recoverCellVol == null) return@tailComdBtnContent

            // 使用 CellVoltageProtectionCommandBuilder.markVoltageComdTB 处理过压恢复
            val dataPack = CellVoltageProtectionCommandBuilder.markVoltageComdTB(
                CellVoltageProtectionCommandBuilder.CellVoltageCommandType.OVER_VOLTAGE_RECOVER,
                recoverCellVol
            )!!
            BmsInfoSubPageDataConfig.sendAnyComd(dataPack, "TB")
        })
    }
}
