/*
 * Shows a board-type segmented choice and a command button that turn the chosen board size and the
 * typed series count into a TB bus frame. Both values live in MutableState objects owned by the
 * caller, so the index written by the segmented button is the one the click handler reads later.
 * On click the handler checks, in order, that the count is non-empty, that the index maps to a
 * board type and that the count fits that board. Only then does it look up the frame and send it.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem

class ShowSubDataCorrectionRoutineLambda5(private val selectedBtnTypeIndex: MutableState<Int>, private val seriesJoinSize: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SingleChoiceSegmentedButton(
            modifier = Modifier.padding(start = 10.dp, end = 10.dp),
            options = listOf("20串主板", "16串主板"),
            selectedIndex = selectedBtnTypeIndex,
            onValueChange = { index, _ ->
                selectedBtnTypeIndex.value = index
            }
        )

        Spacer(modifier = Modifier.height(8.dp))

        BmsInfoSubPageDataConfig.tailComdBtnContent(onClick = {
            //判断绑定电池数是否合法
            if (seriesJoinSize.value.isEmpty()) {
                Toaster.show("串数为空")
                return@tailComdBtnContent
            }

            val series = seriesJoinSize.value.toIntOrNull()

            val slectorBtnIndex = selectedBtnTypeIndex.value
            val boardType = when (slectorBtnIndex) {
                0 -> 20
                1 -> 16
                else -> {
                    0
                }
            }

            if (boardType != 20 && boardType != 16) {
                Toaster.show("请选择主板类型")
                return@tailComdBtnContent
            }
            if (boardType == 20 && series !in 4..20) {
                Toaster.show("串数应当在4-20之间")
                return@tailComdBtnContent
            }
            if (boardType == 16 && series !in 4..16) {
                Toaster.show("串数应当在4-16之间")
                return@tailComdBtnContent
            }

            val sendFrame =
                TowerBmsBusModelItem.getBtnById("TB", "TB::${boardType} ${series}")!!
            BmsInfoSubPageDataConfig.sendAnyComd(sendFrame, "TB")
        })
    }
}
