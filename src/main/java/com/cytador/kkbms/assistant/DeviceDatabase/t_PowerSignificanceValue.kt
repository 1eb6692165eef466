/*
 * Holds current statistics (minimum, maximum, mean, median) and the record count they came from,
 * all defaulting to zero.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

class t_PowerSignificanceValue (
    val minCurrent: Double = 0.0,
    val maxCurrent: Double = 0.0,
    val avgCurrent: Double = 0.0,
    val medianCurrent: Double = 0.0,
    val totalRecords: Int = 0
)
