/*
 * Builds the Compose sections of a settings screen as top-level composables that share one
 * ConfigPageStrings, which holds the tab options and the selected-tab state. Most controls seed a
 * remembered state from the matching bConfig field when they first compose. Their onClick or
 * onSelected callback then writes the new value straight back to bConfig, so bConfig stores the
 * setting and the remembered state only drives what is shown. Accordion cards pair an onSelected
 * that writes an item's id to bConfig with an onCustomSelected that maps the stored value back to
 * an item. The floating-indicator switch requests the overlay permission, asks IpcMain to read the
 * floating window, and opens a setup dialog whose callback refreshes the indicator.
 */
package com.cytador.kkbms.assistant.ui.config

import android.Manifest
import android.annotation.SuppressLint
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainGlobal
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bFloatingWindow
import com.cytador.kkbms.assistant.bSocFloatCircle
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.equalsIgnoreCase
import com.cytador.kkbms.assistant.ui.config.SubPage.EmailConfigPage
import com.cytador.kkbms.assistant.ui.config.SubPage.PushPushConfigPage
import com.cytador.kkbms.assistant.ui.config.SubPage.WeComConfigPage
import com.cytador.kkbms.assistant.ui.config.SubPage.WebHookConfigPage
import com.cytador.kkbms.assistant.ui.config.SubPage.SendWebHookConfigTest
import com.cytador.kkbms.assistant.ui.config.SubPage.sendEmailTest
import com.cytador.kkbms.assistant.ui.config.SubPage.sendPushPushConfigTest
import com.cytador.kkbms.assistant.ui.config.SubPage.sendWeComConfigTest
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitch
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.config.element.SliderStepsCard
import com.cytador.kkbms.assistant.ui.config.element.SliderStepsCardItem
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCard
import com.cytador.kkbms.assistant.ui.element.AccordionElevatedCardItemType
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * Shows the push-channel picker. The segmented button writes tabWebHookSelectedIndex, and that
 * same index chooses both the config sub-page rendered below and the test sender the button runs.
 * Indexes 0 to 3 select a sub-page and its matching test sender in the same order in both when
 * blocks; any other value renders no sub-page and makes the button do nothing.
 */
@Composable
fun pageMessageChannel(strings: ConfigPageStrings) {
    SingleChoiceSegmentedButton(options = strings.tabWebHookOptions, selectedIndex = strings.tabWebHookSelectedIndex)

    val context = LocalContext.current

    // 配置窗口页面
    Column(
        modifier = Modifier
            .background(ColorConfigPage.blank)
            .fillMaxWidth()
            .fillMaxHeight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // Reading .value here subscribes this composable to the selected index, so picking another
        // segment recomposes the column and swaps in the matching sub-page.
        when (strings.tabWebHookSelectedIndex.value) {
            // 企业微信
            0 -> WeComConfigPage(strings)
            // PushPush
            1 -> PushPushConfigPage(strings)
            // 标准WebHook
            2 -> WebHookConfigPage(strings)
            // 邮箱
            3 -> EmailConfigPage(strings)
        }

        // 添加一点距离
        Spacer(modifier = Modifier.height(20.dp))

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {

            // 发送测试
            val shape = RoundedCornerShape(12.dp)
            // Only the container and content colors, enabled and disabled, are overridden; every
            // other button color keeps its ButtonDefaults value.
            val colors = ButtonDefaults.buttonColors().copy(
                containerColor = Color.Black,
                contentColor = Color.White,
                disabledContainerColor = ColorConfigPage.textTitleSecondly,
                disabledContentColor = Color.White
            )
            // The lambda reads the index when it is invoked, not when it is composed, so a tap
            // sends through whichever channel is selected at that moment.
            val sendTest: () -> Unit = {
                when (strings.tabWebHookSelectedIndex.value) {
                    0 -> sendWeComConfigTest(context)
                    1 -> sendPushPushConfigTest(context)
                    2 -> SendWebHookConfigTest(context)
                    3 -> sendEmailTest(context)
                }
            }
            Button(
                onClick = sendTest,
                modifier = Modifier
                    .height(45.dp)
                    .fillMaxWidth(0.85f)
                    .padding(top = 5.dp),
                shape = shape,

                colors = colors
            ) {
                // The chip serves as the button's label and takes the tap on it with the button's action.
                val interactionSource = remember { MutableInteractionSource() }
                InputChip(selected = false, interactionSource = interactionSource,
                    label = { Text("发送测试推送     \uD83E\uDE84", fontSize = 18.sp) },
                    onClick = sendTest,
                    border = InputChipDefaults.inputChipBorder(
                        enabled = false,
                        selected = false,
                        borderColor = Color.Transparent
                    )
                )

            }

        }
        // 填充尺寸
        Spacer(modifier = Modifier.height(190.dp))
    }
}

