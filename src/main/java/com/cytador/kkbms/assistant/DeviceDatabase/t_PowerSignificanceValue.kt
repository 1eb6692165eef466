package com.cytador.kkbms.assistant.DeviceDatabase

/**
 * Every parameter defaults to zero, so it can be built with no arguments.
 */
class t_PowerSignificanceValue (
    minCurrent: Double = 0.0,
    maxCurrent: Double = 0.0,
    avgCurrent: Double = 0.0,
    medianCurrent: Double = 0.0,
    totalRecords: Int = 0
)
