/*
 * Holds the sub ID, separator and callback; kv opens the MMKV instance for subID lazily, on first
 * access.
 */
package com.dylanc.mmkv

import com.tencent.mmkv.MMKV

open class MMKVOwnerSub(
    override val subID: String,
    override val separator: Char = '.',
    override var updateCheckCallback: ((IMMKVOwnerSub, String, String, Char, String) -> Boolean)? = null
) : IMMKVOwnerSub {

    override val kv: MMKV by lazy {
        MMKV.mmkvWithID(subID)
    }
}