/**
 * Lays out the data-correction, outdoor, location and navigation preferences plus the push master
 * switch. Each control writes its own bConfig field on change. The only dependent control is the
 * low-battery option, which appears under outdoor worker mode.
 */
@Composable
fun pageReminderChannel(strings: ConfigPageStrings) {

    SingleTitle(title = "数据修正", description = "控制助手一些数据整理的偏好设置")

    Spacer(modifier = Modifier.height(10.dp))
    // Each remember seeds its switch from bConfig once per entry into composition. Later changes
    // flow back only through onClick, which writes bConfig directly and ignores its item argument.
    val isErrorDataElimination = remember { mutableStateOf(bConfig.isErrorDataElimination) }
    DescriptiveSwitchItem(strings = strings, switch = DescriptiveSwitchItem(
        key = "isErrorDataElimination",
        title = "异常数据消除",
        description = "NTC损坏的温度异常，异常列表冲突等..",
        isSelected = isErrorDataElimination,
        R.drawable.ic_mac,
        onClick = { b, item -> bConfig.isErrorDataElimination = b }
    ))
    Spacer(modifier = Modifier.height(6.dp))

    // 电压单位显示
    val isShowVoltageVolts = remember { mutableStateOf(bConfig.isShowVoltageVolts) }
    DescriptiveSwitchItem(
        strings = strings, switch = DescriptiveSwitchItem(
            key = "isShowVoltageVolts",
            title = "电压单位显示为伏(V)",
            description = "电压单位显示伏特 如 3605 -> 3.605",
            isSelected = isShowVoltageVolts,
            R.drawable.ic_mac,
            onClick = { b, item -> bConfig.isShowVoltageVolts = b }
        )
    )
    Spacer(modifier = Modifier.height(6.dp))

    // 隐私模式
    val isPrivacyMode = remember { mutableStateOf(bConfig.isPrivacyMode) }
    DescriptiveSwitchItem(
        strings = strings, switch = DescriptiveSwitchItem(
            key = "isPrivacyMode",
            title = "开启隐私模式",
            description = "SN号将会消敏部分内容 MAC将会屏蔽",
            isSelected = isPrivacyMode,
            R.drawable.ic_mac,
            onClick = { b, item -> bConfig.isPrivacyMode = b }
        )
    )
    Spacer(modifier = Modifier.height(10.dp))


    // 户外优化
    SingleTitle(title = "户外优化", description = "一些对户外工作者的优化项配置")

    // Starts false each time this page enters composition. It records an in-session toggle of
    // outdoor mode so the dependent switch below can follow the tap at once.
    val isOutdoorWorkerModeManual = remember { mutableStateOf(false) }

    Spacer(modifier = Modifier.height(6.dp))
    val isOutdoorWorkerMode = remember { mutableStateOf(bConfig.isOutdoorWorkerMode) }
    DescriptiveSwitchItem(
        strings = strings, switch = DescriptiveSwitchItem(
            key = "isOutdoorWorkerMode",
            title = "户外工作者模式",
            description = "更快更精确数据，但会增加手机电量消耗",
            isSelected = isOutdoorWorkerMode,
            R.drawable.ic_mac,
            onClick = { b, item ->
                bConfig.isOutdoorWorkerMode = b
                // 手动开启记录
                isOutdoorWorkerModeManual.value = b
            })
    )
    Spacer(modifier = Modifier.height(6.dp))
    // The remembered toggle is Compose state, so writing it in onClick recomposes and re-evaluates
    // this condition. Switching on makes it true. Switching off sets both operands false, because
    // bConfig was written false in the same callback, so the sub-switch hides.
    if (bConfig.isOutdoorWorkerMode || isOutdoorWorkerModeManual.value) {
        val isOutdoorWorkerModeIgnoreLowBat =
            remember { mutableStateOf(bConfig.isOutdoorWorkerModeIgnoreLowBat) }
        DescriptiveSwitchItem(
            strings = strings, switch = DescriptiveSwitchItem(
                key = "isOutdoorWorkerModeIgnoreLowBat",
                title = "忽略低电量",
                description = "低电量时自动停止户外工作者模式",
                isSelected = isOutdoorWorkerModeIgnoreLowBat,
                R.drawable.ic_mac,
                onClick = { b, item -> bConfig.isOutdoorWorkerModeIgnoreLowBat = b })
        )
        Spacer(modifier = Modifier.height(8.dp))
    }

    // 定位
    Spacer(modifier = Modifier.height(20.dp))
    // Each run block gives its own protocol list a separate scope so the location cards can reuse
    // the name. Item ids are the stored values, here in metres, so choosing "60米" writes 60 to
    // locateInclusionSpacing. The reverse lookup shows an unlisted stored value, such as 45, as
    // the first item, "10米".
    run {
        val protocol = listOf(
            AccordionElevatedCardItemType(
                id = 10, name = "10米", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 30, name = "30米", description = "默认值"
            ),
            AccordionElevatedCardItemType(
                id = 60, name = "60米", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 120, name = "120米", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 360, name = "360米", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 500, name = "500米", description = ""
            )
        )
        AccordionElevatedCard.show(
            title = "定位收录间距",
            description = listOf("设置定位与上次最少间距 XX 米时候才会被收录"),
            items = protocol,
            onSelected = { it ->
                bConfig.locateInclusionSpacing = it.id
            },
            onCustomSelected = { items, value, title, description ->
                items.firstOrNull { it.id == bConfig.locateInclusionSpacing } ?: items.first()
            }
        )
    }

    // 定位最大包含条数
    Spacer(modifier = Modifier.height(20.dp))
    run {
        val protocol = listOf(
            AccordionElevatedCardItemType(
                id = 300, name = "300条", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 500, name = "500条", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 800, name = "800条", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 1000, name = "1000条", description = "默认值"
            ),
            AccordionElevatedCardItemType(
                id = 1500, name = "1500条", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 99999999, name = "不清空", description = ""
            )
        )
        // Ids are record counts written to position.maxHistoryLength, and the last option stores
        // 99999999 for its "不清空" label. A stored count that matches none of the ids shows as the
        // first item, 300.
        AccordionElevatedCard.show(
            title = "定位记录保存条数",
            description = listOf("当定位大于 XX 条以上的时候将会有最后的50条被删除"),
            items = protocol,
            onSelected = { it ->
                bConfig.position.maxHistoryLength = it.id
            },
            onCustomSelected = { items, value, title, description ->
                items.firstOrNull { it.id == bConfig.position.maxHistoryLength } ?: items.first()
            }
        )
    }

    // 定位最小间隔
    Spacer(modifier = Modifier.height(20.dp))
    run {
        val protocol = listOf(
            AccordionElevatedCardItemType(
                id = 10000, name = "10秒", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 30000, name = "30秒", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 60000, name = "1分钟", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 180000, name = "3分钟", description = "默认值"
            ),
            AccordionElevatedCardItemType(
                id = 300000, name = "5分钟", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 600000, name = "10分钟", description = ""
            )
        )
        // Ids are milliseconds matching the labels, for example 180000 for "3分钟", and they are
        // widened to Long for positioningLeastInterval. The reverse lookup narrows the stored Long
        // with toInt, so 180000 selects "3分钟" and any unlisted value shows "10秒".
        AccordionElevatedCard.show(
            title = "定位发起最低间隔",
            description = listOf("设置定位成功后至少需要多久才允许下次定位"),
            items = protocol,
            onSelected = { it ->
                bConfig.position.positioningLeastInterval = it.id.toLong()
            },
            onCustomSelected = { items, value, title, description ->
                items.firstOrNull { it.id == bConfig.position.positioningLeastInterval.toInt() }
                    ?: items.first()
            }
        )
    }

    // 默认导航模式
    Spacer(modifier = Modifier.height(20.dp))
    // Navigation items take their id from their list position, so names and descriptions must keep
    // the same order and length; descriptions[index] throws if descriptions is shorter than names.
    run {
        val names = listOf("每次都询问我", "高德机动车", "高德线路规划", "腾讯地图", "百度地图")
        val descriptions = listOf("每次都询问", "摩托车/汽车", "电动车/步行等", "", "")
        val protocol = names.mapIndexed { index, name ->
            AccordionElevatedCardItemType(
                id = index,
                name = name,
                description = descriptions[index]
            )
        }
        // The reverse lookup turns an empty stored mode back into the first label, so "每次都询问我" is
        // reselected. A null mode makes the comparison value null, which matches no name, so it
        // also lands on the first item, as does any name not in the list.
        AccordionElevatedCard.show(
            title = "默认导航模式",
            description = listOf("历史定位选择开始导航调用地图的模式"),
            items = protocol,
            onSelected = { it ->
                if (it.id == 0) {
                    // Index 0 is stored as an empty string rather than its label, while every
                    // other choice stores its label text, so the stored value is compared by name
                    // and never by id.
                    bConfig.defaultNavigationMode = ""
                } else {
                    bConfig.defaultNavigationMode = it.name
                }
            },
            onCustomSelected = { items, value, title, description ->
                // 找到具有特定名称的项目，如果不存在，则返回列表的第一个项目
                items.firstOrNull { it.name == bConfig.defaultNavigationMode?.ifEmpty { "每次都询问我" } }
                    ?: items.first()
            }
        )
    }

    // 发现超时隐藏
    Spacer(modifier = Modifier.height(20.dp))
    run {
        val protocol = listOf(
            AccordionElevatedCardItemType(
                id = 0, name = "不隐藏", description = "默认"
            ),
            AccordionElevatedCardItemType(
                id = 10000, name = "10秒", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 30000, name = "30秒", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 60000, name = "1分钟", description = ""
            ),
            AccordionElevatedCardItemType(
                id = 180000, name = "3分钟", description = ""
            )
        )
        // Ids are milliseconds, as in the location interval card. Id 0 is the "不隐藏" option and is
        // also the fallback when the stored value matches no item.
        AccordionElevatedCard.show(
            title = "蓝牙发现超时隐藏",
            description = listOf("当蓝牙扫描多久未更新时隐藏"),
            items = protocol,
            onSelected = { it ->
                bConfig.bluetoothDiscoveryTimeoutHide = it.id
            },
            onCustomSelected = { items, value, title, description ->
                items.firstOrNull { bConfig.bluetoothDiscoveryTimeoutHide == it.id }
                    ?: items.first()
            }
        )
    }

    Spacer(modifier = Modifier.height(10.dp))

    SingleTitle(title = "其他配置", description = "不同的客户端会有差异 例如微信(个人)只能收卡片和文本")
    Spacer(modifier = Modifier.height(6.dp))
    // 总开关
    val isPushMessages = remember { mutableStateOf(bConfig.isNotifyContentMaster) }
    DescriptiveSwitchItem(
        strings = strings, switch = DescriptiveSwitchItem(
            key = "isPushMessages",
            title = "推送开关",
            description = "推送开关 总开关",
            isSelected = isPushMessages,
            R.drawable.ic_mac,
            onClick = { it, item -> bConfig.isNotifyContentMaster = it })
    )
}

