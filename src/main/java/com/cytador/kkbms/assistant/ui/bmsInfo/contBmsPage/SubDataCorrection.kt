/*
 * Renders a Compose page where the user corrects the stored details of one BMS device, plus a
 * bottom bar that leads back to the BMS info page. ShowSubDataCorrection first picks the device
 * object, then seeds every input from it once through remember. Each change callback writes
 * straight into that same device, so nothing is saved in a separate step: values apply as they are
 * typed or picked. Most accepted edits also set ratedHaveFromUsers to true. The seeded fields are
 * not refreshed if the device is changed elsewhere while the page stays composed.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.config.SliderStepsCardMainItem
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.config.element.SliderStepsCardItem
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCard
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCardItemType
import com.cytador.kkbms.assistant.ui.element.AccordionSetValueCard
import com.cytador.kkbms.assistant.ui.element.AccordionSetValueCardItemType
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.round

/**
 * Holds this page's route key and a fallback MAC address, shared by every call into its
 * composables.
 */
object SubDataCorrection {

    const val ID = "sub_user_data_correction"
    /**
     * Fallback MAC, read by ShowSubDataCorrection only when its macAddress argument is null or
     * empty. It is global mutable state, so a value set for one device still applies on a later
     * visit unless it is overwritten.
     */
    var macAddress: String? = null

