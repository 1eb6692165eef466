// Replacement for FastBle (com.clj.fastble), which is not served: only the members this project
// calls.
package com.clj.fastble.exception

open class BleException(val code: Int, val description: String) {
    override fun toString() = "BleException { code=$code, description='$description'}"
}
