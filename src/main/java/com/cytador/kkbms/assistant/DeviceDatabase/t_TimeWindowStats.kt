/*
 * Holds current statistics over recordCount samples within one time window.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

data class t_TimeWindowStats(
    val startTime: Long,
    val endTime: Long,
    val avgCurrent: Double,
    val maxCurrent: Double,
    val minCurrent: Double,
    val recordCount: Int
) {
    /**
     * These are the extremes across all three stats, whichever field holds them.
     */
    val maxValue = listOf(minCurrent,maxCurrent,avgCurrent).max()
    val minValue = listOf(minCurrent,maxCurrent,avgCurrent).min()
}
