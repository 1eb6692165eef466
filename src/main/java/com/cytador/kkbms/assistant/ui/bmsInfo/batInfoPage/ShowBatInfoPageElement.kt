package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.Dialog.CardNFCWritesDataDialog
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.deviceInformationStrings
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.element.TwoPointDataCard
import com.cytador.kkbms.assistant.ui.element.TwoPointDataCardCircle
import com.cytador.kkbms.assistant.ui.element.TwoPointDataCardItem
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorGradient1
import com.cytador.kkbms.assistant.ui.updateIfChanged

/**
 * Stateless holder for the composables that draw the battery information page; all data comes from
 * the passed strings and from BmsInfoMainConfig.
 */
object ShowBatInfoPageElement {

    /**
     * Draws the device info column. The layout and card set depend on
     * BmsInfoMainConfig.device.isDeviceBasedRS485, so RS485 and non-RS485 devices get different
     * titles, capacity cards and flag cards. ds defaults to strings.deviceInformation, and the
     * switch callback below writes to strings.deviceInformation directly.
     */
    @Composable
    fun deviceInformationColumn(strings: BmsInfoStrings, ds: deviceInformationStrings = strings.deviceInformation) {

        // This call sits in the composable body, not in an effect, so it runs again on every
        // recomposition of this column.
        CardNFCWritesDataDialog.ready {
            CardNFCWritesDataDialog.release()
        }


        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // Shared 10dp start indent for the title lines. The capacity hint texts below do not
            // use it and sit flush left.
            val itemPadding = Modifier.padding(start = 10.dp)
            Spacer(Modifier.height(10.dp))


            Text(
                text = "设备SN号",
                modifier = itemPadding,
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp,
                ),
            )



            // Only this value's length picks the layout below. The displayed text calls
            // devicePrivacySN again on the same deviceSN value.
            val sn = BmsInfoMainConfig.devicePrivacySN(ds.deviceSN.value)
            val bleName = BmsInfoMainConfig.device.bleName

