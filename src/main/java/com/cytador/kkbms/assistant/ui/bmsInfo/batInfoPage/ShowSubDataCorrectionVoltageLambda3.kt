/*
 * Supplies the over-voltage threshold button. Its click checks the cell-voltage text with
 * isNextForInt against bounds 1200 and 4600, converts it to an Int, wraps it in an
 * OVER_VOLTAGE_THRESHOLD packet and sends it as TB. The lock state comes from
 * batchMutualExclusion, which the caller shares with the other voltage buttons on this page.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.cytador.kkbms.assistant.util.CellVoltageProtectionCommandBuilder

class ShowSubDataCorrectionVoltageLambda3(private val batchMutualExclusion: MutableState<Boolean>, private val overCellVolState: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BmsInfoSubPageDataConfig.tailComdBtnContent(isLocked = batchMutualExclusion.value,
                    //点击后处理的逻辑
                    onClick = {
                        if (BmsInfoSubPageDataConfig.isNextForInt(overCellVolState.value, 1200, 4600).not()
                        ) {
                            return@tailComdBtnContent
                        }

                        val overCellVol = overCellVolState.value.toIntOrNull()
                        if(overCellVol == null) return@tailComdBtnContent

                        // 使用 CellVoltageProtectionCommandBuilder.markVoltageComdTB 处理过压保护
                        val dataPack = CellVoltageProtectionCommandBuilder.markVoltageComdTB(
                            CellVoltageProtectionCommandBuilder.CellVoltageCommandType.OVER_VOLTAGE_THRESHOLD,
                            overCellVol
                        )!!
                        BmsInfoSubPageDataConfig.sendAnyComd(dataPack, "TB")
                    }
                )
    }
}
