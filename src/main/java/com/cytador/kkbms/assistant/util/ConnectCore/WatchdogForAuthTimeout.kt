/*
 * Runs when authentication takes too long: if the continuation is still pending, it reports
 * BMS_DEVICE_STATE_AUTH_TIMEOUT and resumes with false; otherwise it does nothing.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal fun watchdogForAuthTimeout(continuation: CancellableContinuation<Boolean>, manager: BleDataManager){
    //认证超时
    if (continuation.isActive) {
        manager.callback?.onStateCode(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_AUTH_TIMEOUT)
        continuation.resume(false)
    }
}
