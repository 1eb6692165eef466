package com.cytador.kkbms.assistant.util.BmsConfig

import com.google.gson.Gson
import com.cytador.kkbms.assistant.util.TowerBms.BmsPowerChangeItem

/**
 * 电池电量变化事件
 *
 * @property id 事件id
 * @property time 事件开始时间戳
 * @property durationTime 事件持续时间单位ms
 * @property endTime 事件结束时间戳
 * @property statusCode 事件状态编码
 * @property startCurrent 开始时电流
 * @property endCurrent 结束时电流
 * @property startCapacity 开始时容量
 * @property endCapacity 结束时容量
 * @property startSoc 开始时SOC
 * @property endSoc 结束时SOC
 * @property startSnapshotID 开始时状态快照ID
 * @property endSnapshotID 结束时状态快照ID
 * @property loopCount 当前循环次数
 * @property isRrealCharging 是否真实充电
 */
data class BmsPowerChangeEventItem(
    val id:Long,
    val time: Long,
    val endTime: Long,
    val durationTime: Long,
    val statusCode: POWEREVENT_CODE,
    val startCurrent: Float,
    val endCurrent: Float,
    val startCapacity: Float,
    val endCapacity: Float,
    val startSoc: Int,
    val endSoc: Int,
    val startSnapshotID:Long = 0,
    val endSnapshotID:Long = 0,
    val loopCount:Long = 0,
    val isRrealCharging:Boolean = false
) {
    // 计算容量的差值，在充电时大于0，放电时小于0
    val durationCapacity: Float
        get() = endCapacity - startCapacity

    // 计算SOC的差值，在充电时大于0，放电时小于0
    val durationSoc: Int
        get() = endSoc - startSoc

    /**
     * Looked up again on every read instead of stored; the object keeps only the snapshot IDs.
     */
    val startSnapshot: BmsPowerChangeItem?
        get() = PowerEventUtils.getSnapshot(startSnapshotID)

    val endSnapshot: BmsPowerChangeItem?
        get() = PowerEventUtils.getSnapshot(endSnapshotID)

    /**
     * 返回json字符串
     */
    fun toJSON(): String? {
        // Any Gson failure returns null instead of throwing, so callers must handle null. Gson
        // writes fields only, so the derived differences and snapshots are left out and only their
        // IDs appear.
        return try {
            Gson().toJson(this, BmsPowerChangeEventItem::class.java).toString()

        } catch (e: Exception) {
            null
        }
    }
    companion object
}
