/*
 * Passes bms.getBluetoothRssiStr() to status.bluetoothRssiStr through the infix updateIfChanged.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

import com.cytador.kkbms.assistant.ui.updateIfChanged

internal fun putRssiNow(strings: BmsInfoStrings) = with(strings) {
    status.bluetoothRssiStr updateIfChanged bms.getBluetoothRssiStr()
}
