package com.cytador.kkbms.assistant.util.BmsConfig

/**
 * Soc SOC变化事件
 *
 * @property id 事件id
 * @property startSoc 事件开始时SOC
 * @property endSoc 事件结束时SOC
 * @property startTime 开始时间
 * @property endTime 结束时间
 * @property durationTime 持续时间
 * @property startSnapshotID 事件开始时快照引用id
 * @property endSnapshotID 事件结束时快照引用id
 * @property loopCount 事件发生时循环次数
 */
data class SocChangeEvent(
    val id:Long,
    val startSoc:Int,
    val endSoc:Int,
    val startTime:Long,
    val endTime:Long,
    val durationTime:Long,
    val startSnapshotID:Long = 0,
    val endSnapshotID:Long = 0,
    val loopCount:Long = 0,
)