/**
 * Shows the history settings as a nested tree. The master switch gates the running-cache switch
 * and the unlimited-history switch, and the running-cache switch in turn gates the cache-lifetime
 * slider. Visibility follows the remembered states passed to the switches as isSelected, and those
 * states start from bConfig.
 */
@Composable
fun pageHistoryRecord(strings: ConfigPageStrings) {
    Spacer(modifier = Modifier.height(6.dp))

    // state
    val isHistoryRecord = remember { mutableStateOf(bConfig.isHistoryRecord) }
    val isHistoryBufferArea = remember { mutableStateOf(bConfig.isHistoryBufferArea) }
    // Converts the stored lifetime in minutes into the slider step index used by the list below.
    // The values 1, 5, 10, 15, 20 and 30 become 0 to 5, and any other value, such as 7, starts the
    // slider at index 2, the 10 entry.
    val historyBufferAreaTimeout = remember {
        mutableStateOf(
            when (bConfig.historyBufferAreaTimeout) {
                1 -> 0
                5 -> 1
                10 -> 2
                15 -> 3
                20 -> 4
                30 -> 5
                else -> 2
            }
        )
    }

    // 上次状态
    DescriptiveSwitchItem(
        strings, DescriptiveSwitchItem(
            "isHistoryRecord",
            "历史记录(总开关)",
            "历史记录 总开关 包含上次连接的设备",
            isHistoryRecord,
            R.drawable.ic_mac,
            onClick = { it, item -> bConfig.isHistoryRecord = it },
        )
    )
    // The nested options depend on the remembered state handed to the switch as isSelected rather
    // than on bConfig, so they show or hide whenever that state changes.
    if (isHistoryRecord.value) {

        // 运行中缓存
        Spacer(modifier = Modifier.height(6.dp))
        if (historyBufferAreaTimeout.value >= -1) {
            DescriptiveSwitchItem(
                strings, DescriptiveSwitchItem(
                    key = "isHistoryBufferArea",
                    title = "历史缓存(运行中)",
                    description = "连接时候使用${bConfig.historyBufferAreaTimeout}分钟之内连接成功的缓存数据",
                    isSelected = isHistoryBufferArea,
                    R.drawable.ic_mac,
                    onClick = { it, item -> bConfig.isHistoryBufferArea = it },
                )
            )
        }

        Spacer(modifier = Modifier.height(6.dp))
        // 运行中缓存 有效时间
        if (isHistoryBufferArea.value) {

            // The step list is remembered so it survives recomposition, but it is rebuilt when the
            // cache switch hides and shows this block again. Step positions line up with the
            // indexes from the mapping above. The callback parses the chosen item's id as an Int
            // and stores it as minutes, and it skips the write when that text is not numeric.
            val currentItems = remember {
                mutableStateListOf(
                    SliderStepsCardItem(0, "1", "1", ""),
                    SliderStepsCardItem(1, "5", "5", ""),
                    SliderStepsCardItem(2, "10", "10", ""),
                    SliderStepsCardItem(3, "15", "15", ""),
                    SliderStepsCardItem(4, "20", "20", ""),
                    SliderStepsCardItem(5, "30", "30", "")
                )
            }
            // 缓存时间
            SliderStepsCardMainItem(
                title = "历史缓存(运行中)有效期",
                description = "在您退出BMS页面以后或者重新连接时候是否显示缓存数据(实时)",
                selectId = historyBufferAreaTimeout,
                valueList = currentItems,
                callback = {
                    it.id.toIntOrNull()?.let { bConfig.historyBufferAreaTimeout=it }
                }
            ).show()
        }

        // 配置中历史记录
        Spacer(modifier = Modifier.height(6.dp))
        // This state is remembered only while the master switch is on. Turning the master off and
        // on again re-reads isHistoryRecordArea from bConfig.
        val isHistoryRecordArea = remember { mutableStateOf(bConfig.isHistoryRecordArea) }
        DescriptiveSwitchItem(
            strings, DescriptiveSwitchItem(
                key = "isHistoryRecordArea",
                title = "历史记录(不限定时间)",
                description = "数据是来自上次成功连接的数据(不限定时间)",
                isSelected = isHistoryRecordArea,
                R.drawable.ic_mac,
                onClick = { it, item -> bConfig.isHistoryRecordArea = it },
            )
        )

    }
}

