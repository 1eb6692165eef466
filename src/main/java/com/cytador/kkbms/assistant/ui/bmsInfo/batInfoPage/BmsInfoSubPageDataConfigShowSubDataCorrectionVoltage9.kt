/*
 * Renders a tail command button that writes the under-voltage threshold. The typed text is checked
 * by isNextForInt with bounds 1200 and 4600, so the accepted range differs from the duration
 * button's. Unparseable text returns early, and a null command makes !! throw.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cytador.kkbms.assistant.util.CellVoltageProtectionCommandBuilder

@Composable
fun BmsInfoSubPageDataConfigShowSubDataCorrectionVoltage9(
    batchMutualExclusion: MutableState<Boolean>,
    underCellVol: MutableState<String>,
) {
    BmsInfoSubPageDataConfig.tailComdBtnContent(
        onClick = {
            if (BmsInfoSubPageDataConfig.isNextForInt(underCellVol.value, 1200, 4600)) {
                val intVal: Int = underCellVol.value.toIntOrNull() ?: return@tailComdBtnContent
                BmsInfoSubPageDataConfig.sendAnyComd(
                    CellVoltageProtectionCommandBuilder.markVoltageComdTB(
                        CellVoltageProtectionCommandBuilder.CellVoltageCommandType.UNDER_VOLTAGE_THRESHOLD,
                        intVal
                    )!!, "TB"
                )
            }
        }, isLocked = batchMutualExclusion.value
    )
}
