/*
 * Gives Row content that labels the run button by the item's switch: a generic label for null, an
 * open label for true, a close label for false.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem

fun ShowSelectedBtnContent(
    selectedBtn: TowerBmsBusModelItem
): @Composable (RowScope.() -> Unit) = {
    val txt = when (selectedBtn.switch) {
        null -> "执行该指令"
        true -> "执行开启"
        false -> "执行关闭"
    }
    Text(text = txt)
}