@Composable
fun pageDataCorrection(strings: ConfigPageStrings) {
}

/**
 * Lays out the battery reminder settings: a voice-alert switch on top, then a segmented button
 * whose index picks one of four groups of sliders and switches. Any other index shows nothing
 * between the tabs and the bottom padding.
 */
@Composable
fun pageBatteryReminder(strings: ConfigPageStrings) {
    Spacer(modifier = Modifier.height(10.dp))
    // The clickMain handler plays the bundled low-battery audio through LiveEvent so the sound can
    // be checked. The onClick handler, by contrast, only stores isLowBatteryPlaybackAudio.
    val isBatteryReminder = remember { mutableStateOf(bConfig.reminder.isLowBatteryPlaybackAudio) }
    // 电池播放低电量音乐
    DescriptiveSwitchItem(
        strings, DescriptiveSwitchItem(
            key = "lowBatteryPlaybackAudio",
            title = "语音提醒电池电量过低",
            description = "当电池电量低于30,15时候播放音频 (点击测试)",
            isSelected = isBatteryReminder,
            R.drawable.ic_mac,
            onClick = { it, item -> bConfig.reminder.isLowBatteryPlaybackAudio = it },
        ),
        clickMain = {
            LiveEvent.sendPlayAudio(R.raw.low_battery)
        }
    )

    Spacer(modifier = Modifier.height(20.dp))
    SingleChoiceSegmentedButton(
        options = strings.tabBatteryReminderOptions,
        selectedIndex = strings.tabBatteryReminderSelectedIndex
    )

    // 配置窗口页面
    when (strings.tabBatteryReminderSelectedIndex.value) {

        // Tab 0 shows the reminder interval sliders and the battery reminder switch, each built by
        // a factory on SliderStepsCardMainItem or DescriptiveSwitchMainItem rather than inline.
        0 -> {
            SliderStepsCard(strings = strings, item = SliderStepsCardMainItem.pushMagInterval())
            SliderStepsCard(
                strings = strings, item = SliderStepsCardMainItem.pushMagIntervalElectricity()
            )
            DescriptiveSwitch(
                strings = strings, item = DescriptiveSwitchMainItem.BatteryReminder()
            )
        }

        // Tab 1 uses the low-voltage threshold, warning interval and warning switch factories in
        // the same way.
        1 -> {
            SliderStepsCard(
                strings = strings, item = SliderStepsCardMainItem.LowVoltageTriggerThreshold()
            )
            SliderStepsCard(
                strings = strings, SliderStepsCardMainItem.pushMagIntervalWarning()
            )
            DescriptiveSwitch(
                strings = strings, item = DescriptiveSwitchMainItem.BatteryReminderWarn()
            )
        }

        // These charger switches remember their state inside the when branch, so leaving tab 2
        // discards that state and returning re-reads each trigger from bConfig.reminder.
        2 -> {
            Spacer(modifier = Modifier.height(10.dp))
            DescriptiveSwitchItem(
                strings, DescriptiveSwitchItem(
                    key = "ChargerConnection",
                    title = "充电器连接",
                    description = "充电器连接时触发此推送",
                    isSelected = remember { mutableStateOf(bConfig.reminder.chargerConnectionTrigger) },
                    R.drawable.ic_battery_emperature,
                    onClick = { it, item -> bConfig.reminder.chargerConnectionTrigger = it },
                )
            )
            Spacer(modifier = Modifier.height(6.dp))
            DescriptiveSwitchItem(
                strings, DescriptiveSwitchItem(
                    key = "ChargerDisconnected",
                    title = "充电器断开",
                    description = "充电器断开时触发此推送",
                    isSelected = remember { mutableStateOf(bConfig.reminder.chargerDisconnectTrigger) },
                    R.drawable.ic_battery_emperature,
                    onClick = { it, item -> bConfig.reminder.chargerDisconnectTrigger = it },
                )
            )
            Spacer(modifier = Modifier.height(6.dp))
            DescriptiveSwitchItem(
                strings, DescriptiveSwitchItem(
                    key = "BatteryFullyCharged",
                    title = "电池充满",
                    description = "电池充满时触发此推送",
                    isSelected = remember { mutableStateOf(bConfig.reminder.chargedFullyChargedTrigger) },
                    R.drawable.ic_battery_emperature,
                    onClick = { it, item -> bConfig.reminder.chargedFullyChargedTrigger = it },
                )
            )
            Spacer(modifier = Modifier.height(6.dp))
            DescriptiveSwitchItem(
                strings, DescriptiveSwitchItem(
                    key = "ChargerAboutFill",
                    title = "即将充满",
                    description = "电池接近充满时触发此推送",
                    isSelected = remember { mutableStateOf(bConfig.reminder.chargerAboutFillTrigger) },
                    R.drawable.ic_battery_emperature,
                    onClick = { it, item -> bConfig.reminder.chargerAboutFillTrigger = it },
                )
            )
            Spacer(modifier = Modifier.height(6.dp))


            DescriptiveSwitch(
                strings = strings, item = DescriptiveSwitchMainItem.BatteryCharge()
            )
        }

        // Tab 3 covers heartbeat loss and the error reminder switch. The heartbeat state is
        // likewise rebuilt from bConfig each time this tab enters composition.
        3 -> {
            Spacer(modifier = Modifier.height(6.dp))

            // 心跳失踪
            DescriptiveSwitchItem(
                strings, DescriptiveSwitchItem(
                    key = "HeartbeatLoss",
                    title = "电池心跳丢失",
                    description = "当您离开电池范围时触发此推送",
                    isSelected = remember { mutableStateOf(bConfig.reminder.heartbeatLoss) },
                    R.drawable.ic_battery_emperature,
                    onClick = { it, item -> bConfig.reminder.heartbeatLoss = it },
                )
            )

            // 警告提醒
            Spacer(modifier = Modifier.height(6.dp))
            DescriptiveSwitch(
                strings = strings, item = DescriptiveSwitchMainItem.BatteryReminderError()
            )
        }

        else -> {

        }

    }

    Spacer(modifier = Modifier.height(150.dp))
}

