package com.cytador.kkbms.assistant.util.ConnectCore

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.TimerManager
import java.util.Locale

class BleReadyGattListManager {

    private var bleManager: BleManager? = null
    var macAddressStr = ""
    var deviceName = ""
    /**
     * connect never clears this set, so entries pile up across calls on the same instance.
     */
    var gattList:MutableSet<Pair<String,String>> = mutableSetOf()

    fun connect(macAddressStr: String, callback: BleReadyGattCallBack) {
        // When sensitive authorizations are disabled, this returns without connecting, and no
        // callback ever fires.
        if(bConfig.disableSensitiveAuthorizations) return
        var taskCompleted = false
        // Initialize BleManager instance
        bleManager = BleManager.getInstance()
        // Save BLE device MAC address
        this.macAddressStr = macAddressStr.uppercase(Locale.ROOT)

        // Release the BleManager if no GATT list arrived within 5 seconds
        val watchdog = TimerManager.setTimeout(5000L) {
            // The manager is destroyed only if success never arrived and nothing was collected.
            // onDisConnected also cancels this timer.
            if(!taskCompleted && gattList.isEmpty()) {
                bleManager?.destroy()
            }
        }

        // Connect if the BleManager is available
        bleManager?.connect(macAddressStr, object : BleGattCallback() {

            override fun onStartConnect() {
                callback.onStartConnect()
            }

            // Callback when the connection fails
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                callback.onConnectFail(bleDevice, exception)
            }
            // If the connection is successful, give the device name to the custom device name
            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                // Callback when the connection is successful
                callback.onConnectSuccess(bleDevice, gatt, status)
                // If the device name is null or empty, set the custom device name to "N/A"
                // Otherwise, set the custom device name to the device name obtained from
                deviceName = bleDevice.name?.let { if (it.isEmpty()) "N/A" else it } ?: "N/A"


                val bluetoothServiceList = gatt.services
                val result = filterGattList(bluetoothServiceList)
                gattList.addAll(result)
                callback.onGattList(gattList)
                // The flag is set before the timer is cleared, so a timer firing now will not
                // destroy the manager.
                taskCompleted = true
                TimerManager.clearTimeout(watchdog)
                // The manager is released only after the list has been delivered.
                bleManager?.destroy()
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                // If the gattList list is empty, obtain gatt.getServices() and store it in the gattList list
                callback.onDisConnected(isActiveDisConnected, device, gatt, status)
                // If the success path already filled the list, it is not refilled here. onGattList
                // still fires even when the set is empty.
                if (gattList.isEmpty()) {
                    val result = filterGattList(gatt.services)
                    gattList.addAll(result)
                }
                callback.onGattList(gattList)
                // Cancel the watchdog timer
                TimerManager.clearTimeout(watchdog)
            }
        })
    }

    /**
     * Adapter for lambda callers. The UInt the lambda returns is ignored, and the MAC passed on is
     * the caller's original, not upper-cased.
     */
    fun connect(
        macAddressStr: String,
        callback: (MutableSet<Pair<String, String>>, macAddress: String, deviceName: String) -> UInt
    ) {
        this.connect(macAddressStr, object : BleReadyGattCallBack() {
            override fun onGattList(gattList: MutableSet<Pair<String, String>>) {
                super.onGattList(gattList)
                // deviceName is read at call time. If onConnectSuccess has not run, it holds its
                // previous value, starting as "".
                callback(gattList, macAddressStr, deviceName)
            }
        })
    }

    companion object {
        // Keeps the 8900..8910 characteristics of services whose UUID contains "00008900-",
        // plus one ("8900", service UUID) entry per such service
        fun filterGattList(filter: List<BluetoothGattService>) :MutableSet<Pair<String,String>>  {
            val filteredSets = mutableSetOf<Pair<String, String>>()
            for (service in filter) {
                if (service.uuid.toString().contains("00008900-")) {
                    for (characteristic in service.characteristics) {
                        val characteristicUuid = characteristic.uuid.toString()
                        // This guard keeps substring(4, 8) from throwing. For
                        // "00008901-0000-1000-8000-00805f9b34fb" the slice is "8901".
                        if (characteristicUuid.length <= 8) continue
                        when (characteristicUuid.substring(4, 8)) {
                            "8900", "8901", "8902", "8903", "8904", "8905",
                            "8906", "8907", "8908", "8909", "8910" -> {
                                // Both halves of the pair are the full characteristic UUID string,
                                // not the four-character code.
                                filteredSets.add(characteristicUuid to characteristic.uuid.toString())
                            }
                        }
                    }
                    // This marker is added even when no characteristic matched. Several matching
                    // services share the key "8900" but differ in value.
                    filteredSets.add("8900" to service.uuid.toString())
                }
            }
            return filteredSets
        }
        /**
         * Keeps every characteristic of every service unfiltered, and duplicate UUIDs collapse in
         * the set.
         */
        fun filterGattAllList(filter: List<BluetoothGattService>) :MutableSet<Pair<String,String>>  {
            val filteredSets = filter.flatMap { service ->
                service.characteristics.map { characteristic ->
                    characteristic.uuid.toString() to characteristic.uuid.toString()
                }
            }
            return filteredSets.toMutableSet()
        }
    }
}
