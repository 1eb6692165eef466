/*
 * Wraps a scanned BLE device as plain mac and name strings, with an observable rssi and hide flag.
 * Both mark factories build it and stamp lastRefreshTime with the current time, and elapsedMs
 * measures from that stamp.
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.clj.fastble.data.BleDevice
import java.util.concurrent.atomic.AtomicLong

/**
 * AtomicLong compares by identity, so two separately built copies are never equal, even with the
 * same mac and name.
 */
data class BleDeviceCopy(
    val mac: String,
    val name: String,
    var rssi: MutableIntState,
    var lastRefreshTime: AtomicLong = AtomicLong(0),
    val hide: MutableState<Boolean> = mutableStateOf<Boolean>(false)
) {
    companion object {
        fun mark(device: BleDevice) = BleDeviceCopy(
            mac = "${device.mac}",
            name = if (device.name.isNullOrEmpty()) "N/A" else "${device.name}",
            rssi = mutableIntStateOf(device.rssi)
        ).apply { lastRefreshTime.set(System.currentTimeMillis()) }

        /**
         * A null rssi becomes 0 and an empty name becomes N/A.
         */
        fun mark(mac: String, name: String, rssi: Int? = null) = BleDeviceCopy(
            mac = "${mac}",
            name = "${name.ifEmpty { "N/A" }}",
            rssi = mutableIntStateOf(rssi ?: 0)
        ).apply { lastRefreshTime.set(System.currentTimeMillis()) }
    }

    /**
     * Stamped at 1000 and read at 1500, this gives 500.
     */
    fun elapsedMs() = System.currentTimeMillis() - lastRefreshTime.get()
}
