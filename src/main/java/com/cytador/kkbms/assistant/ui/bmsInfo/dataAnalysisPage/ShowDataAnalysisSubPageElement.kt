/*
 * Draws a battery data analysis panel from three user inputs: a segmented choice of metric, a
 * discharge/charge checkbox pair and a time-range tab. These choices are held in remembered
 * Compose state. Every 800 ms a polling effect combines them into a key made of the device
 * address, the metric type and the range. When that key changes, an IO coroutine queries windowed
 * statistics from the power event database and turns them into labelled points. It replaces
 * stringsAnalysis.waveGraphDataList only if its key is still current, and the graph and its
 * baselines are rebuilt from that shared list on recomposition.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.dataAnalysisPage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.absoluteValue

import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.DeviceDatabase.TimeIntervals
import com.cytador.kkbms.assistant.DeviceDatabase.t_TimeWindowStats
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.config.element.FilterTabList
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.element.WaveGraph
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.ui.theme.colorSurface
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.util.BmsConfig.PowerEventUtils
import com.cytador.kkbms.assistant.util.TimeUtil
import com.cytador.kkbms.assistant.util.launchInIOThread
import com.cytador.kkbms.assistant.util.macToLong

/**
 * Holds the composables for the data analysis sub page and keeps no state of its own.
 */
