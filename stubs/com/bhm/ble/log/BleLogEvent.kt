// Replacement for BleCore (com.bhm.ble), which is not served: only the members this project
// calls.
package com.bhm.ble.log

enum class BleLogLevel { Verbose, Debug, Info, Warn, Error }

interface BleLogEvent {
    fun onLog(level: BleLogLevel?, tag: String?, message: String?)
}
