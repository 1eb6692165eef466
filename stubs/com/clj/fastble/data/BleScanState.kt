// Replacement for FastBle (com.clj.fastble), which is not served: only the members this project
// calls.
package com.clj.fastble.data

enum class BleScanState { STATE_IDLE, STATE_SCANNING }
