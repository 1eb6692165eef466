/*
 * Disconnects every device through the FastBle BleManager singleton.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import com.clj.fastble.BleManager

internal fun disconnectAllDevices(){
    BleManager.getInstance().disconnectAllDevice()
}
