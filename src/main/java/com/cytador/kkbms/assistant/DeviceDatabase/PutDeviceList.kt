/*
 * Stores every device entity in list order through its own putDevice.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

internal fun List<t_DeviceEntity>.putDeviceList() {
    forEach { it.putDevice() }
}
