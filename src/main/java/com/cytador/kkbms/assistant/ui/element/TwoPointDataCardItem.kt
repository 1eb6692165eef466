/*
 * Holds a card's title, text, icon and optional colours as MutableState, so composables reading
 * them recompose when a value changes.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

data class TwoPointDataCardItem(
    var title: MutableState<String>,
    var dataText: MutableState<String>,
    var iconId: MutableState<Int>,
    var iconColor: MutableState<Color>? = null,
    var bgColor: MutableState<Color>? = null,
)
