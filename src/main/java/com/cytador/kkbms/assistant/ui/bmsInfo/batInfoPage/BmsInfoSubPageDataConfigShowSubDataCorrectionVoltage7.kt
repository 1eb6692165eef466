/*
 * Renders a tail command button that writes the over-voltage duration. On click, the typed text is
 * checked by isNextForInt with bounds 1 and 1200, then parsed and built into a command sent with
 * type "TB". The lock state comes from batchMutualExclusion.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cytador.kkbms.assistant.util.CellVoltageProtectionCommandBuilder

@Composable
fun BmsInfoSubPageDataConfigShowSubDataCorrectionVoltage7(
    batchMutualExclusion: MutableState<Boolean>,
    overTimeCellVol: MutableState<String>,
) {
    BmsInfoSubPageDataConfig.tailComdBtnContent(
        onClick = {
            if (BmsInfoSubPageDataConfig.isNextForInt(overTimeCellVol.value, 1, 1200)) {
                // Text that toIntOrNull cannot parse, such as "abc", ends the click handler
                // without sending.
                val intVal: Int = overTimeCellVol.value.toIntOrNull() ?: return@tailComdBtnContent
                // The builder result is asserted non-null with !!, so a null from
                // markVoltageComdTB throws instead of sending.
                BmsInfoSubPageDataConfig.sendAnyComd(
                    CellVoltageProtectionCommandBuilder.markVoltageComdTB(
                        CellVoltageProtectionCommandBuilder.CellVoltageCommandType.OVER_VOLTAGE_DURATION,
                        intVal
                    )!!, "TB"
                )
            }
        }, isLocked = batchMutualExclusion.value
    )
}
