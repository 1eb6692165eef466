// Replacement for BleCore (com.bhm.ble), which is not served: only the members this project
// calls.
package com.bhm.ble.attribute

class BleOptions private constructor(
    val mtu: Int,
    val stopScanWhenStartConnect: Boolean,
    val connectRetryCount: Int,
    val connectRetryInterval: Long,
    val connectMillisTimeOut: Long,
    val enableLog: Boolean,
) {
    class Builder {
        private var mtu = 23
        private var stopScanWhenStartConnect = true
        private var connectRetryCount = 0
        private var connectRetryInterval = 1000L
        private var connectMillisTimeOut = 10000L
        private var enableLog = false
        fun setMtu(value: Int) = apply { mtu = value }
        fun setStopScanWhenStartConnect(value: Boolean) = apply { stopScanWhenStartConnect = value }
        fun setConnectRetryCountAndInterval(count: Int, interval: Long) = apply {
            connectRetryCount = count
            connectRetryInterval = interval
        }
        fun setConnectMillisTimeOut(value: Long) = apply { connectMillisTimeOut = value }
        fun setEnableLog(value: Boolean) = apply { enableLog = value }
        fun build() = BleOptions(mtu, stopScanWhenStartConnect, connectRetryCount, connectRetryInterval, connectMillisTimeOut, enableLog)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
