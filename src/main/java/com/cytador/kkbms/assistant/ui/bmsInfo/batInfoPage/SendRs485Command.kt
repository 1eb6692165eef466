/*
 * Sends one RS485 command after a one-second pause and reports the result through the optional
 * callback. On success it returns to the home page if the command disconnects. Two seconds later
 * it releases the send lock and marks the device connected.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem

import kotlinx.coroutines.delay

suspend fun Rs485CommandAction(busModelCommand: TowerBmsBusModelItem, onCallBack: ((e: Error?) -> Unit)?) {
    delay(1000)
    BmsInfoMainConfig.sendCommand(busModelCommand.data) { _, e ->
        if (e != null) {
            onCallBack?.invoke(e)
        } else {
            onCallBack?.invoke(null)
            // A null isDisconnect counts as false.
            if (busModelCommand.isDisconnect == true) {
                AppPageRoute.ShowHome()
            }
        }
    }
    //Release isSendCommandMutual once the command had time to complete
    delay(2000)
    // This runs whatever sendCommand's callback reported, and the fixed delay is this function's
    // only wait for it.
    BmsInfoMainConfig.isSendCommandMutual.set(false)
    BmsInfoMainConfig.deviceStatusCode = STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED
}
