/*
 * Private holder of mutable start and end bounds plus collected doubles.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

private data class Win(
    var start: Long,
    var end: Long,
    val values: MutableList<Double> = mutableListOf()
)