/**
 * Lays out the refresh, retry, keep-alive and floating-indicator settings plus the background
 * slowdown controls. The floating-indicator switch drives the overlay permission flow and sets
 * isOpenOverlayShow, which opens the floating-window setup dialog. The slowdown switch gates two
 * cards, and a choice in the first card can switch the slowdown off again.
 */
@SuppressLint("BatteryLife")
@Composable
fun pageInstantUpdate(strings: ConfigPageStrings) {
    val context = LocalContext.current

    // Starts false on each entry, so the setup dialog opens only after the indicator is toggled on
    // or its card body is tapped.
    val isOpenOverlayShow = remember { mutableStateOf(false) }

    if (isOpenOverlayShow.value) {
        // This assignment runs on every recomposition while the dialog is open, holding the charge
        // at 55. The callback closes the dialog and resizes and redraws the float circle first. It
        // then sets the charge and its text back to 0 and re-initialises the float.
        BmsInfoMainConfig.batteryStatus.soc = 55u
        ShowSetFloatingWinDialog(context = context, callBack = {
            isOpenOverlayShow.value = false
            // 刷新悬浮窗
            bSocFloatCircle.updateSize()
            bSocFloatCircle.updateFrame()
            // 清空soc
            BmsInfoMainConfig.floatWinStrings.soc.value = "0"
            BmsInfoMainConfig.batteryStatus.soc = 0u

            // 更新悬浮窗 soc
            MainGlobal.bEasyFloat.init()
        })
    }


    // 刷新频率
    RefreshMethod.RefreshMethodSecond()

    // 失败重试
    RefreshMethod.FailedRetry()

    // 后台保活

    DescriptiveSwitch(strings = strings, DescriptiveSwitchMainItem.KeepAlive())
    // 悬浮窗
    val floatingBatteryIndicatorKA = remember { mutableStateOf(bConfig.keepAlive.floatingBatteryIndicatorKA) }

    // Inside onClick the lambda parameter it shadows this local: there, it is the new toggle value
    // and item is this same switch item. The stored flag comes from item.isSelected rather than
    // from it, and falls back to false when isSelected is null.
    val it = DescriptiveSwitchItem(
        key = "FloatingBatteryIndicator",
        title = "显示电量悬浮球",
        description = "电量以悬浮球显示在屏幕上 (单击卡片配置)",
        isSelected = floatingBatteryIndicatorKA,
        R.drawable.ic_mac,
        onClick = { it, item ->

            // 电池悬浮窗策略
            bConfig.keepAlive.floatingBatteryIndicatorKA = item.isSelected?.value ?: false

            // 开启时申请悬浮窗权限
            if (it) {

                // The vendor path is taken only until floatingBatteryIndicatorKAIsOpen is set. On
                // the first enable, a device whose Build.MANUFACTURER equalsIgnoreCase accepts
                // against the listed names gets the vendor tag. Every later enable, and every
                // other device, gets "ANY".
                val manufacturer = if (!bConfig.keepAlive.floatingBatteryIndicatorKAIsOpen) {
                    if (equalsIgnoreCase(Build.MANUFACTURER, "OnePlus", "realme", "OPPO")) {
                        "OPPO"
                    } else "ANY"
                } else {
                    "ANY"
                }

                if (manufacturer == "OPPO") {

                    // The vendor path opens a permission screen through IpcMain without a result
                    // callback and marks the permission as opened straight away, so the next
                    // enable uses the generic request instead.
                    IpcMain.appCommand.startPermissionActivity()

                    // 标记已打开
                    bConfig.keepAlive.floatingBatteryIndicatorKAIsOpen = true

                } else if (manufacturer == "ANY") {

                    // The generic path requests SYSTEM_ALERT_WINDOW. On success the callback
                    // stores the flag again, records the grant and initialises the float through
                    // MainGlobal; on failure it turns the switch state back off.
                    DescriptiveSwitchMainItem.registerPermissions(permissions = Manifest.permission.SYSTEM_ALERT_WINDOW) { it ->
                        if (it.isSuccess) {

                            // 悬浮窗
                            bConfig.keepAlive.floatingBatteryIndicatorKA = item.isSelected?.value ?: false

                            // 标记已授权
                            bConfig.keepAlive.floatingBatteryIndicatorKAIsOpen = true

                            // 初始化悬浮窗
                            MainGlobal.bEasyFloat.init()
                        } else {

                            // Clears only the remembered switch state; the stored flag was already
                            // written at the top of onClick.
                            item.isSelected?.value = false

                        }
                    }
                }

                // 悬浮窗未读取时读取
                if (bFloatingWindow == null) {
                    // The floating-window data is requested only while bFloatingWindow is still
                    // null, so later toggles do not read it again.
                    IpcMain.appCommand.readFlotWin()
                }

                // The setup dialog opens on every toggle-on, whichever permission path ran and
                // before any permission result is handled here.
                isOpenOverlayShow.value = true
            }
        }
    )
    // A tap on the card body opens the setup dialog without toggling the switch or requesting any
    // permission.
    DescriptiveSwitchItem(
        strings, it, clickMain = { isOpenOverlayShow.value = true })

    // 刷新间距
    RefreshMethod.ReconnectInterval()
    // 蓝牙发现
    RefreshMethod.BluetoothScanTime()

    // 配置道具 后台暂停
    Spacer(modifier = Modifier.height(20.dp))
    val isNotActionInDownclocking = remember { mutableStateOf(bConfig.isNotActionInDownclocking) }
    // A multiplier of 1 means no slowdown, matching the "不降频" card item. Enabling the feature
    // while the multiplier is 1 therefore raises it to 2. The multiplier card below switches the
    // feature off when 1 is picked, so while this page has the feature on, the multiplier stays
    // above 1.
    DescriptiveSwitchItem(
        strings, DescriptiveSwitchItem(
            key = "NotActionInDownclocking",
            title = "后台无动作降频",
            description = "当超过${bConfig.refActLvlSlowDownMinuteCount}分钟进入后台时，降低刷新频率",
            isSelected = isNotActionInDownclocking,
            R.drawable.ic_mac,
            onClick = { it, item ->
                bConfig.isNotActionInDownclocking = it

                if (it && bConfig.refActLvlRedMagCount == 1L) {
                    bConfig.refActLvlRedMagCount = 2
                }

            },
        )
    )

    // 减速倍率
    Spacer(modifier = Modifier.height(20.dp))
    // Both slowdown cards appear only while the remembered switch state is on, and their
    // remembered selections are discarded when it turns off.
    if (isNotActionInDownclocking.value) {

        val protocol = listOf(
            AccordionElevatedCardItemType(
                id = 1, name = "不降频", description = "降频倍率设置为1"
            ),
            AccordionElevatedCardItemType(
                id = 2, name = "1倍", description = "查询/读取/重连 慢1倍"
            ),
            AccordionElevatedCardItemType(
                id = 3, name = "2倍", description = "查询/读取/重连 慢2倍"
            ),
            AccordionElevatedCardItemType(
                id = 4, name = "3倍", description = "查询/读取/重连 慢3倍"
            )
        )

        // The remembered selection starts at the first item and is used only as the fallback in
        // onCustomSelected. For example, a stored multiplier of 5 matches no id, so the card shows
        // "不降频".
        val selectedProtocol = remember { mutableStateOf<AccordionElevatedCardItemType?>(protocol.first()) }

        // 减速倍率
        Spacer(modifier = Modifier.height(20.dp))
        AccordionElevatedCard.show(
            title = "降频减速倍率",
            description = listOf("当超过${bConfig.refActLvlSlowDownMinuteCount}分钟进入后台时，降低刷新频率"),
            items = protocol,
            selectedItem = selectedProtocol,
            onSelected = { it ->
                bConfig.refActLvlRedMagCount = it.id.toLong()
                // 赋值隐藏
                if (bConfig.refActLvlRedMagCount == 1L) {
                    // Picking "不降频" writes 1 and turns the feature off in both bConfig and the
                    // remembered state, so this card and the minutes card hide on the next
                    // recomposition.
                    bConfig.isNotActionInDownclocking = false
                    isNotActionInDownclocking.value = false
                }
            },
            onCustomSelected = { items, value, title, description ->
                items.firstOrNull { it.id == bConfig.refActLvlRedMagCount.toInt() } ?: value.value
            }
        )

    }

    // The minute options are built on every composition, even while they are hidden. Their ids are
    // minutes written to refActLvlSlowDownMinuteCount, the value the slowdown descriptions
    // interpolate, so picking "6分钟" stores 6 and those descriptions show 6 when they next compose.
    val protocol = listOf(
        AccordionElevatedCardItemType(
            id = 3, name = "3分钟", description = "进入后台3分钟后进入降频状态"
        ),
        AccordionElevatedCardItemType(
            id = 6, name = "6分钟", description = "进入后台6分钟后进入降频状态"
        ),
        AccordionElevatedCardItemType(
            id = 10, name = "10分钟", description = "进入后台10分钟后进入降频状态"
        ),
        AccordionElevatedCardItemType(
            id = 15, name = "15分钟", description = "进入后台15分钟后进入降频状态"
        ),
        AccordionElevatedCardItemType(
            id = 20, name = "20分钟", description = "进入后台20分钟后进入降频状态"
        )
    )
    // 进入后台多久降频
    if (isNotActionInDownclocking.value) {
        // The fallback to the first item, 3 minutes, applies when the stored count matches none of
        // the five ids.
        val selectedProtocol = remember { mutableStateOf<AccordionElevatedCardItemType?>(protocol.first()) }

        Spacer(modifier = Modifier.height(20.dp))
        AccordionElevatedCard.show(
            title = "进入后台多久降频",
            description = listOf("当超过${bConfig.refActLvlSlowDownMinuteCount}分钟进入后台时，降低刷新频率"),
            items = protocol,
            selectedItem = selectedProtocol,
            onSelected = { it ->
                bConfig.refActLvlSlowDownMinuteCount = it.id.toLong()
            },
            onCustomSelected = { items, value, title, description ->
                items.firstOrNull { it.id == bConfig.refActLvlSlowDownMinuteCount.toInt() } ?: value.value
            }
        )
        Spacer(modifier = Modifier.height(20.dp))
    }

    // BMS后台连接超时时间
    RefreshMethod.BmsBackgroundConnectionTimedout()

    // 提醒可连接电池
    Spacer(modifier = Modifier.height(10.dp))
    // Stores isAlertNearbyDevices, with its state remembered inline in the item arguments, so it
    // is re-read from bConfig each time this page enters composition.
    DescriptiveSwitchItem(
        strings, DescriptiveSwitchItem(
            key = "isHistoryRecordArea",
            title = "提醒可连接电池",
            description = "启动助手时候立刻提醒附近的电池",
            isSelected = remember { mutableStateOf(bConfig.isAlertNearbyDevices) },
            R.drawable.ic_mac,
            onClick = { it, item -> bConfig.isAlertNearbyDevices = it },
        )
    )


    Spacer(modifier = Modifier.height(10.dp))


    // 填充尺寸
    Spacer(modifier = Modifier.height(150.dp))
}
