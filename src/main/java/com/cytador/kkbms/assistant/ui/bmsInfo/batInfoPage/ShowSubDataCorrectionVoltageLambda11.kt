/*
 * Supplies the under-voltage recovery button. Its click checks the cell-voltage text with
 * isNextForInt against bounds 1200 and 4600, parses it, builds an UNDER_VOLTAGE_RECOVER packet and
 * sends it as TB, while the button's lock follows batchMutualExclusion.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.cytador.kkbms.assistant.util.CellVoltageProtectionCommandBuilder

class ShowSubDataCorrectionVoltageLambda11(
    private val batchMutualExclusion: MutableState<Boolean>,
    private val underRecoverCellVolState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // batchMutualExclusion.value is read during composition, so Compose redraws the button
        // with the new lock state whenever the flag flips.
        BmsInfoSubPageDataConfig.tailComdBtnContent(isLocked = batchMutualExclusion.value, onClick = {
            if (BmsInfoSubPageDataConfig.isNextForInt(
                    underRecoverCellVolState.value, 1200, 4600
                ).not()
            ) {
                return@tailComdBtnContent
            }

            val underRecoverCellVol =
                underRecoverCellVolState.value.toIntOrNull()
            if (underRecoverCellVol == null) return@tailComdBtnContent
            val dataPack =
                CellVoltageProtectionCommandBuilder.markVoltageComdTB(
                    CellVoltageProtectionCommandBuilder.CellVoltageCommandType.UNDER_VOLTAGE_RECOVER,
                    underRecoverCellVol
                )!!
            BmsInfoSubPageDataConfig.sendAnyComd(dataPack, "TB")
        })
    }
}
