/*
 * Bundles what one voltage icon entry displays; only icon and tint are var, so they can change
 * after construction.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.compose.ui.graphics.Color
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariant

data class BatteryVoltageIconItem(
    val text: String,
    val index: Int,
    var icon: Int,
    val voltage: String,
    val voltageValue: Int = 0,
    var tint: Color = colorTextPrimaryVariant
)