            // A non-empty user name becomes the headline, and the SN below drops from 16sp to
            // 12sp.
            if (BmsInfoMainConfig.userDeviceName.isNotEmpty()) {
                Text(
                    text = BmsInfoMainConfig.userDeviceName,
                    modifier = itemPadding,
                    color = colorGradient1,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }

            // Long SN or BLE name: show them one below the other instead of in a row
            if ((sn.length > 35) || (bleName.length > 15) || !BmsInfoMainConfig.device.isDeviceBasedRS485) {


                // This stacked branch is taken when the SN is longer than 35 characters, the BLE
                // name is longer than 15 characters, or the device is not RS485. For example, a
                // 36-character SN stacks even with a short BLE name.
                Text(
                    text = BmsInfoMainConfig.devicePrivacySN(ds.deviceSN.value),
                    modifier = itemPadding,
                    color = ColorConfigPage.textTitle,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = if (BmsInfoMainConfig.userDeviceName.isNotEmpty()) 12.sp else 16.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )

                // Only RS485 devices show the BLE name here, so a non-RS485 device shows the SN
                // line alone.
                if (BmsInfoMainConfig.device.isDeviceBasedRS485) {


                    Text(
                        text = BmsInfoMainConfig.device.bleName,
                        modifier = itemPadding,
                        color = ColorConfigPage.textTitle.copy(0.39f),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 11.sp,
                        ),
                    )
                }
            } else {
                // Reached only for RS485 devices with an SN of at most 35 characters and a BLE
                // name of at most 15 characters.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {

                    Text(
                        text = BmsInfoMainConfig.devicePrivacySN(ds.deviceSN.value),
                        modifier = itemPadding,
                        color = ColorConfigPage.textTitle,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = if (BmsInfoMainConfig.userDeviceName.isNotEmpty()) 12.sp else 16.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )


                    // The visible gap is 15dp: this 5dp spacer plus the 10dp start padding on the
                    // next text.
                    Spacer(Modifier.width(5.dp))

                    Text(
                        text = "(${BmsInfoMainConfig.device.bleName})",
                        modifier = itemPadding,
                        color = ColorConfigPage.textTitle.copy(0.39f),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 11.sp,
                        ),
                    )
                }
            }




            // RS485 devices show actual, total charged and total discharged capacity. Other
            // devices show manufacturer, actual capacity and GPS speed. The remember calls in each
            // branch are separate call sites, so switching device type creates fresh title, icon
            // and color states.
            if (BmsInfoMainConfig.device.isDeviceBasedRS485) {
                TwoPointDataCard(
                    mutableListOf(
                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("真实容量") },
                            dataText = ds.UI.actualCapacity,
                            iconId = remember { mutableStateOf(R.drawable.ic_ix_power_supply) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("总充容量") },
                            dataText = ds.UI.cellChargeCapacity,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("总放容量") },
                            dataText = ds.UI.cellDischargeCapacity,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFC98DC9)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),
                    )
                )

            } else {
                TwoPointDataCard(
                    mutableListOf(
                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("电池制造商") },
                            dataText = ds.manufacturer,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("真实容量") },
                            dataText = ds.UI.actualCapacity,
                            iconId = remember { mutableStateOf(R.drawable.ic_ix_power_supply) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("GPS速度") },
                            dataText = ds.UI.GPSSpeed,
                            iconId = remember { mutableStateOf(R.drawable.ic_material_symbols_speed_outline_rounded) },
                            iconColor = remember { mutableStateOf(Color(0xFFC98DC9)) },
                            bgColor = remember { mutableStateOf(Color(0xFF071D1B)) },
                        ),
                    )
                )
            }

            // Hint on how the actual capacity value was obtained
            run {
                // The hint is chosen by markers inside the capacity string itself. "监测中" is
                // checked first, so a value holding both markers shows only the first hint. A
                // value holding neither shows no hint and no spacer.
                val data = ds.UI.actualCapacity.value
                if (data.contains("监测中")) {
                    Text(
                        "🏷️ 真实容量会在数据量充足时 自动使用算法和实验评估",
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 10.sp,
                        ),
                    )
                    // The spacer is added only together with a hint, so the divider sits directly
                    // under the cards when no hint is shown.
                    Spacer(Modifier.height(5.dp))
                } else if (data.contains("≈")) {
                    Text(
                        "🏷️ 真实容量带有≈的是模拟评估值，可能会有偏差",
                        color = ColorConfigPage.textTitleSecondly,
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 10.sp,
                        ),
                    )
                    Spacer(Modifier.height(5.dp))
                }
            }

            HorizontalDivider(thickness = 1.dp, color = Color(0xBEC4C4C4))

            // offset only shifts drawing and does not change measured size. The label is drawn
            // 15dp lower without pushing the cards below it down.
            Text(
                text = " 充放电请求标志位信息",
                modifier = itemPadding.offset(y = 15.dp),
                color = ColorConfigPage.textTitleSecondly,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 10.sp,
                ),
            )

            // Both branches hold five flag items. Only "输出激活" (dischargeCurrentRequestValue) is
            // shared. RS485 adds over-current and cell voltage limits, while other devices show
            // charge and fast-charge request values.
            if (BmsInfoMainConfig.device.isDeviceBasedRS485) {
                TwoPointDataCardCircle(
                    mutableListOf(
                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("放电过流") },
                            dataText = ds.UI.dsgOverCellCurrent,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("充电过流") },
                            dataText = ds.UI.chgOverCellCurrent,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("输出激活") },
                            dataText = ds.UI.dischargeCurrentRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ic_ix_power_supply) },
                            iconColor = remember { mutableStateOf(Color(0xFFC98DC9)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("满电电压") },
                            dataText = ds.UI.overCellVol,
                            iconId = remember { mutableIntStateOf(R.drawable.ic_ri_wireless_charging_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFA9D239)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("保护电压") },
                            dataText = ds.UI.underCellVol,
                            iconId = remember { mutableStateOf(R.drawable.ic_ri_wireless_charging_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFA9D239)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),
                    )
                )

            } else {
                TwoPointDataCardCircle(
                    mutableListOf(
                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("充电电流") },
                            dataText = ds.UI.chargingCurrentRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("充电电压") },
                            dataText = ds.UI.chargingVoltageRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ri_supabase_line_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFB3BBEA)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("输出激活") },
                            dataText = ds.UI.dischargeCurrentRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ic_ix_power_supply) },
                            iconColor = remember { mutableStateOf(Color(0xFFC98DC9)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("快充电流") },
                            dataText = ds.UI.fastChargeCurrentRequestValue,
                            iconId = remember { mutableIntStateOf(R.drawable.ic_ri_wireless_charging_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFA9D239)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),

                        TwoPointDataCardItem(
                            title = remember { mutableStateOf("快充电压") },
                            dataText = ds.UI.fastChargingVoltageRequestValue,
                            iconId = remember { mutableStateOf(R.drawable.ic_ri_wireless_charging_fill) },
                            iconColor = remember { mutableStateOf(Color(0xFFA9D239)) },
                            bgColor = remember { mutableStateOf(Color(0xFF669BDF)) },
                        ),
                    )
                )
            }

            Spacer(Modifier.height(10.dp))
            HorizontalDivider(thickness = 1.dp, color = Color(0xBEC4C4C4))
            Spacer(Modifier.height(10.dp))


            // The switch's state is remembered once from autoConnectDevice with no key. A later
            // change to autoConnectDevice made elsewhere does not reset the switch while this
            // stays in composition.
            DescriptiveSwitchItem(
                null,
                DescriptiveSwitchItem(
                    "",
                    "自动连接",
                    "打开助手将会自动连接此设备，而不是打开主页",
                    remember { mutableStateOf(strings.deviceInformation.UI.autoConnectDevice.value) },
                    R.drawable.ic_tabler_focus_auto,
                    null,
                    { it, i ->
                        updateIfChanged(strings.deviceInformation.UI.autoConnectDevice, it)
                        // Turning the switch off stores an empty string, never null. When on, a
                        // null MAC value also falls back to an empty string.
                        bConfig.autoConnectDeviceMacAddress =
                            (if (it) strings.deviceInformation.macAddress.value else null) ?: ""
                        // The SN is written on both on and off, so switching off clears only the
                        // stored MAC and leaves the last SN in place.
                        bConfig.autoConnectDeviceSNname =
                            strings.deviceInformation.deviceSN.value
                    },
                ),
            )

            Spacer(Modifier.height(10.dp))
        }
    }
}
