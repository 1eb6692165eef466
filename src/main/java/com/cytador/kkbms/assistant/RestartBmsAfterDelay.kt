/*
 * After 3 seconds, clears the normal-disconnect flag, starts BMS Bluetooth and releases the
 * ambient lock.
 */
package com.cytador.kkbms.assistant

import kotlinx.coroutines.delay

/**
 * 延迟3秒后重新启动BMS蓝牙
 */
suspend fun restartBmsAfterDelay(bms: BmsInfoMainConfig, func: BmsInfoMainConfigFunc) {
    delay(3000)
    bms.bmsBtDisconnectNormal.set(false)
    func.SEND_BT_BMS_START()
    bms.isAmbientReformerLock = false
}
