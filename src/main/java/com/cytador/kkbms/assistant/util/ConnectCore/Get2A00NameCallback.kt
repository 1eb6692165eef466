/*
 * Finishes the step that reads the name from characteristic 2A00. Readable data is decoded with
 * bleByteToName, stored as the BLE name and followed by a resume with true. Null data or a read
 * failure resumes with false. Each outcome reaches manager.callback only if the continuation is
 * still active.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.exception.BleException
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class Get2A00NameCallback(private val continuation:CancellableContinuation<Boolean>,private val manager: BleDataManager) : BleReadCallback(){

    override fun onReadSuccess(data: ByteArray?) {
        // Null data counts as a failed read and raises the same callbacks as onReadFailure.
        if (data == null) {
            if (continuation.isActive) {
                continuation.resume(false)
                manager.callback?.onAuthenticationFail()
                manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_COMMAND_NAME_UPDATE_FAIL)
            }
            return
        }
        val nameStr = bleByteToName(data)
        bConfig.sendDeviceHeartbeat()
        BmsInfoMainConfig.setBleName(nameStr)
        XLog.d("BT::NAME::2A00  ::-------->  $nameStr")
        if (continuation.isActive) {
            continuation.resume(true)
            manager.callback?.onAuthenticationSuccess()
            manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_COMMAND_NAME_UPDATE_END)
        }
        // The name, heartbeat and lastTime are updated on every successful read, even after a
        // watchdog has already resumed the continuation.
        manager.lastTime.set(System.currentTimeMillis())
    }

    override fun onReadFailure(exception: BleException?) {
        if (continuation.isActive) {
            continuation.resume(false)
            manager.callback?.onAuthenticationFail()
            manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_COMMAND_NAME_UPDATE_FAIL)
        }
    }
}
