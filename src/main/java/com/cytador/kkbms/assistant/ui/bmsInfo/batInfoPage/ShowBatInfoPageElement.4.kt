package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle

/**
 * 电池信息组件
 */
object ShowBatInfoPageElement {
    /**
     * Draws three switch rows whose on/off states come only from strings.deviceInformation, so the
     * rows change only when a new strings value arrives.
     */
    @Composable
    fun chargeDischargeControl(strings: BmsInfoStrings) {
        // The outer column takes 85% of the parent width and centers its children, so the switch
        // rows sit centered with equal side margins.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .padding(15.0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The inner column spans the whole outer column but aligns to Start, keeping the title
            // left-aligned while the rows below stay centered.
            Column(
                modifier = Modifier
                    .fillMaxWidth(1.0f), // 充满宽度
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SingleTitle(
                    "保护板指令集",
                    "当前设备蓝牙是（标准协议）数据只读"
                )
                Spacer(modifier = Modifier.height(5.0.dp))
            }
            Spacer(modifier = Modifier.height(15.0.dp))

            // Switches are read-only here: the change callbacks do nothing
            DescriptiveSwitchItem(
                null,
                DescriptiveSwitchItem(
                    "",
                    "放电开关",
                    "放电开关使能 MOS闭合 (放电时只读)",
                    strings.deviceInformation.dischargeSwitch,
                    R.drawable.ri_supabase_line_fill,
                    strings.deviceInformation.kkMatchDisable
                ) { _, _ ->
                }
            )
            Spacer(modifier = Modifier.height(10.0.dp))

            // All three rows get the same kkMatchDisable value as their last argument.
            DescriptiveSwitchItem(
                null,
                DescriptiveSwitchItem(
                    "",
                    "充电开关",
                    "打开电池充电开关",
                    strings.deviceInformation.chargingSwitch,
                    R.drawable.ri_supabase_line_fill,
                    strings.deviceInformation.kkMatchDisable
                ) { _, _ ->
                }
            )
            Spacer(modifier = Modifier.height(10.0.dp))

            DescriptiveSwitchItem(
                null,
                DescriptiveSwitchItem(
                    "",
                    "均衡开关",
                    "配置自动均衡(静态)",
                    strings.deviceInformation.equalizationSwitch,
                    R.drawable.ri_supabase_line_fill,
                    strings.deviceInformation.kkMatchDisable
                ) { _, _ ->
                }
            )
            // The trailing spacer leaves the same 10dp gap below the last row as between rows.
            Spacer(modifier = Modifier.height(10.0.dp))
        }
    }

}
