/*
 * Writes a command through the shared RS485 BLE manager and gives the callback either the reply
 * bytes or an Error built from the status message; a null manager or command returns silently,
 * with no callback.
 */
package com.cytador.kkbms.assistant

import com.cytador.kkbms.assistant.ipcChannel.stateMessage

fun sendCommandOnMain(command: ByteArray?, callBack: ((recv: ByteArray?, error: Error?) -> Unit)?) {
    val write = bBmsRs485BleManager ?: return
    val send = command ?: return
    write.write(send,
        true,
        { _, data ->
            callBack?.also { it(data.value, null) }
        }
    ) { _, status ->
        val code = write.statusToStateCode(status)
        callBack?.also {
            it(null, Error(stateMessage(code)))
        }
    }
}
