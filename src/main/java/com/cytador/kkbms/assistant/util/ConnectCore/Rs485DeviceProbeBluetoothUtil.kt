/*
 * Probes a Bluetooth peripheral at a given MAC address to see whether it answers three RS485
 * requests, using the read and write GATT characteristics the user picked in SubRs485Sniff. ping
 * starts a coroutine that waits for Rs485BluetoothUtil to report a live connection, stores the
 * chosen UUIDs in BmsInfoMainConfig, enables notifications, sends the requests and polls the
 * device buffer for replies. The inner callback object receives connection events and decoded
 * replies and passes them to SubRs485Sniff, BmsInfoMainConfig and the shared
 * SubAuthToken.stepNextId counter, which ping_start also sets directly. Failure is reported as a
 * failed SubAuthToken state; success sets isDeviceBasedRS485 and backs up the config.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.bhm.ble.device.BleDevice
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.SubAuthToken
import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.SubRs485Sniff
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Analog
import unnamed.AnalogC2
import unnamed.Rs485HeaderType

class Rs485DeviceProbeBluetoothUtil(macAddressInput: String) {
    val macAddress: String = macAddressInput

    /**
     * Connection events feed the GATT list shown by SubRs485Sniff. Each decoded reply is stored in
     * BmsInfoMainConfig and moves SubAuthToken.stepNextId forward by one, so the step counter
     * advances as replies arrive, alongside the polling in ping_start.
     */
    private val mCallbackForBT = object : BleRs485DataManagerCallBack() {

        override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt?) {
            // Returns without doing anything when SubRs485Sniff has no strings holder, so the GATT
            // list is not refreshed in that case either.
            val strings = SubRs485Sniff.strings ?: return
            strings.deviceSN.value = bleDevice.deviceName ?: "unknown"
            gatt?.services?.let {
                SubRs485Sniff.updateGattList(it)
            }
        }

        override fun onGattList(gatt: BluetoothGatt) {
            val list = gatt.services
            SubRs485Sniff.updateGattList(list)
            XLog.d(
                "onGattList<Rs485DeviceProbeBluetoothUtil>  size ->   %s",
                gatt.services.size.toString()
            )
            for (item in gatt.services) {
                XLog.d("onGattList<Rs485DeviceProbeBluetoothUtil>  ->   %s", item.uuid.toString())
                for (c in item.characteristics) {
                    XLog.d("onGattList<Rs485DeviceProbeBluetoothUtil>  ->   %s", c.uuid.toString())
                }
            }
        }

        override fun onDisConnected() {
            super.onDisConnected()
            // Every disconnect is reported as a failed step, including the one ping_start requests
            // on an invalid selection.
            SubAuthToken.sendState(SubAuthToken.STEP_STATE.STATE_FAILED)
        }

        override fun onAnalog(analog: Analog) {
            SubAuthToken.stepNextId.value++
            BmsInfoMainConfig.putAnalog(analog)
            // Only the two analog callbacks set serviceSniffingSuccessful; switching and
            // serial-number replies leave it unchanged.
            BmsInfoMainConfig.device.serviceSniffingSuccessful = true
            XLog.d("onAnalog<SubAuthToken>  ->   %s", analog.toString())
        }

        override fun onAnalogC2(analog: AnalogC2) {
            SubAuthToken.stepNextId.value++
            BmsInfoMainConfig.putAnalogC2(analog)
            BmsInfoMainConfig.device.serviceSniffingSuccessful = true
            XLog.d("onAnalogC2<SubAuthToken>  ->   %s", analog.toString())
        }

        override fun onSwitching(switching: List<String>) {
            SubAuthToken.stepNextId.value++
            BmsInfoMainConfig.putSwitchQuery(switching)
            XLog.d(
                "onSwitching<SubAuthToken>  ->   %s",
                switching.joinToString(separator = ",")
            )
        }

        override fun onDeviceSn(deviceSn: String) {
            SubAuthToken.stepNextId.value++
            BmsInfoMainConfig.putBatteryDeviceSN(deviceSn)
            XLog.d("onDeviceSn<SubAuthToken>  ->   %s", deviceSn)
        }
    }
    /**
     * A var because ping_start may replace it with a fresh instance while waiting for the
     * connection; disConnect acts on whichever instance is current.
     */
    private var device = Rs485BluetoothUtil(macAddressInput, mCallbackForBT)
    private suspend fun ping_start() {
        // Wait for the connection; rebuild it once after 10 tries and give up after 20
        var tryCount = 0
        while (true) {
            if (device.isValid && device.isConnectSuccessFoo) {
                break
            } else {
                tryCount++
                if (tryCount == 10) {
                    device = Rs485BluetoothUtil(macAddress, mCallbackForBT)
                }
                if (tryCount >= 20) {
                    SubAuthToken.sendState(SubAuthToken.STEP_STATE.STATE_FAILED)
                    BmsInfoMainConfig.stopGhostBt(macAddress)
                    return
                }
                // At 500 ms per try, the rebuild happens on the tenth failed check, about 4.5 s
                // in, and the loop gives up after 19 waits, about 9.5 s.
                delay(500L)
            }
        }

        SubAuthToken.stepNextId.value = 2

        // A missing strings holder ends the probe with no failed state sent.
        val strings = SubRs485Sniff.strings ?: return
        val readItem =
            strings.selectedReadGattProtocol.value
        val writeItem =
            strings.selectedWriteGattProtocol.value
        // Besides rejecting an empty or unset selection, the is checks smart-cast bindData1 and
        // bindData2, so their uuid can be read below without casts.
        if (readItem == null ||
            writeItem == null
            || readItem.id == 0
            || writeItem.id == 0
            || readItem.bindData1 !is BluetoothGattService
            || writeItem.bindData1 !is BluetoothGattService
            || readItem.bindData2 !is BluetoothGattCharacteristic
            || writeItem.bindData2 !is BluetoothGattCharacteristic
        ) {
            device.disConnect()
            return
        }
        // These are plain substring checks on the tag, so a tag holding both words enables both
        // the notify subscription and the write-and-read path.
        val readFuncNotify = readItem.tag.contains("notify")
        val readFuncRead = readItem.tag.contains("read")

        val writeServiceUUID = writeItem.bindData1.uuid.toString()
        val writeSubUUID = writeItem.bindData2.uuid.toString()
        val readServiceUUID = readItem.bindData1.uuid.toString()
        val readSubUUID = readItem.bindData2.uuid.toString()

        // These are stored before any request is sent, so the chosen UUIDs stay in the config even
        // if the probe then fails.
        BmsInfoMainConfig.device.basedRs485.readServiceUUID = readServiceUUID
        BmsInfoMainConfig.device.basedRs485.readSubUUID = readSubUUID
        BmsInfoMainConfig.device.basedRs485.writeServiceUUID = writeServiceUUID
        BmsInfoMainConfig.device.basedRs485.writeSubUUID = writeSubUUID

        device.setMtu()
        // Notifications are also enabled when the user turned isNotify on, even if the read
        // characteristic's tag does not contain notify.
        if (readFuncNotify || strings.isNotify.value) {
            device.setNotify(readServiceUUID, readSubUUID)
        }
        SubAuthToken.stepNextId.updateIfChanged(4)

        // Readable characteristics get a write-and-read, the others a plain write
        fun send(s: String) {
            if (readFuncRead) {
                device.writeAndRead(
                    writeServiceUUID,
                    writeSubUUID,
                    s,
                    readServiceUUID,
                    readSubUUID,
                    null
                )
            } else {
                device.write(writeServiceUUID, writeSubUUID, s, false, null)
            }
        }

        // Each of these three frames is resent on its own below while the reply type paired with
        // it is still missing from the buffer.
        val readHex = listOf(
            "01 03 03 E8 00 0D 04 7F",
            "01 03 00 00 00 1D 85 C3",
            "01 01 00 00 00 34 3D DD"
        )
        SubAuthToken.stepNextId.updateIfChanged(4)
        for (item in readHex) {
            send(item)
            delay(800L)
        }
        // There are eleven rounds, i from 0 to 10, and each waits 800 ms plus 600 ms for every
        // frame it resends.
        for (i in 0..10) {
            delay(800L)

            val snItem = device.getBufferItem { it.type == Rs485HeaderType.RS_DEVICE_SN_NAME }
            val analogItem = device.getBufferItem { it.type == Rs485HeaderType.RS_ANALOG }
            val switchingItem = device.getBufferItem { it.type == Rs485HeaderType.RS_SWITCHING }

            // Re-request whatever has not been answered yet
            if (snItem == null) {
                send("01 03 03 E8 00 0D 04 7F")
                delay(600L)
            }
            if (analogItem == null) {
                send("01 03 00 00 00 1D 85 C3")
                delay(600L)
            }

            if (switchingItem == null) {
                send("01 01 00 00 00 34 3D DD")
                delay(600L)
            }

            // Failure is declared from the fifth round on when none of the three replies has
            // arrived, or after the last round when any of them is still missing.
            if ((i > 3 && snItem == null && analogItem == null && switchingItem == null) ||
                (i == 10 && (snItem == null || analogItem == null || switchingItem == null))
            ) {
                // Example: if no reply ever arrives, the first sends take 2.4 s and each round
                // takes 0.8 s plus three 0.6 s resends, 2.6 s. Rounds 0 to 3 therefore take 10.4
                // s, and round 4 reaches this point after its own resends, about 15.4 s after
                // sending started.
                SubAuthToken.sendState(SubAuthToken.STEP_STATE.STATE_FAILED)
                BmsInfoMainConfig.device.isDeviceBasedRS485 = false
                XLog.e(
                    "ping<Rs485DeviceProbeBluetoothUtil>  ->   失败  i<%d> > 3&&(isSnItem<%s>||isAnalogItem<%s>||isSwitchingItem<%s>)",
                    i,
                    snItem != null,
                    analogItem != null,
                    switchingItem != null
                )
                return
            }
            // The loop moves to the next round until all three reply types are buffered. The
            // success block runs only in a round where none was missing.
            snItem ?: continue
            analogItem ?: continue
            switchingItem ?: continue


            BmsInfoMainConfig.device.isDeviceBasedRS485 = true
            // Records whether any buffered entry carries the property read, and below whether any
            // carries notify, before the config is backed up.
            BmsInfoMainConfig.device.basedRs485.isUUIDRead =
                device.getBufferItem { it.property == "read" } != null
            BmsInfoMainConfig.device.basedRs485.isUUIDReadFromNotify =
                device.getBufferItem { it.property == "notify" } != null
            BmsInfoMainConfig.backupStore()

            // Step 9 marks success and overwrites whatever value the callbacks had counted up to.
            SubAuthToken.stepNextId.value = 9
            break
        }
    }

    fun ping() {
        // The IO scope is left at once for the main dispatcher, so ping_start's state writes run
        // on the main thread, and its delays suspend the coroutine rather than block that thread.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                try {
                    ping_start()
                } catch (e: Exception) {
                    SubAuthToken.sendState(SubAuthToken.STEP_STATE.STATE_FAILED)
                    XLog.e("ping<Rs485DeviceProbeBluetoothUtil>  ->  ", e)
                }
            }
        }
    }

    fun disConnect() {
        device.disConnect()
    }
}
