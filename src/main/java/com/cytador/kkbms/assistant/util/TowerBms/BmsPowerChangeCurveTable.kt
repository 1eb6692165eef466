/*
 * Filters a list of power-change records by time window or by current direction, turns one chosen
 * field into a float series, and passes that series to BmsStoreUtil.getRecentItems6. The result is
 * kept as recentItem, and its first and last values become min and max. All of this runs in init,
 * so the fields are settled once construction ends unless a caller reassigns them.
 */
package com.cytador.kkbms.assistant.util.TowerBms

import com.cytador.kkbms.assistant.util.BmsStore.BmsStoreUtil

class BmsPowerChangeCurveTable(input: List<BmsPowerChangeItem>, range: Long, rangeEnd: Long, key: String = "soc") {
    var dataList: List<BmsPowerChangeItem> = emptyList();
    var recentItem: MutableList<Float> = mutableListOf();
    var max: Float = 100f;
    var min: Float = 0f;

    init {
        var filteredInput = mutableListOf<BmsPowerChangeItem>();

        // For every key other than the two current keys, the time window is inclusive at both
        // ends, so an item stamped exactly at rangeEnd is kept.
        input.forEach{ item ->
            var shouldAdd = item.time >= range && item.time <= rangeEnd

            // 过滤充电放电状态（按电流方向筛选，不按时间范围）
            when (key) {
                "current-d" -> { // 放电状态
                    shouldAdd = item.current < -0.1
                }
                "current-c" -> { // 充电状态
                    shouldAdd = item.current > 0.1
                }
            }

            if (shouldAdd) {
                filteredInput.add(item)
            }
        }

        dataList = filteredInput;

        if (dataList.isNotEmpty()) {
            // An unrecognised key falls back to soc; "current" keeps the sign, while "current-d"
            // takes magnitudes so discharge values come out positive.
            val keyList = when (key) {
                "soc" -> dataList.map { it.soc.toFloat() }
                "capacity" -> dataList.map { it.capacity.toFloat() }
                "current" -> dataList.map { it.current.toFloat() }
                "current-c" -> dataList.map { it.current.toFloat() }  // 充电
                "current-d" -> dataList.map { kotlin.math.abs(it.current.toFloat()) }  // 放电
                "voltage" -> dataList.map { it.voltage.toFloat() }
                else -> dataList.map { it.soc.toFloat() }
            }
            val recentItems6 = BmsStoreUtil.getRecentItems6(keyList);

            // With fewer than two values, min and max keep their defaults of 0 and 100.
            if (recentItems6.size >= 2) {

                this.min = recentItems6.first();
                this.max = recentItems6.last();
            }

            this.recentItem.addAll(recentItems6);
        }

    }


}
