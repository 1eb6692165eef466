/*
 * Builds settings cards that each offer six preset steps for one bConfig value: data refresh
 * interval, retry count, reconnect interval, Bluetooth discovery duration, regular and urgent push
 * intervals, and two battery-percentage thresholds. Each companion factory reads the current
 * bConfig value once and maps it through a when block to a step index held in a MutableState. It
 * pairs that index with a SnapshotStateList of six SliderStepsCardItem steps and a callback that
 * parses the chosen item's id and writes the number back into bConfig. show() hands the assembled
 * item to SliderStepsCard. A value written back that no when branch matches opens on that card's
 * fallback step the next time the factory runs.
 */
package com.cytador.kkbms.assistant.ui.config

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.config.element.SliderStepsCard
import com.cytador.kkbms.assistant.ui.config.element.SliderStepsCardItem

/**
 * Describes one card. selectId and valueList are Compose snapshot types, so composables that read
 * them see later changes. callback defaults to null, so an item built without one carries no
 * write-back logic of its own.
 */
data class SliderStepsCardMainItem(
    val title: String,
    val description: String,
    val selectId: MutableState<Int>,
    val valueList: SnapshotStateList<SliderStepsCardItem>,
    val callback: ((SliderStepsCardItem) -> Unit)? = null
) {
    /**
     * Must be called from a composable context. It keeps no state of its own; everything the card
     * shows comes from this item's fields.
     */
    @Composable
    fun show() {
        // Passes strings as null and passes the whole item, so SliderStepsCard works with the same
        // selectId state and callback the factory built.
        SliderStepsCard(
            strings = null,
            item = this@SliderStepsCardMainItem
        )
    }

    /**
     * Every factory call reads bConfig at that moment and creates new state objects. A caller that
     * wants the selected position to survive recomposition has to keep the returned item. Each
     * callback parses the id with toIntOrNull before writing. An id that is not a valid Int,
     * including one outside the Int range, writes nothing and leaves bConfig unchanged. Ids that
     * parse are written as they are, with no range check.
     */
    companion object {
        // 数据刷新方式
        fun RefreshMethodSecond() =
            SliderStepsCardMainItem(
                "数据刷新方式（秒）",
                "更高的刷新率实时显示更快  (会额外添加 0.15-5秒 )",
                selectId = mutableStateOf(
                    value = when (bConfig.refreshIntervalTime) {
                        // Maps the stored refreshIntervalTime, in milliseconds, to a step index,
                        // and the labels show it in seconds (800 ms is labelled 0.8). For example,
                        // 5200L opens at index 2. Any unlisted value, such as 1000L, opens at
                        // index 1, the 3600 step. bConfig still holds 1000 until the callback
                        // fires, and the callback widens the parsed Int to Long.
                        800L -> 0
                        3600L -> 1
                        5200L -> 2
                        8800L -> 3
                        10500L -> 4
                        30000L -> 5
                        else -> 1
                    }
                ),
                valueList = mutableStateListOf(
                    SliderStepsCardItem(
                        0,
                        "800",
                        "0.8",
                        ""
                    ),
                    SliderStepsCardItem(
                        1,
                        "3600",
                        "3.6",
                        ""
                    ),
                    SliderStepsCardItem(
                        2,
                        "5200",
                        "5.2",
                        ""
                    ),
                    SliderStepsCardItem(
                        3,
                        "8800",
                        "8.8",
                        ""
                    ),
                    SliderStepsCardItem(
                        4,
                        "10500",
                        "10.5",
                        ""
                    ),
                    SliderStepsCardItem(
                        5,
                        "30000",
                        "30",
                        ""
                    )
                ),
                callback = {
                    it.id.toIntOrNull()?.let { value ->
                        bConfig.refreshIntervalTime = value.toLong()
                    }
                }
            )

        // 失败重试次数
        fun FailedRetry() =
            SliderStepsCardMainItem(
                "失败重试次数",
                "电池BMS只会连接一个设备，因此本软件会尝试重试",
                selectId = mutableStateOf(
                    value = when (bConfig.failedRetriesNumber) {
                        // The steps are not in ascending order. Index 4 holds 0 (labelled 不重试) and
                        // index 5 holds 9999 (labelled 一直). The 9999 branch and the else branch
                        // both give 5, so an unlisted count such as 4 also opens on the last step.
                        // failedRetriesNumber is an Int, so the callback stores the parsed value
                        // without widening it.
                        3 -> 0
                        5 -> 1
                        6 -> 2
                        8 -> 3
                        0 -> 4
                        9999 -> 5
                        else -> 5
                    }
                ),
                valueList = mutableStateListOf(
                    SliderStepsCardItem(
                        0,
                        "3",
                        "3次",
                        ""
                    ),
                    SliderStepsCardItem(
                        1,
                        "5",
                        "5次",
                        ""
                    ),
                    SliderStepsCardItem(
                        2,
                        "6",
                        "6次",
                        ""
                    ),
                    SliderStepsCardItem(
                        3,
                        "8",
                        "8次",
                        ""
                    ),
                    SliderStepsCardItem(
                        4,
                        "0",
                        "不重试",
                        ""
                    ),
                    SliderStepsCardItem(
                        5,
                        "9999",
                        "一直",
                        ""
                    )
                ),
                callback = {
                    it.id.toIntOrNull()?.let { value ->
                        bConfig.failedRetriesNumber = value
                    }
                }
            )

        // 重连间隔时间
        fun ReconnectInterval() =
            SliderStepsCardMainItem(
                "重连间隔",
                "BMS 每分钟会强制断开，调整下次重连时间 达到省电目的",
                selectId = mutableStateOf(
                    value = when (bConfig.reconnectionIntervalTime) {
                        // reconnectionIntervalTime is in milliseconds, and the labels convert it:
                        // 60000L is 1分钟 and 180000L is 3分钟. Unlisted values fall back to index 0,
                        // the 3000 ms step. The callback widens the parsed Int to Long, and the
                        // largest step here, 300000, fits easily in an Int.
                        3000L -> 0
                        10000L -> 1
                        30000L -> 2
                        60000L -> 3
                        180000L -> 4
                        300000L -> 5
                        else -> 0
                    }
                ),
                valueList = mutableStateListOf(
                    SliderStepsCardItem(
                        0,
                        "3000",
                        "3秒",
                        ""
                    ),
                    SliderStepsCardItem(
                        1,
                        "10000",
                        "10秒",
                        ""
                    ),
                    SliderStepsCardItem(
                        2,
                        "30000",
                        "30秒",
                        ""
                    ),
                    SliderStepsCardItem(
                        3,
                        "60000",
                        "1分钟",
                        ""
                    ),
                    SliderStepsCardItem(
                        4,
                        "180000",
                        "3分钟",
                        ""
                    ),
                    SliderStepsCardItem(
                        5,
                        "300000",
                        "5分钟",
                        ""
                    )
                ),
                callback = {
                    it.id.toIntOrNull()?.let { value ->
                        bConfig.reconnectionIntervalTime = value.toLong()
                    }
                }
            )

        // 蓝牙 扫描 超时时间
        fun BluetoothScanTime() =
            SliderStepsCardMainItem(
                "蓝牙发现扫描时长 (查找所有设备)",
                "过长会导致耗电量增加，一般没有持续扫描需求，默认10秒",
                selectId = mutableStateOf(
                    value = when (bConfig.bluetoothDiscoveryTimeout) {
                        // bluetoothDiscoveryTimeout is in milliseconds. Index 5 holds 9999L
                        // (labelled 一直) after 30000L at index 4, so the slider order is not by
                        // size. Unlisted values open at index 1, 10000 ms, which matches the
                        // 10-second default named in the description. For example, a stored 12000L
                        // shows the 10秒 step until the user picks a step.
                        5000L -> 0
                        10000L -> 1
                        15000L -> 2
                        20000L -> 3
                        30000L -> 4
                        9999L -> 5
                        else -> 1
                    }
                ),
                valueList = mutableStateListOf(
                    SliderStepsCardItem(
                        0,
                        "5000",
                        "5秒",
                        ""
                    ),
                    SliderStepsCardItem(
                        1,
                        "10000",
                        "10秒",
                        ""
                    ),
                    SliderStepsCardItem(
                        2,
                        "15000",
                        "15秒",
                        ""
                    ),
                    SliderStepsCardItem(
                        3,
                        "20000",
                        "20秒",
                        ""
                    ),
                    SliderStepsCardItem(
                        4,
                        "30000",
                        "30秒",
                        ""
                    ),
                    SliderStepsCardItem(
                        5,
                        "9999",
                        "一直",
                        ""
                    )
                ),
                callback = {
                    it.id.toIntOrNull()?.let { value ->
                        bConfig.bluetoothDiscoveryTimeout = value.toLong()
                    }
                }
            )


        // 常规消息推送至少间隔（分）
        fun pushMagInterval() =
            SliderStepsCardMainItem(
                "常规消息推送至少间隔（分）",
                "此间隔可以设定每次数据变更时延迟推送时间",
                selectId = mutableStateOf(
                    value = when (bConfig.messagePushIntervalTime) {
                        // messagePushIntervalTime is stored in milliseconds and labelled in
                        // minutes, as the title says. For example, 900000L is 15 minutes and opens
                        // at index 4. Unlisted values open at index 0, the one-minute step. The
                        // largest step, 1800000, still parses as an Int before the callback widens
                        // it to Long.
                        60000L -> 0
                        180000L -> 1
                        300000L -> 2
                        600000L -> 3
                        900000L -> 4
                        1800000L -> 5
                        else -> 0
                    }
                ),
                valueList = mutableStateListOf(
                    SliderStepsCardItem(
                        0,
                        "60000",
                        "1",
                        ""
                    ),
                    SliderStepsCardItem(
                        1,
                        "180000",
                        "3",
                        ""
                    ),
                    SliderStepsCardItem(
                        2,
                        "300000",
                        "5",
                        ""
                    ),
                    SliderStepsCardItem(
                        3,
                        "600000",
                        "10",
                        ""
                    ),
                    SliderStepsCardItem(
                        4,
                        "900000",
                        "15",
                        ""
                    ),
                    SliderStepsCardItem(
                        5,
                        "1800000",
                        "30",
                        ""
                    )
                ),
                callback = {
                    it.id.toIntOrNull()?.let { value ->
                        bConfig.messagePushIntervalTime = value.toLong()
                    }
                }
            )
        /**
         * A percentage threshold rather than a time. It reads and writes
         * bConfig.regularMessagePushForElectricity as an Int with no widening, and each label is
         * the same number as the value.
         */
        fun pushMagIntervalElectricity() =
            SliderStepsCardMainItem(
                "常规消息推送至少间隔电量（%）",
                "此间隔可以设定每次数据变更时延迟推送时间",
                selectId = mutableStateOf(
                    value = when (bConfig.regularMessagePushForElectricity) {
                        // Unlisted percentages open at index 2, the 5 step. For example, a stored
                        // 7 shows 5 but stays 7 in bConfig until a step is chosen.
                        1 -> 0
                        3 -> 1
                        5 -> 2
                        10 -> 3
                        15 -> 4
                        30 -> 5
                        else -> 2
                    }
                ),
                valueList = mutableStateListOf(
                    SliderStepsCardItem(
                        0,
                        "1",
                        "1",
                        ""
                    ),
                    SliderStepsCardItem(
                        1,
                        "3",
                        "3",
                        ""
                    ),
                    SliderStepsCardItem(
                        2,
                        "5",
                        "5",
                        ""
                    ),
                    SliderStepsCardItem(
                        3,
                        "10",
                        "10",
                        ""
                    ),
                    SliderStepsCardItem(
                        4,
                        "15",
                        "15",
                        ""
                    ),
                    SliderStepsCardItem(
                        5,
                        "30",
                        "30",
                        ""
                    )
                ),
                callback = {
                    it.id.toIntOrNull()?.let { value ->
                        bConfig.regularMessagePushForElectricity = value
                    }
                }
            )
        /**
         * Sets bConfig.urgentElectricityPercentage, the battery percentage the card's title calls
         * the low-voltage trigger threshold. Its steps run from 10 to 40 in ascending order.
         */
        fun LowVoltageTriggerThreshold() =
            SliderStepsCardMainItem(
                "低电压触发阈值（%）",
                "当触发低电压时，会触发告急提醒 告急提醒配置如下",
                selectId = mutableStateOf(
                    value = when (bConfig.urgentElectricityPercentage) {
                        // Unlisted values open at index 3, the 30 step. For example, a stored 25
                        // shows 30, and choosing any step overwrites the stored value with that
                        // step's parsed id.
                        10 -> 0
                        15 -> 1
                        20 -> 2
                        30 -> 3
                        35 -> 4
                        40 -> 5
                        else -> 3
                    }
                ),
                valueList = mutableStateListOf(
                    SliderStepsCardItem(
                        0,
                        "10",
                        "10",
                        ""
                    ),
                    SliderStepsCardItem(
                        1,
                        "15",
                        "15",
                        ""
                    ),
                    SliderStepsCardItem(
                        2,
                        "20",
                        "20",
                        ""
                    ),
                    SliderStepsCardItem(
                        3,
                        "30",
                        "30",
                        ""
                    ),
                    SliderStepsCardItem(
                        4,
                        "35",
                        "35",
                        ""
                    ),
                    SliderStepsCardItem(
                        5,
                        "40",
                        "40",
                        ""
                    )
                ),
                callback = {
                    it.id.toIntOrNull()?.let { value ->
                        bConfig.urgentElectricityPercentage = value
                    }
                }
            )
        /**
         * Uses the same six millisecond steps and the same fallback index as pushMagInterval. It
         * reads and writes bConfig.urgentNotificationLeastIntervalTime instead, so the regular and
         * urgent intervals are set separately and can differ.
         */
        fun pushMagIntervalWarning() =
            SliderStepsCardMainItem(
                "告急消息推送至少间隔（分）",
                "此间隔可以设定每次数据变更时延迟推送时间",
                selectId = mutableStateOf(
                    value = when (bConfig.urgentNotificationLeastIntervalTime) {
                        // Maps the stored millisecond interval to an index. For example, 600000L
                        // is 10 minutes and opens at index 3. Any unlisted value opens at index 0,
                        // the one-minute step.
                        60000L -> 0
                        180000L -> 1
                        300000L -> 2
                        600000L -> 3
                        900000L -> 4
                        1800000L -> 5
                        else -> 0
                    }
                ),
                valueList = mutableStateListOf(
                    SliderStepsCardItem(
                        0,
                        "60000",
                        "1",
                        ""
                    ),
                    SliderStepsCardItem(
                        1,
                        "180000",
                        "3",
                        ""
                    ),
                    SliderStepsCardItem(
                        2,
                        "300000",
                        "5",
                        ""
                    ),
                    SliderStepsCardItem(
                        3,
                        "600000",
                        "10",
                        ""
                    ),
                    SliderStepsCardItem(
                        4,
                        "900000",
                        "15",
                        ""
                    ),
                    SliderStepsCardItem(
                        5,
                        "1800000",
                        "30",
                        ""
                    )
                ),
                callback = {
                    it.id.toIntOrNull()?.let { value ->
                        bConfig.urgentNotificationLeastIntervalTime = value.toLong()
                    }
                }
            )
    }
}
