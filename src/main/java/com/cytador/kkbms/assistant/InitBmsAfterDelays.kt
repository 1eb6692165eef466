/*
 * Waits 8 seconds, asks the IPC channel to initialise the BLE manager, waits 2 more seconds, then
 * clears the normal-disconnect flag, starts BMS Bluetooth and releases the lock.
 */
package com.cytador.kkbms.assistant

import com.cytador.kkbms.assistant.ipcChannel.BT_COMMAND_CODE
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import kotlinx.coroutines.delay

suspend fun initBmsAfterDelays(bms: BmsInfoMainConfig, func: BmsInfoMainConfigFunc){
    delay(8000)
    IpcMain._SEND_BT_COMMAND_CODE(BT_COMMAND_CODE.INIT_BMS_BHM_BLE_MANAGER)
    delay(2000)
    bms.bmsBtDisconnectNormal.set(false)
    func.SEND_BT_BMS_START()
    bms.isAmbientReformerLock = false
}