    /**
     * Bottom action bar for the correction page. The first padding adds the navigation bar's
     * bottom inset, so the button sits above the system navigation area.
     */
    @Composable
    fun ShowBottomBar() {

        Column(
            modifier = Modifier
                .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Changes were already written into the device while the user typed, so the "完成"
                // button only navigates to the BMS info page.
                Button(
                    onClick = {

                        AppPageRoute.ShowBmsInfo()
                    },
                    modifier = Modifier
                        .height(55.dp)
                        .fillMaxWidth(0.8f)
                        .padding(top = 5.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Black,
                        contentColor = Color.White,
                        disabledContainerColor = ColorConfigPage.textTitleSecondly,
                        disabledContentColor = Color.White
                    )
                ) {
                    Text("完成")
                }
            }
            Spacer(modifier = Modifier.height(30.dp))

        }

    }


    /**
     * Builds the correction form for one device. The device comes from BmsInfoMainConfig, chosen
     * either by the resolved MAC or as the current device. Every card or input below reads its
     * initial value from that device and writes user changes back into it.
     */
    @Composable
    fun ShowSubDataCorrection(macAddress: String? = null,useCurrentDevice: Boolean = false) {

        // 获取到设备mac地址
        val macTempStr = (macAddress ?: "").ifEmpty { this.macAddress ?: "" }
        // The parameter shadows the object field, so this.macAddress is needed to reach the
        // fallback. Example: argument null and field "AA" gives "AA". If both are null or empty,
        // BmsInfoMainConfig.macAddress is used.
        val finalMac =  macTempStr.ifEmpty {
            BmsInfoMainConfig.macAddress
        }
        // When useCurrentDevice is true, the MAC resolved above is not used at all.
        val device = if (useCurrentDevice) {
            BmsInfoMainConfig.device
        } else {
            BmsInfoMainConfig.getDevice(finalMac)
        }
        val context = LocalContext.current

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {


            // trimIndent strips the common leading whitespace of the raw string, so the title
            // shows as two left-aligned lines.
            val title = """
 Hi 已为您自动识别的设备信息，
 您可以纠正数据显示数据""".trimIndent()
            Text(
                text = title,
                color = ColorConfigPage.textTitle,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            Spacer(modifier = Modifier.height(30.dp))

            val hint = """
                本信息将会用于各种数据的评估，
                例如总公里数充电速率等，
                设备信息来自于序列号，电压,电池特性等信息，
                可能会有一定的偏差，
                如铁锂有静态压降，误认为三元则会导致推送为重大警告，
                让助手无法计算出电池异常以及公里数等...
            """.trimIndent()
            // Splitting on newlines turns each hint line into its own Text, so it can get its own
            // colour. Each line is capped at two lines and ends in an ellipsis when it is longer.
            val hintCont = hint.split("\n")

            hintCont.forEach {
                // Colour is picked by substring match on the line text. Lines matching neither
                // check are drawn grey.
                val color = if (it.contains("商业级APP")) {
                    Color(0x521D6298)
                } else if (it.contains("80%以上")) {
                    Color(0xFF1D6298)
                } else {
                    Color(0xFF999999)
                }
                Text(
                    text = it,
                    color = color,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }


            val userDeviceNameTitle = "设置设备名称"
            val userDeviceName = "设置设备名称在当前APP显示的名称"

            SingleInput(
                modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
                null,
                title = userDeviceNameTitle,
                description = userDeviceName,
                placeholder = remember {
                    mutableStateOf(" ")
                },
                input = remember {
                    // Seeded once from userDeviceNameRedirect. Because it is inside remember,
                    // later recompositions do not reload it from the device.
                    mutableStateOf(device.userDeviceNameRedirect)
                },
                onValueChange = {
                    device.apply {
                        // Every keystroke writes both the redirected display name and
                        // deviceEntity.name, including intermediate partial text.
                        userDeviceNameRedirect = it
                        deviceEntity.name = it
                    }
                }
            )

            Spacer(modifier = Modifier.height(20.dp))


            // Maps the stored voltage to the slider index, which must match the index order of
            // ratedItems. Example: 60 maps to 2. A voltage outside the list, such as 52, shows as
            // index 1 (48V), but device.ratedVoltage stays unchanged until the user picks a step.
            val ratedValue = remember {

                mutableStateOf(
                    when (device.ratedVoltage) {
                        36 -> 0
                        48 -> 1
                        60 -> 2
                        72 -> 3
                        84 -> 4
                        else -> {
                            1
                        }
                    }
                )
            }

            // Each id is the voltage as a string. The callback below parses it back into an Int,
            // so ids must stay numeric.
            val ratedItems = remember {
                mutableStateListOf(
                    SliderStepsCardItem(
                        index = 0,
                        id = "36",
                        name = "36V",
                        describe = "",
                    ),
                    SliderStepsCardItem(
                        index = 1,
                        id = "48",
                        name = "48V",
                        describe = "",
                    ),
                    SliderStepsCardItem(
                        index = 2,
                        id = "60",
                        name = "60V",
                        describe = "",
                    ),
                    SliderStepsCardItem(
                        index = 3,
                        id = "72",
                        name = "72V",
                        describe = "",
                    ),
                    SliderStepsCardItem(
                        index = 4,
                        id = "84",
                        name = "84V",
                        describe = "",
                    ),
                )
            }
            SliderStepsCardMainItem(
                title = "电池设计电压",
                description = """您可以在电池铭牌/电动车规格 找到此数据""".trimIndent(),
                selectId = ratedValue,
                valueList = ratedItems,
                callback = {
                    val value = it.id.toIntOrNull()
                    if (value != null) {
                        // Example: picking the "72V" step gives id "72", so ratedVoltage becomes
                        // 72 and the value is marked as user-provided.
                        device.ratedVoltage = it.id.toIntOrNull() ?: 36
                        device.ratedHaveFromUsers = true
                    }
                }
            ).show()

            Spacer(modifier = Modifier.height(25.dp))

            // Ids 1–4 are what onSelected switches on. Each name must contain the type string that
            // onSelected stores, so the selection can be found again on the next visit.
            val energyTypeList = listOf(
                AccordionElevatedCardItemType(
                    id = 1,
                    name = "磷酸铁锂 (FePO4)",
                    description = "单体电压范围: 2.00  - 3.65"
                ),
                AccordionElevatedCardItemType(
                    id = 2,
                    name = "三元/聚合 (MC/CM)",
                    description = "单体电压范围: 2.50  - 4.25"
                ),
                AccordionElevatedCardItemType(
                    id = 3,
                    name = "锰酸锂 (Mn2O4)",
                    description = "单体电压范围: 2.45  - 4.28"
                ),
                AccordionElevatedCardItemType(
                    id = 4,
                    name = "钛酸锂 (LTO)",
                    description = "单体电压范围: 1.50  - 2.80"
                ),
            )
            // Starts on the first type. defaultValue below replaces it with the item that
            // matches device.batteryType, if one does.
            val energyType = remember {
                // Rebuilt as a new state only when this call site leaves composition. Otherwise
                // the user's last pick survives recomposition.
                mutableStateOf<AccordionElevatedCardItemType?>(energyTypeList.first())
            }

            AccordionElevatedCard.show(
                title = "能源类型",
                description = listOf("如果您不清楚电池类型此选项无需选择"),
                items = energyTypeList,
                selectedItem = energyType,
                onCustomSelected = { items, selectedProtocol, _, _ ->
                    items.firstOrNull {
                        // Example: batteryType "磷酸铁锂" is a substring of "磷酸铁锂 (FePO4)", so item 1
                        // is chosen. "聚合物" is not a substring of "三元/聚合 (MC/CM)", hence the
                        // explicit id 2 check. If no item matches, the current selection is kept.
                        it.name.contains(device.batteryType) ||
                            (it.id == 2 && device.batteryType == "聚合物")
                    } ?: selectedProtocol.value
                },
                onSelected = {
                    val batteryType = when (it.id) {
                        // The stored value is a type name, not the id. Reselection on the next
                        // visit relies on onCustomSelected mapping this string back to the
                        // matching item.
                        1 -> "磷酸铁锂"
                        // Id 2 stores "聚合物", the same string the id 2 special case in
                        // onCustomSelected looks for.
                        2 -> "聚合物"
                        3 -> "锰酸锂"
                        4 -> "钛酸锂"
                        else -> "磷酸铁锂"
                    }
                    device.batteryType = batteryType
                    device.ratedHaveFromUsers = true
                }
            )



            Spacer(modifier = Modifier.height(35.dp))

            // The capacity card. Each successValue runs on every edit and returns whether the text
            // is accepted. A device field is written only for text that parses.
            AccordionSetValueCard.show(
                title = "额定容量",
                description = listOf("您可以在电池铭牌规格 找到此数据"),
                itemList = listOf(
                    AccordionSetValueCardItemType(
                        name = "额定容量:",
                        data = run {
                            remember {
                                // Shown as text, so the field holds the raw string while the user
                                // edits it.
                                mutableStateOf(device.ratedCapacity.toString())
                            }
                        },
                        unit = "AH",
                        describe = "(整数)默认序列号/百分比反算评估",
                        successValue = {
                            val str = it
                            if (str.isEmpty()) {
                                // An empty field is accepted but writes nothing, so ratedCapacity
                                // keeps its previous value.
                                return@AccordionSetValueCardItemType true
                            }
                            val lastText = str.lastOrNull()
                            if (lastText == '.' && str.indexOf('.', 0) >= it.lastIndex) {
                                // 以唯一的小数点结尾时暂不校验
                                return@AccordionSetValueCardItemType true
                            }
                            val isSymbol =
                                Regex("^(\\d+)$").containsMatchIn(it)
                            if (isSymbol) {
                                //有效值
                                it.toIntOrNull()?.let { value ->
                                    device.ratedHaveFromUsers = true
                                    // Only whole-digit text is stored. Example: "20" stores 20.
                                    // "20.5" fails the regex and returns false. "20." is accepted
                                    // by the check above without storing anything. Digit strings
                                    // too long for Int match the regex but make toIntOrNull return
                                    // null, so they are accepted and nothing is stored.
                                    device.ratedCapacity = value
                                }
                            }
                            isSymbol


                        }
                    ),
                    AccordionSetValueCardItemType(
                        name = "实际容量:",
                        describe = "(两位小数)默认使用算法自动评估",
                        data = run {
                            remember {
                                // Any minus sign is removed for display. Example: a stored -12.5
                                // shows as "12.5".
                                val trueCapacity = device.trueCapacity.toString().replace("-", "")
                                mutableStateOf(trueCapacity)
                            }
                        },
                        unit = "AH",
                        successValue = {
                            val str = it
                            if (str.isEmpty()) {
                                // Unlike rated capacity, clearing this field resets trueCapacity
                                // to 0f.
                                device.trueCapacity = 0f
                                return@AccordionSetValueCardItemType true
                            }
                            val lastText = str.lastOrNull()
                            if (lastText == '.' && str.indexOf('.', 0) >= it.lastIndex) {
                                // 以唯一的小数点结尾时暂不校验
                                device.trueCapacity = 0f
                                // A single trailing dot, such as "12.", also writes 0f until more
                                // digits are typed.
                                return@AccordionSetValueCardItemType true
                            }
                            val isSymbol =
                                Regex("^(\\d+\\.\\d+|\\d+)$").containsMatchIn(it)
                            if (isSymbol) {
                                //有效值
                                it.toDoubleOrNull()?.let { value ->
                                    device.ratedHaveFromUsers = true
                                    // The regex allows digits with at most one decimal part. The
                                    // value goes through the project's round(2) helper before it
                                    // is stored as a Float. Example: "12.3" stores 12.3f.
                                    val roundValue = value.round(2)
                                    device.trueCapacity = roundValue.toFloat()
                                }
                            }
                            isSymbol

                        }
                    )

                ),
            )

            Spacer(modifier = Modifier.height(35.dp))

            AccordionSetValueCard.show(
                title = "串联/并联 数量",
                description = listOf("您可以在电池铭牌规格 找到此数据"),
                itemList = listOf(
                    AccordionSetValueCardItemType(
                        name = "串联数量:",
                        data = run {
                            remember {
                                // Seeded from the stored series count as text.
                                mutableStateOf(device.seriesJoinSize.toString())
                            }
                        },
                        unit = "串(S)",
                        describe = "(整数)默认单体数量评估",
                        successValue = {
                            val str = it
                            if (str.isEmpty()) {
                                // Empty input is accepted and leaves seriesJoinSize as it was.
                                return@AccordionSetValueCardItemType true
                            }

                            val isSymbol =
                                Regex("^(\\d+)$").containsMatchIn(it)
                            if (isSymbol) {
                                //有效值
                                it.toIntOrNull()?.let { value ->
                                    device.ratedHaveFromUsers = true
                                    // Only whole digits are stored. Example: "16" stores 16, while
                                    // "16." or "1a" fail the regex and return false.
                                    device.seriesJoinSize = value
                                }
                            }
                            isSymbol


                        }
                    ),
                    AccordionSetValueCardItemType(
                        name = "并联数量:",
                        describe = "(整数)默认1",
                        data = run {
                            remember {
                                // Seeded from the stored parallel count as text.
                                mutableStateOf(device.parallelJoinSize.toString())
                            }
                        },
                        unit = "并(P)",
                        successValue = {
                            val str = it
                            if (str.isEmpty()) {
                                // Empty input is accepted and leaves parallelJoinSize unchanged.
                                return@AccordionSetValueCardItemType true
                            }

                            val isSymbol =
                                Regex("^(\\d+)$").containsMatchIn(it)
                            if (isSymbol) {
                                //有效值
                                it.toIntOrNull()?.let { value ->
                                    device.ratedHaveFromUsers = true
                                    // Follows the same whole-digit rule as the series count.
                                    // Example: "2" stores 2.
                                    device.parallelJoinSize = value
                                }
                            }
                            isSymbol

                        }
                    )

                ),
            )

            Spacer(modifier = Modifier.height(25.dp))


            val sizeTitle = "电动车能耗设定 (基准1AH) (单位:KM)"

            // The embedded "\n" breaks the description into three lines, the last giving sample
            // values for two motor powers.
            val sizeHint = "您可以根据经验设定 \n🏷️ 里程数是一个接近值但请勿过于依赖(因为他是未知数)\n参考值: 2.4 (800W)   3.1 (350W)"

            SingleInput(
                modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
                null,
                title = sizeTitle,
                description = sizeHint,
                placeholder = remember {
                    mutableStateOf(" ")
                },
                input = remember {
                    // The stored distance per unit is shown only when the user has enabled their
                    // own value. Otherwise the field starts empty.
                    val defaultString = when (device.kilometersPerUserEnable) {
                        true -> device.kilometersPerUnitSize.toString()
                        false -> ""
                    }
                    mutableStateOf(defaultString)
                },
                onValueChange = {
                    val isSymbol = it.isNotEmpty() && (it.last() != '.' || it.indexOf('.', 0) < it.lastIndex)

                    if (isSymbol) {
                        // Text counts as a candidate when it is non-empty and does not end in its
                        // only dot. Example: "2.4" stores 2.4f and enables the user value. "abc"
                        // passes that check but does not parse, so only kilometersPerUserDefault
                        // changes.
                        device.kilometersPerUserDefault = false
                        val value = it.toFloatOrNull()
                        if (value != null) {
                            device.kilometersPerUnitSize = value
                            device.kilometersPerUserEnable = true
                        }
                    }else{
                        //无效值
                        device.kilometersPerUserEnable = false
                        // Empty input or a lone trailing dot, such as "2.", turns the user value
                        // off and resets the distance per unit to 2.5f.
                        device.kilometersPerUnitSize = 2.5f
                        device.kilometersPerUserDefault = false

                    }

                }
            )

            Spacer(modifier = Modifier.height(25.dp))


        }
    }

}
