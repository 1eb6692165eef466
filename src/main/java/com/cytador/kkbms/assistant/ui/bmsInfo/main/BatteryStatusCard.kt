/*
 * Builds and draws a battery status card. BatteryStatusTableData turns the
 * BatteryStatusCardStrings fields into an ordered list of BatteryStatusTableItem entries.
 * BatteryStatusTableMain renders that list as a white rounded surface, with a header row above a
 * grid of icon/title/value cells. Each item's visibility is fixed when the list is built, from
 * BmsInfoMainConfig.device.isDeviceBasedRS485, and the main composable skips hidden items. The
 * header puts the icon and title at the start and an empty circular surface at the end.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.bmsInfo.BatteryStatusCardStrings
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorBatteryStatusTableIconTitle
import com.cytador.kkbms.assistant.ui.theme.colorSurface
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimary
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariant

/**
 * 电池状态信息表格数据
 * @param statusCard 状态数据
 */

@Composable
fun BatteryStatusTableData(statusCard: BatteryStatusCardStrings): List<BatteryStatusTableItem> {
    // Each field is copied to a local and passed as-is as an item's value; nothing is converted or
    // formatted here.
    val minVoltage = statusCard.minVoltage
    val maxVoltage = statusCard.maxVoltage
    val deviationVoltage = statusCard.deviationVoltage
    val ambientEmperature = statusCard.ambientEmperature
    val batteryEmperature = statusCard.batteryEmperature
    val mosEmperature = statusCard.mosEmperature
    val capacityAH = statusCard.capacityAH
    val chargeMos = statusCard.chargeMos
    val dischargeMos = statusCard.dischargeMos
    val soh = statusCard.soh
    val totalCycle = statusCard.totalCycle
    // List order is display order. With three cells per row, min voltage, max voltage and voltage
    // difference come first, then the three temperatures, then remaining capacity and whichever
    // pair the RS485 flag selects. The charge/discharge MOS pair shows only when the flag is
    // false, and the health/total cycle pair only when it is true. Because the pairs never appear
    // together, the health and cycle items can reuse the charge and discharge icons without a
    // clash.
    return listOf(
        BatteryStatusTableItem(
            icon = R.drawable.ic_min_voltage,
            title = "最小电压",
            value = minVoltage
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_max_voltage,
            title = "最大电压",
            value = maxVoltage
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_deviation_voltage,
            title = "当前压差",
            value = deviationVoltage
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_ambient_emperature,
            title = "环境温度",
            value = ambientEmperature
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_battery_emperature,
            title = "电池温度",
            value = batteryEmperature
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_mos_emperature,
            title = "MOS温度",
            value = mosEmperature
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_capacity,
            title = "剩余容量",
            value = capacityAH
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_charge,
            title = "充电MOS",
            value = chargeMos,
            isShow = !BmsInfoMainConfig.device.isDeviceBasedRS485
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_discharge_flag,
            title = "放电MOS",
            value = dischargeMos,
            isShow = !BmsInfoMainConfig.device.isDeviceBasedRS485
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_charge,
            title = "健康度",
            value = soh,
            isShow = BmsInfoMainConfig.device.isDeviceBasedRS485
        ),
        BatteryStatusTableItem(
            icon = R.drawable.ic_discharge_flag,
            title = "总循环",
            value = totalCycle,
            isShow = BmsInfoMainConfig.device.isDeviceBasedRS485
        ),
    )
}

/**
 * 电池状态-表格
 *
 * @param modifier 修饰符
 * @param tableData 电池状态数据
 * @param title 标题
 * @param description 描述
 * @param icon 图标
 */
@Composable
fun BatteryStatusTableMain(
    modifier: Modifier = Modifier,
    items: List<BatteryStatusTableItem>,
    subTitle: String = "电池状态",
    subDescription: String? = null,
    iconRes: Int = R.drawable.ic_battery_status
) {
    // The card colour is hard-set to white, while the width comes from fillMaxWidth added to the
    // caller's modifier.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        color = Color.White,
    ) {
        // The 16.dp spacedBy is the gap between the header and the grid; the padding insets both
        // from the card's rounded edge.
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The parameters are forwarded under other names: subTitle becomes title,
            // subDescription becomes description and iconRes becomes icon.
            BatteryStatusTableHeader(title = subTitle, description = subDescription, icon = iconRes)

            // With at most three items per row and each visible cell weighted 1, a full row splits
            // its width into equal thirds after two 16.dp gaps. A short last row lets its cells
            // share the whole row width, so they come out wider.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                maxItemsInEachRow = 3
            ) {
                // Hidden items are skipped rather than drawn invisible, so they take no cell and
                // do not change how the weights divide a row.
                items.forEach { item ->
                    if (item.isShow)
                        // Modifier.weight comes from the FlowRow scope; BatteryStatusTableInfo
                        // applies it to its outer Row so the cell takes its share of the row.
                        BatteryStatusTableInfo(
                            modifier = Modifier.weight(1F),
                            item
                        )
                }
            }
        }
    }
}

/**
 * 电池状态-表格-标题
 *
 * @param modifier 修饰符
 * @param title 标题
 * @param description 描述
 * @param icon 图标
 */
@Composable
private fun BatteryStatusTableHeader(
    modifier: Modifier = Modifier,
    title: String = "电池状态",
    description: String? = null,
    icon: Int = R.drawable.ic_battery_status
) {

    // SpaceBetween pushes the icon-and-title group to the start and RefreshButton to the end.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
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

            // Null and an empty string both take the single-line branch. A non-empty description
            // gives a two-line stack, with a 16.sp title over a 10.sp description.
            if (!description.isNullOrEmpty()) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = modifier.fillMaxWidth(1f)
                ) {
                    Text(
                        text = title,
                        color = ColorConfigPage.textTitle,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp)
                    )
                    // The -3.dp offset pulls the description up toward the title. Offset moves
                    // only the drawing, so the Column still measures the unshifted height.
                    Text(
                        text = description,
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 10.sp),
                        modifier = Modifier.offset(y = (-3).dp)
                    )
                }
            } else {
                // Shown alone, the title is drawn at 18.sp instead of 16.sp.
                Text(
                    text = title,
                    color = ColorConfigPage.textTitle,
                    style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp)
                )
            }
        }

        RefreshButton()
    }
}

/**
 * Draws an empty circular surface in colorSurface. At 0.dp it takes no room, so the header visibly
 * holds only the icon and title.
 */
@Composable
private fun RefreshButton(modifier: Modifier = Modifier) {

    Surface(
        modifier = modifier.size(0.dp),
        shape = CircleShape,
        color = colorSurface
    ) {
    }
}

/**
 * Draws one grid cell: a 24.dp icon beside a column holding the item's title and, below it, its
 * value. The caller's modifier goes on the outer Row, which is how the weight from
 * BatteryStatusTableMain reaches the cell.
 */
@Composable
internal fun BatteryStatusTableInfo(modifier: Modifier = Modifier, item: BatteryStatusTableItem) {

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(item.icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorBatteryStatusTableIconTitle
        )
        Column(
            horizontalAlignment = Alignment.Start,
        ) {
            // The explicit fontSize of 8.sp overrides the size in labelSmall, while the style's
            // other settings still apply. The value text below keeps labelSmall's own size.
            Text(
                text = item.title,
                color = colorTextPrimaryVariant,
                fontSize = 8.sp,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                text = item.value.value,
                color = colorTextPrimary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
