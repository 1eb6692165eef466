/*
 * Builds the battery cards of the BMS info screen from a BmsInfoStrings snapshot. filterAndFormat
 * turns strings.batteryVoltageList into display items and can keep only the cells listed in
 * batEquilibriumList. It also marks the highest and lowest readings with an icon and a colour.
 * BatteryListCardMain puts a header above a wrapping grid whose cells come from
 * BatteryVoltageItems, which calls filterAndFormat again on every composition.
 * BatteryErrorListCardMain uses the same header and white rounded card to list
 * strings.batExceptionList, and no state is kept between calls.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableIconTitle
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimary
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariantMax
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariantMin
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariantNot

/**
 * Works in two passes: the first builds every item with the bottom icon and no tint, and the
 * second sets icon and tint once the max and min are known. If either pass throws, the error is
 * logged and the items built so far are returned, so they can lack their final icon and tint.
 */
fun filterAndFormat(
    strings: BmsInfoStrings,
    isFilterEquilibrium: Boolean
): List<BatteryVoltageIconItem> {
    val list = mutableListOf<BatteryVoltageIconItem>()
    try {
        strings.batteryVoltageList.forEachIndexed { index, voltage ->
            val no = index + 1
            // Cell numbers are 1-based, so index 4 is matched as 5 in batEquilibriumList and
            // labelled "电池05"; with filtering off every cell is kept.
            if (!isFilterEquilibrium || strings.batEquilibriumList.contains(no)) {
                // The shown voltage is the integer as text, or, when isShowVoltageVolts is set,
                // the value divided by 1000 with three decimals (3312 gives "3.312"). voltageValue
                // keeps the integer for the comparisons below.
                list.add(
                    BatteryVoltageIconItem(
                        "电池${String.format("%02d",no)}",
                        index,
                        R.drawable.ic_bat_equilibrium_bot,
                        if (!bConfig.isShowVoltageVolts) (voltage.toInt()).toString() else String.format("%.3f",voltage.toFloat() / 1000f),
                        voltage.toInt(),
                    )
                )
            }
        }
        val values = list.map { it.voltageValue }
        // On an empty list both bounds fall back to 0, and the loop below then does nothing.
        val maxValue = values.maxOrNull() ?: 0
        val minValue = values.minOrNull() ?: 0
        list.forEachIndexed { i, item ->
            val icon = if (maxValue == item.voltageValue) {
                // Every item equal to the max gets the top icon, so tied cells all show it, and so
                // do all cells when the values are equal.
                R.drawable.ic_bat_equilibrium_top
            } else R.drawable.ic_bat_equilibrium_bot
            // Values 0 and 9999 get their own colour before the max/min highlighting
            val textColor = if (maxValue - minValue == 0) {
                colorTextPrimary
            } else when (item.voltageValue) {
                0,9999 -> colorTextPrimaryVariantNot
                maxValue -> colorTextPrimaryVariantMax
                minValue -> colorTextPrimaryVariantMin
                else -> colorTextPrimary
            }
            // Items are updated in place, so tint and icon are mutable fields of
            // BatteryVoltageIconItem.
            list[i].tint = textColor
            list[i].icon = icon
        }
    } catch (e: Exception) {
        XLog.e(e)
    }
    return list
}

/**
 * A white rounded card with a header and the voltage grid. isFilterEquilibrium is passed through
 * so the grid shows only cells in batEquilibriumList.
 */
@Composable
fun BatteryListCardMain(
    modifier: Modifier = Modifier,
    strings: BmsInfoStrings,
    @DrawableRes icon: Int = R.drawable.ic_token_nct,
    title: String = "电池电压列表",
    isFilterEquilibrium:Boolean = false
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        color = Color.White
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            BatteryStatusTableHeader(
                icon = icon,
                title = title
            )
            // With at most ten cells per row, 16 cells wrap into rows of 10 and 6.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = 10
            ) {
                BatteryVoltageItems(
                    strings = strings,
                    isFilterEquilibrium = isFilterEquilibrium,
                    modifier = modifier
                )
            }
        }
    }
}

/**
 * Icon and title sit together in an inner row at the start, and the outer SpaceBetween row leaves
 * the rest of the width empty.
 */
@Composable
private fun BatteryStatusTableHeader(
    modifier: Modifier = Modifier,
    @DrawableRes icon: Int = R.drawable.ic_token_nct,
    title: String = "电池列表"
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = colorBatteryStatusTableIconTitle
            )
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp)
            )
        }
    }
}

/** One cell per item of filterAndFormat: its icon, voltage and name, coloured by filterAndFormat. */
@Composable
fun BatteryVoltageItems(
    strings: BmsInfoStrings,
    isFilterEquilibrium: Boolean,
    modifier: Modifier = Modifier
) {
    // The list is rebuilt on each composition of this function, and each cell uses its name as the
    // icon's content description.
    filterAndFormat(strings, isFilterEquilibrium).forEach { item ->
        Column(
            modifier = Modifier.padding(horizontal = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                painter = painterResource(item.icon),
                contentDescription = item.text,
                modifier = Modifier.size(22.dp),
                tint = item.tint
            )
            // The voltage shares the icon's tint, so the max, min and "Not" colours apply to both,
            // while the name always uses the header colour.
            Text(text = item.voltage, color = item.tint, fontSize = 10.sp)
            Text(text = item.text, color = colorBatteryStatusTableIconTitle, fontSize = 8.sp)
        }
    }
}

/** The battery's current faults (strings.batExceptionList), one line each. */
@Composable
fun BatteryErrorListCardMain(
    modifier: Modifier = Modifier,
    strings: BmsInfoStrings,
    @DrawableRes icon: Int = R.drawable.ic_shield_xmark,
    title: String = "电池异常列表"
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        color = Color.White
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            BatteryStatusTableHeader(icon = icon, title = title)
            // An empty exception list leaves only the header in the card.
            strings.batExceptionList.forEach {
                Text(text = it, color = colorTextPrimaryVariantMax, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
