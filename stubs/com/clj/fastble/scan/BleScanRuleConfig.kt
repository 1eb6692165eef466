// Replacement for FastBle (com.clj.fastble), which is not served: only the members this project
// calls.
package com.clj.fastble.scan

class BleScanRuleConfig private constructor(val scanTimeOut: Long) {
    class Builder {
        private var scanTimeOut = 10000L
        fun setScanTimeOut(timeOut: Long) = apply { scanTimeOut = timeOut }
        fun build() = BleScanRuleConfig(scanTimeOut)
    }
}
