/*
 * Builds the content of the RS485 command button grid as a FlowRow lambda. It filters the shared
 * button list against config and the current page state, then draws each remaining item as a
 * clickable card. Clicks write back into the caller's MutableState holders (selected id, selected
 * item, parameter mode, show-all), and the next recomposition filters the list again with those
 * values. The name set is cleared on every run, and it keeps at most one button per className.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableIconTitle
import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem

fun ChargeDischargeControlFromRs485Items(
    selectedBtnItemNameList: MutableSet<String>,
    btnList: SnapshotStateList<TowerBmsBusModelItem>,
    selectedBtnId: MutableState<Int>,
    isShowSetParameter: MutableState<Boolean>,
    selectedBtnType: MutableState<String>,
    showAllBtnItem: MutableState<Boolean>,
    theSelectedBtnItem: MutableState<TowerBmsBusModelItem?>,
    btnFlagAll: TowerBmsBusModelItem
): @Composable (FlowRowScope.() -> Unit) = {
    selectedBtnItemNameList.clear()
    btnList
        .filter {
            // The rules are checked in order and the first match decides. Hidden indexes beat
            // everything. In parameter mode only the sub-parameter buttons, ALL and, in debug,
            // dev-send pass. Outside that mode an item's type must contain the selected type.
            if (bConfig.rs485DisableShowCommandList.contains(it.index)) false
            else if (isShowSetParameter.value && it.id == "parameter-settings") false
            //device send button is only shown in debug mode
            else if (isShowSetParameter.value && it.id == "parameter-dev-send")
                // Both the debug flag and isDebugKKkey must hold for dev-send to appear.
                bConfig._debug.isDebug && bConfig.isDebugKKkey()
            else if (it.id == "parameter-dev-send") false
            else if (isShowSetParameter.value && it.id.contains("parameter-settings-sub")) true
            else if (it.id.contains("parameter-settings-sub")) false
            //filter btnShowAll
            else if (it.type == "ALL") true
            else if (isShowSetParameter.value) false
            else if (it.type.contains(selectedBtnType.value) != true) false
            //filter show/hide
            else {
                // This is false when an earlier item with the same className already passed. For
                // example, of two items named "X", only the first is drawn.
                val canShow = if (!selectedBtnItemNameList.contains(it.className)) true else false
                // An index above 900 or show-all bypasses the rs485ComdShowNameList whitelist, so
                // index 901 passes even when its name is not listed.
                if (it.index > 900 || showAllBtnItem.value) {
                    selectedBtnItemNameList.add(it.className)
                } else if (bConfig.rs485ComdShowNameList.contains(it.className)) {
                    selectedBtnItemNameList.add(it.className)
                } else return@filter false
                canShow
            }
        }
        .forEach() {
            // Each card takes weight 1f of its FlowRow line. The border alone marks the selected
            // card.
            Surface(
                modifier = Modifier
                    .padding(top = 3.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .height(100.dp)
                    .clickable {
                        // The selected item is cleared first, so the ALL branch returns with
                        // nothing selected.
                        theSelectedBtnItem.value = null
                        selectedBtnId.value = it.index
                        // The ALL button toggles show-all and leaves parameter mode. It resets the
                        // id to -1, so no card keeps the thick border.
                        if (it.index == btnFlagAll.index) {
                            showAllBtnItem.value = !showAllBtnItem.value
                            selectedBtnId.value = -1
                            isShowSetParameter.value = false
                            return@clickable
                        }
                        // The item is looked up again by selected type and className instead of
                        // taking this card's instance.
                        theSelectedBtnItem.value =
                            TowerBmsBusModelItem.getBtn(selectedBtnType.value, it.className)
                        // An item with empty data opens parameter mode, and the filter then swaps
                        // the grid to sub-parameter buttons.
                        if (it.data.isEmpty()) isShowSetParameter.value = true
                    }
                    .weight(1f),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                border = when (selectedBtnId.value == it.index) {
                    // Cards that are not selected use a thin neutral border, and the selected card
                    // uses a 2dp tinted one.
                    false -> BorderStroke(1.dp, ColorConfigPage.borderForCard)
                    true -> BorderStroke(2.dp, colorBatteryStatusTableIconTitle.copy(alpha = 0.5f))
                }
            ) {
                ShowBtnListContent(
                    it = it,
                    btnFlagAll = btnFlagAll,
                    showAllBtnItem = showAllBtnItem,
                    isShowSetParameter = isShowSetParameter
                )
            }
        }
}

/** One command button: its icon and group name; the ALL button reads 收起 while the whole list shows. */
@Composable
fun ShowBtnListContent(
    it: TowerBmsBusModelItem,
    btnFlagAll: TowerBmsBusModelItem,
    showAllBtnItem: MutableState<Boolean>,
    isShowSetParameter: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The item's name doubles as the icon's accessibility description.
        Icon(
            painter = painterResource(it.icon),
            contentDescription = it.name,
            modifier = Modifier.size(32.dp),
            tint = colorBatteryStatusTableIconTitle
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = if (it.index == btnFlagAll.index && showAllBtnItem.value) "收起" else it.className,
            color = ColorConfigPage.textTitle,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