object ShowDataAnalysisSubPageElement {
    /**
     * Lays out the title, metric selector, graph, current-direction checkboxes and range tabs in a
     * column 85% of the available width. Graph data and the selected range are read from
     * stringsAnalysis, which defaults to the data analysis strings of strings.
     */
    @Composable
    fun chargeDischargeControl(
        strings: BmsInfoStrings,
        stringsAnalysis: DataAnalysisStrings = strings.dataAnalysisStrings
    ) {
        // Runs once when the composable enters composition. Each table item that has an
        // updateValue function recomputes its value, which is written only if it changed. Because
        // runCatching wraps the whole loop, an exception from one item ends the pass and leaves
        // every later item unchanged.
        LaunchedEffect(Unit) {
            runCatching {
                stringsAnalysis.batteryDataAnalyticsTableItemAllList.forEach {
                    it.updateValue?.invoke(it)?.also { newValue ->
                        it.value.updateIfChanged(newValue)
                    }
                }
            }
        }
        // Called in the composable body rather than in an effect, so it runs again on every
        // recomposition of this function.
        PowerEventUtils.startTrueCapacityEvaluate(true, 125)
        Column(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.85f)
                .padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally

        ) {

            // The option labels double as state: selectedOptionTitle must match one of the strings
            // in sel exactly, because the title mapping and the polling key both compare against
            // these literals.
            val selectedOptionTitle = remember { mutableStateOf("电流变化") }
            // True only while the current option is chosen; it shows or hides the discharge/charge
            // checkbox row below.
            val just4AModel = remember { mutableStateOf(true) }
            val hint = remember { mutableStateOf("如偏差过大，请注意保活/配置,并确保常驻状态栏有效") }
            val title = remember { mutableStateOf("放电电流曲线表 (A)") }
            SingleTitle(title, hint, true, modifier = Modifier.padding(top = 8.dp, bottom = 20.dp))
            val sel = listOf("电流变化", "容量变化", "电量变化", "电压变化")
            // The second lambda argument is the chosen label. just4AModel is cleared first and set
            // again only in the current branch, so any other option hides the checkboxes.
            SingleChoiceSegmentedButton(options = sel, onValueChange = {
                _, only ->
                selectedOptionTitle.value = only
                just4AModel.value = false
                title.value = when (selectedOptionTitle.value) {
                    "电流变化" -> {
                        just4AModel.value = true
                        "电流变化曲线表 (A)"
                    }
                    "容量变化" -> "容量变化曲线表 (AH)"

                    "电量变化" -> "电量变化曲线表 (%)"

                    "电压变化" -> "电压变化曲线表 (V)"

                    else -> "放电电流曲线表 (A)"
                }
            })

            Spacer(Modifier.height(20.dp))
            // Key of the data most recently requested. It is empty until the first poll, so the
            // first tick always starts a load.
            val atDataKey = remember { mutableStateOf("") }
            // An empty shared list is replaced for display by a single "无数据" point at 0, so the
            // graph never receives an empty list and the block below always runs.
            val waveGraphDisplayDataItemList = when {
                stringsAnalysis.waveGraphDataList.isEmpty() -> SnapshotStateList<Pair<String, Float>>().apply {
                    add("无数据" to 0f)
                }
                else -> stringsAnalysis.waveGraphDataList
            }
            if (waveGraphDisplayDataItemList.isNotEmpty()) {
                // Values come from the shared list, not the display list, so the placeholder point
                // never affects the scale; with no data, max and min are both 0.
                val dataValuesList =
                    stringsAnalysis.waveGraphDataList.map { it.second }
                val maxValue = dataValuesList.maxOrNull() ?: 0f
                val minValue = dataValuesList.minOrNull() ?: 0f
                // Baselines are produced only when max + min is positive: five steps of (max -
                // min) / 6 above the minimum, then the maximum itself. For min 0 and max 12 the
                // step is 2, giving 2, 4, 6, 8, 10, 12.
                val compareValueList = mutableListOf<Float>().apply {
                    if (maxValue + minValue > 0) {
                        val commonDifference = (maxValue - minValue) / 6
                        addAll((1..5).map {
                            commonDifference * it + minValue
                        })
                        add(maxValue)
                    }
                }

                WaveGraph(
                    data = waveGraphDisplayDataItemList,
                    height = 160.dp,
                    baselineValueList = compareValueList
                )
                Spacer(modifier = Modifier.height(50.dp))
            }
            // Two checkbox states keyed by label. The onCheckedChange handler below keeps exactly
            // one of them true, and the discharge entry decides between the current-d and
            // current-c keys.
            val checkCurrentTypeList: MutableState<Map<String, MutableState<Boolean>>> = remember {
                mutableStateOf(
                    mapOf(
                        "放电数据" to mutableStateOf(true),
                        "充电数据" to mutableStateOf(false)
                    )
                )
            }
            // The effect key is the remembered hint state object, which keeps its identity across
            // recompositions. The loop therefore starts once and polls until the composable leaves
            // composition, and the resulting cancellation takes effect at a delay.
            LaunchedEffect(hint) {
                delay(800)
                while (true) {

                    // Maps the label to the query type. For the current option the direction
                    // checkbox refines it to current-d or current-c, falling back to plain current
                    // only when the discharge entry is missing from the map.
                    val itemTypeKey = when (selectedOptionTitle.value) {
                        "电流变化" -> "current"
                        "容量变化" -> "capacity"
                        "电量变化" -> "soc"
                        "电压变化" -> "voltage"
                        else -> "soc"
                    }.let {
                        if (selectedOptionTitle.value == "电流变化") {
                            when (checkCurrentTypeList.value["放电数据"]?.value) {
                                true -> "current-d"
                                false -> "current-c"
                                else -> it
                            }
                        } else {
                            it
                        }
                    }
                    // The data key treats an unknown discharge selection as charge data
                    val dataKeyType = if (selectedOptionTitle.value == "电流变化") {
                        if (checkCurrentTypeList.value["放电数据"]?.value == true) "current-d" else "current-c"
                    } else {
                        itemTypeKey
                    }
                    // With the voltage option and the week range, for example, the key ends in
                    // ":voltage:week". Any change of device address, metric, direction or range
                    // gives a new key.
                    val uniqueId = "${BmsInfoMainConfig.macAddress.macToLong()}:$dataKeyType:${stringsAnalysis.dataRange.value}"
                    // The key is written on the composition side before the load starts, so a
                    // later selection change invalidates any load still running for the old key.
                    if (uniqueId != atDataKey.value && atDataKey.updateIfChanged(uniqueId)
                    ) {
                        launchInIOThread {

                            // The range picks the total span queried; an unknown range falls back
                            // to one hour.
                            val dateTimeLen =
                                when (stringsAnalysis.dataRange.value) {
                                    "hour" -> TimeIntervals.HOUR_1
                                    "day" -> TimeIntervals.HOURS_24
                                    "week" -> TimeIntervals.WEEK_1
                                    "month" -> TimeIntervals.MONTH_1
                                    else -> TimeIntervals.HOUR_1
                                }
                            // Number of windows the span is split into, also used to size each
                            // window. A day becomes 24 windows of HOURS_24 / 24 and a month 30
                            // windows, while hour, week and unknown ranges use 6.
                            val dataContainerDivisor = when (stringsAnalysis.dataRange.value) {
                                "day" -> 24
                                "month" -> 30
                                else -> 6
                            }

                            // Returns stats rows per time window for the current device ID. The
                            // query is given itemTypeKey, which for current already carries the
                            // direction suffix.
                            val timeWindowStatsList = bPowerDbHelper.powerAllChangeEvent
                                .getTimeWindowStatsAdaptive(
                                    macAddress = BmsInfoMainConfig.macAddressID,
                                    intervalSeconds = dateTimeLen.toLong(),
                                    windowSizeSeconds = (dateTimeLen.toLong() / dataContainerDivisor),
                                    type = itemTypeKey,
                                    windowsCount = dataContainerDivisor
                                )

                            // Each reload fills its own list and replaces the shown one only while its
                            // key is still current. If no window is returned, the list is empty.
                            val newDataList = mutableListOf<Pair<String, Float>>()
                            // Discharge current uses the window minimum and every other type uses
                            // the maximum. The absolute value is taken when the point is added, so
                            // a minimum of -8.5 is drawn as 8.5.
                            fun matchCurrent(stats: t_TimeWindowStats): Float {
                                return if (itemTypeKey == "current-d") {
                                    stats.minValue.toFloat()
                                } else {
                                    stats.maxValue.toFloat()
                                }
                            }
                            // The newest start time across all returned windows, taken before
                            // filtering, decides which point gets the now/today label. If no
                            // windows come back, nothing is added and the shared graph list is
                            // cleared.
                            timeWindowStatsList.map {
                                it.startTime
                            }.maxOrNull()?.also { timeWhere ->
                                val xVales = 12
                                // Drops windows with no records, or whose min and max are both
                                // exactly zero, and orders the rest newest first, so points run
                                // from newest to oldest.
                                timeWindowStatsList
                                    .filter { it.recordCount > 0 && !(it.maxValue == 0.0 && it.minValue == 0.0) }
                                    .sortedByDescending { it.startTime }
                                    .run {
                                        // If every window was filtered out, the first raw window
                                        // is still shown so the graph has one point.
                                        if (isEmpty() && timeWindowStatsList.isNotEmpty()) {
                                            listOf(timeWindowStatsList.first())
                                        } else {
                                            this
                                        }
                                    }.let { displayList ->
                                        displayList.forEachIndexed { index: Int, stats: t_TimeWindowStats ->
                                            if (!(displayList.size >= xVales && index % 3 == 0)) {
                                                // Points are thinned only for lists of 12 or more,
                                                // where each index divisible by 3 is skipped. For
                                                // example, 24 windows keep 16 points, and index 0,
                                                // the newest window, is among those skipped.
                                                val xPoint = stats.startTime
                                                // The date pattern depends on the range; for an
                                                // unknown range the index itself is passed as the
                                                // pattern.
                                                val xPointText = when (stringsAnalysis.dataRange.value) {
                                                    "hour" -> "m分"
                                                    "day" -> "H时"
                                                    "week" -> "E"
                                                    "month" -> "dd号"
                                                    else -> index.toString()
                                                }.let {
                                                    TimeUtil.fromatTime(xPoint, it)
                                                }.let {
                                                    // The point whose start equals the newest start
                                                    // time, or the only point, is labelled "今天" for week
                                                    // and month and "当前" otherwise, instead of its
                                                    // formatted time.
                                                    if (xPoint == timeWhere || displayList.size == 1) {
                                                        when (stringsAnalysis.dataRange.value) {
                                                            "week","month" -> "今天"
                                                            else -> "当前"
                                                        }
                                                    } else {
                                                        it
                                                    }
                                                }

                                                newDataList.add(xPointText to matchCurrent(stats).let {
                                                    it.absoluteValue
                                                })
                                            }
                                        }
                                    }
                            }
                            // Locks atDataKey and compares the key, so a load that finishes after
                            // the selection changed discards its result instead of overwriting the
                            // newer data.
                            synchronized(atDataKey) {
                                if (atDataKey.value == uniqueId) {
                                    stringsAnalysis.waveGraphDataList.clear()
                                    stringsAnalysis.waveGraphDataList.addAll(newDataList)
                                }
                            }
                        }
                    }

                    delay(800)
                }
            }
            // Shown only for the current option, since only that metric uses the discharge/charge
            // direction.
            if (just4AModel.value) {
                Row(
                    modifier = Modifier
                        .padding(top = 15.dp, bottom = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    checkCurrentTypeList.value.forEach {
                        Row(
                            modifier = Modifier
                                .weight(1f),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Every entry is first set to the opposite of the new value, then the
                            // clicked one to the new value. Checking charge unchecks discharge,
                            // and unchecking discharge checks charge, so with these two entries
                            // exactly one stays checked.
                            Checkbox(
                                checked = it.value.value,
                                onCheckedChange = { selectedValue ->
                                    checkCurrentTypeList.value.forEach { checkItem ->
                                        checkItem.value.value = !selectedValue
                                    }
                                    it.value.value = selectedValue
                                },
                                colors = CheckboxDefaults.colors(
                                    checkedColor = ColorConfigPage.textFocus,
                                    uncheckedColor = ColorConfigPage.textTitleSecondly,
                                    checkmarkColor = Color.White
                                ),
                            )
                            Text(
                                text = it.key,
                                style = TextStyle(
                                    color = Color(0xFF666666),
                                    fontSize = 10.sp
                                )
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
            // The tabs write the chosen range into stringsAnalysis.dataRange. The polling loop
            // folds that value into its key, so a new range starts loading on the loop's next
            // tick.
            FilterTabList(
                filtersTabList = stringsAnalysis.filtersTabList,
                filtersName = stringsAnalysis.dataRange,
                textFocus = ColorConfigPage.textFocus,
                background = colorSurface,
                backgroundSelected = Color(0xffd4e5f9),
                borderColor = Color(0xffd4e5f9)
            )
        }
    }
}
