/*
 * Bundles a titled card with its selection state, an index and a tab name, and a map from each tab
 * key to an observable list of slider step items.
 */
package com.cytador.kkbms.assistant.ui.config

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cytador.kkbms.assistant.ui.config.element.SliderStepsCardItem

data class SliderStepsCardFromCheckMainItem(
    val title: String,
    val description: String,
    val selectIndex: MutableState<Int>,
    val selectTab: MutableState<String>,
    val valueList: Map<String,SnapshotStateList<SliderStepsCardItem>>
) {
    companion object {
    }
}
