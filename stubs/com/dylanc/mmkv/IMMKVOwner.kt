// Stand-in for the parts of MMKV-KTX (com.dylanc.mmkv) that are not served and not in the tree:
// the owner interfaces, the MMKVOwner base and the mmkvXxx property delegates, only as the
// project's files call them. A property is stored under its name; in an IMMKVOwnerSub under
// subID + separator + name, after which updateCheckCallback is told of the write.
package com.dylanc.mmkv

import com.cytador.kkbms.assistant.util.mmkv.encode
import com.cytador.kkbms.assistant.util.mmkv.getFloatArray
import com.cytador.kkbms.assistant.util.mmkv.getIntArray
import com.dylanc.mmkv.property.MMKVProperty
import com.tencent.mmkv.MMKV

interface IMMKVOwner {
    val kv: MMKV

    fun mmkvInt(default: Int = 0) =
        MMKVProperty({ kv.decodeInt(it, default) }, { (key, value) -> kv.encode(key, value) })

    fun mmkvLong(default: Long = 0L) =
        MMKVProperty({ kv.decodeLong(it, default) }, { (key, value) -> kv.encode(key, value) })

    fun mmkvBool(default: Boolean = false) =
        MMKVProperty({ kv.decodeBool(it, default) }, { (key, value) -> kv.encode(key, value) })

    fun mmkvFloat(default: Float = 0f) =
        MMKVProperty({ kv.decodeFloat(it, default) }, { (key, value) -> kv.encode(key, value) })

    fun mmkvDouble(default: Double = 0.0) =
        MMKVProperty({ kv.decodeDouble(it, default) }, { (key, value) -> kv.encode(key, value) })

    fun mmkvString(default: String) =
        MMKVProperty({ kv.decodeString(it) ?: default }, { (key, value) -> kv.encode(key, value) })

    fun mmkvStringSet(default: Set<String>) =
        MMKVProperty({ kv.decodeStringSet(it) ?: default }, { (key, value) -> kv.encode(key, value) })

    fun mmkvIntArray(default: IntArray) =
        MMKVProperty({ kv.getIntArray(it) ?: default }, { (key, value) -> kv.encode(key, value) })

    fun mmkvFloatArray(default: FloatArray) =
        MMKVProperty({ kv.getFloatArray(it) ?: default }, { (key, value) -> kv.encode(key, value) })
}

interface IMMKVOwnerSub : IMMKVOwner {
    val subID: String
    val separator: Char
    var updateCheckCallback: ((IMMKVOwnerSub, String, String, Char, String) -> Boolean)?
}

open class MMKVOwner(val mmapID: String) : IMMKVOwner {
    override val kv: MMKV by lazy { MMKV.mmkvWithID(mmapID) }
}

