/*
 * Adapts the library's RSSI callback to BleDataManager's listener, logging failures and forwarding
 * readings.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

import android.util.Log
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.exception.BleException

class BleDataManagerWatchdogCallback(private val manager: BleDataManager) : BleRssiCallback() {
    override fun onRssiFailure(exception: BleException) {
        Log.e("onRssiFailure", exception.toString())
    }

    override fun onRssiSuccess(rssi: Int) {
        // RSSI in dBm is non-positive, so -70 is forwarded and 5 is dropped.
        if (rssi > 0) {
            return
        }
        manager.callback?.onRssi(rssi)
    }
}
