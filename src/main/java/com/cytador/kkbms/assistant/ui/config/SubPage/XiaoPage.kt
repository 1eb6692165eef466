/*
 * A Compose settings page that reads battery options from bConfig and writes them back. It covers
 * a battery-mode switch, a switch for taking charge from the Bluetooth name, pickers for rated
 * voltage and rated capacity, an optional typed capacity field, and a range-per-ampere-hour field.
 * Local MutableState values are seeded from bConfig when the page first composes, and the
 * callbacks write each change straight back to bConfig. The switch states decide whether the
 * second switch is shown. The capacity picker's callbacks decide whether the typed-capacity field
 * is shown.
 */
package com.cytador.kkbms.assistant.ui.config.SubPage

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.config.ConfigPageStrings
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.config.element.SingleInput
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCard
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCardItemType

/**
 * Holds no fields; all page state lives in remembered composition state or in bConfig.
 */
object XiaoPage {
    @Composable
    fun show(strings: ConfigPageStrings) {
        // remember seeds these once from bConfig, so later changes to bConfig made elsewhere are
        // not reflected until the page leaves composition and returns.
        val isFollowBtName = remember { mutableStateOf(bConfig.iswhetherEnableXiaohaMode) }
        val isFollowSoc = remember { mutableStateOf(bConfig.iswhetherEnableBtNameSoc) }

        // Starts false on every fresh composition. The capacity card's callbacks turn it on when
        // the custom entry is picked or the saved capacity is not a preset.
        val isNeedCustomCapacity = remember { mutableStateOf(false) }

        DescriptiveSwitchItem(
            strings,
            DescriptiveSwitchItem(
                "iswhetherEnableXiaohaMode",
                "支持小哈电池",
                "支持小哈换电的电量显示(仅百分比)",
                isFollowBtName,
                R.drawable.ic_mac,
                onClick = { b, _ ->
                    bConfig.iswhetherEnableXiaohaMode = b

                    if (!bConfig.iswhetherEnableBtNameSoc) {
                        // This runs on every click of the first switch, on or off. If name-based
                        // charge is off, it is forced on in bConfig and in its mirror state, so
                        // the second switch appears already on when it is shown.
                        bConfig.iswhetherEnableBtNameSoc = true
                        isFollowSoc.value = true
                    }
                }
            ),
        )

        // The second switch is shown only while the first switch's state is false.
        if (!isFollowBtName.value) {
            Spacer(modifier = Modifier.height(height = 10.dp))
            DescriptiveSwitchItem(
                strings,
                DescriptiveSwitchItem(
                    "iswhetherEnableBtNameSoc",
                    "从名称获取电量",
                    "支持从蓝牙名称获取电量",
                    isFollowSoc,
                    R.drawable.ic_mac,
                    onClick = { b, _ ->
                        bConfig.iswhetherEnableBtNameSoc = b
                    }
                ),
            )
        }

        Spacer(modifier = Modifier.height(height = 20.dp))

        AccordionElevatedCard.show(
            title = "额定电压",
            description = listOf("您使用的电池的额定电压"),
            items = listOf(
                AccordionElevatedCardItemType(
                    name = "36V",
                    description = "低压设备(代驾车/平衡车)",
                    id = 36,
                ),
                AccordionElevatedCardItemType(
                    name = "48V",
                    description = "新国标",
                    id = 48,
                ),
                AccordionElevatedCardItemType(
                    name = "60V",
                    description = "老国标",
                    id = 60,
                ),
                AccordionElevatedCardItemType(
                    name = "72V",
                    description = "72V电摩",
                    id = 72,
                ),
                AccordionElevatedCardItemType(
                    name = "84-86V",
                    description = "86高压电摩",
                    id = 86,
                ),
                AccordionElevatedCardItemType(
                    name = "92-96V",
                    description = "96高压电摩",
                    id = 96,
                ),
            ),
            onSelected = { item ->
                bConfig.xiaoHaRatedVoltage = item.id
            },
            onCustomSelected = { itemList, _, _, _ ->
                itemList.firstOrNull {
                    // Returns the item to show as selected: the preset whose id equals the saved
                    // voltage, otherwise the first item. For example, a saved 72 selects "72V",
                    // while a saved 50 matches nothing and selects "36V".
                    it.id == bConfig.xiaoHaRatedVoltage
                } ?: itemList.first()
            },
        )

        Spacer(modifier = Modifier.height(height = 20.dp))
        AccordionElevatedCard.show(
            title = "额定容量",
            description = listOf("您使用的电池的额定电压"),
            items = listOf(
                AccordionElevatedCardItemType(
                    name = "25AH",
                    description = "",
                    id = 25,
                ),
                AccordionElevatedCardItemType(
                    name = "30AH",
                    description = "",
                    id = 30,
                ),
                AccordionElevatedCardItemType(
                    name = "45AH",
                    description = "",
                    id = 45,
                ),
                AccordionElevatedCardItemType(
                    name = "50AH",
                    description = "",
                    id = 50,
                ),
                AccordionElevatedCardItemType(
                    name = "60AH",
                    description = "",
                    id = 60,
                ),
                AccordionElevatedCardItemType(
                    name = "自定义",
                    description = "手动输入使用的电池容量",
                    id = 0,
                ),
            ),
            onSelected = { item ->
                if (item.id == 0) {
                    // The custom entry (id 0) only reveals the input field. The stored capacity is
                    // unchanged until a valid number is typed there.
                    isNeedCustomCapacity.value = true
                } else {
                    bConfig.xiaoHaRatedCapacity = item.id.toFloat()
                }
            },
            onCustomSelected = selection@{ itemList, _, _, _ ->
                for (item in itemList) {
                    // toInt truncates, so a saved 45.7 becomes 45 and matches the "45AH" preset,
                    // while a saved 40.0 becomes 40, which is not a preset.
                    val savedRatedCapacity = bConfig.xiaoHaRatedCapacity.toInt()
                    // a capacity outside the presets selects the last ("custom") entry
                    if (savedRatedCapacity !in listOf(60, 50, 45, 30, 25)) {
                        isNeedCustomCapacity.value = true
                        return@selection itemList.lastOrNull()
                    }
                    if (item.id == savedRatedCapacity) {
                        return@selection item
                    }
                }
                // Reached only when itemList is empty or has no item whose id equals the saved
                // capacity. The custom field is shown and the first item is returned.
                isNeedCustomCapacity.value = true
                itemList.first()
            },
        )

        Spacer(modifier = Modifier.height(height = 20.dp))
        if (isNeedCustomCapacity.value) {
            // This state exists only while the field is shown. Hiding and reshowing the field
            // reseeds it from bConfig, as Float text such as "45.0".
            val customInputCapacity = remember {
                mutableStateOf(
                    bConfig.xiaoHaRatedCapacity.toString()
                )
            }
            // On each edit, every character except digits and dots is stripped before parsing.
            // "45AH" becomes 45, while "4.5.1" fails to parse.
            SingleInput(
                title = "额定容量",
                description = "您使用的电池的额定电压",
                input = customInputCapacity,
                onValueChange = { text ->
                    val number = text.toString()
                        .replace("""[^0-9\.]""".toRegex(), "")
                        .toFloatOrNull()

                    if (number == null || number !in 1f..150f) {
                        // Input that is rejected (unparseable, below 1 or above 150, for example
                        // "0" or "200") only raises a toast and leaves the saved capacity
                        // unchanged.
                        Toaster.show("数据不是正确的 要求 1-150")
                    } else {
                        bConfig.xiaoHaRatedCapacity = number
                    }
                },
            )
            Spacer(modifier = Modifier.height(height = 20.dp))
        }

        SingleInput(
            modifier = Modifier.padding(bottom = 10.dp, top = 10.dp),
            null,
            title = "电动车能耗设定 (基准1AH) (单位:KM)",
            description = "您可以根据经验设定 \n" +
                    "\uD83C\uDFF7\uFE0F 里程数是一个接近值但请勿过于依赖(因为他是未知数)\n" +
                    "参考值: 2.4 (800W)   3.1 (350W)",
            remember { mutableStateOf(" ") },
            input = remember {
                // Shows the stored range per ampere-hour as Float text, for example "2.4".
                mutableStateOf(
                    bConfig.xiaoHaKilometersPerUnitSize.toString()
                )
            },
            onValueChange = {
                if (it.isEmpty()) return@SingleInput
                if (it.lastOrNull() != '.' || it.indexOf('.') < it.length - 1) {
                    // Text that ends in its first and only dot, such as "3.", is skipped so a
                    // half-typed decimal is not saved. "3.1" is saved as 3.1. "3.1." passes the
                    // check, but toFloatOrNull gives null there, so nothing is written. Empty text
                    // returns earlier.
                    bConfig.xiaoHaKilometersPerUnitSize = it.toFloatOrNull() ?: return@SingleInput
                }
            },
        )

        Spacer(modifier = Modifier.height(height = 240.dp))
    }
}
