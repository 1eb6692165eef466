/*
 * Turns app-level requests into SEND_APP_COMMAND values and hands each one to
 * IpcMain._SEND_APP_COMMAND, which posts it on the default EventBus. Most methods only forward a
 * fixed code. startPositioning also advances bConfig.locationBatchId, and stopApp and restartApp
 * can hold the send back on a coroutine.
 */
package com.cytador.kkbms.assistant.ipcChannel

import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.launchInMainThread
import com.cytador.kkbms.assistant.util.macMask
import kotlinx.coroutines.delay

object APP_COMMAND {

    fun readFlotWin() {
        IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.READ_FLOT_WIN)
    }

    fun startPermissionActivity() {
        IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.START_PERMISSION_ACTIVITY)
    }

    fun startUpdatingApp() {
        IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.START_UPDATING_APP)
    }

    fun startPositioning(immediately: Boolean = false) {
        // Incremented on every call, before the command is posted, whichever of the two codes is
        // then sent.
        bConfig.locationBatchId++
        if (immediately) {
            IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.START_POSITIONING_NOW)
            XLog.i("startPositioning<immediately> [IPC] -> ${BmsInfoMainConfig.macAddress.macMask()}")
        } else {
            IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.START_POSITIONING)
            XLog.i("startPositioning [IPC] -> ${BmsInfoMainConfig.macAddress.macMask()}")
        }
    }

    fun startInit() {
        IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.START_INIT)
    }

    fun stopInit() {
        IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.STOP_INIT)
    }

    /** Sends STOP_APP, after delayTimeIn like restartApp; maxDelayTime is not used. */
    fun stopApp(delayTimeIn: Long = 0L, maxDelayTime: Long? = null) {
        // Only a positive delay holds the send back. It is launched through launchInMainThread and
        // waits with a coroutine delay, so this call returns at once. Zero or a negative value
        // posts at once on the calling thread.
        if (delayTimeIn > 0) launchInMainThread {
            delay(delayTimeIn)
            IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.STOP_APP)
        }
        else {
            IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.STOP_APP)
        }
    }

    fun restartApp(delayTime: Long = 0L) {
        // Same branching as stopApp: with delayTime 500 the RESTART_APP post happens about 500 ms
        // after this call returns.
        if (delayTime > 0) launchInMainThread {
            delay(delayTime)
            IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.RESTART_APP)
        }
        else {
            IpcMain._SEND_APP_COMMAND(SEND_APP_COMMAND.RESTART_APP)
        }
    }
}
