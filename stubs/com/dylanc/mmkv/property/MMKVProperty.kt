// Stand-in for MMKV-KTX's property classes (com.dylanc.mmkv.property), not served: MMKVProperty
// reads and writes one value through the owner's MMKV; the LiveData, StateFlow and map kinds are
// only looked up by class (getAllKV) and have no members here.
package com.dylanc.mmkv.property

import com.dylanc.mmkv.IMMKVOwner
import com.dylanc.mmkv.IMMKVOwnerSub
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class MMKVProperty<V>(
    private val decode: (String) -> V,
    private val encode: (Pair<String, V>) -> Boolean,
) : ReadWriteProperty<IMMKVOwner, V> {

    override fun getValue(thisRef: IMMKVOwner, property: KProperty<*>): V = decode(keyOf(thisRef, property))

    override fun setValue(thisRef: IMMKVOwner, property: KProperty<*>, value: V) {
        val key = keyOf(thisRef, property)
        encode(key to value)
        if (thisRef is IMMKVOwnerSub) {
            thisRef.updateCheckCallback?.invoke(thisRef, property.name, thisRef.subID, thisRef.separator, key)
        }
    }

    private fun keyOf(thisRef: IMMKVOwner, property: KProperty<*>): String =
        if (thisRef is IMMKVOwnerSub) "${thisRef.subID}${thisRef.separator}${property.name}" else property.name
}

class MMKVLiveDataProperty<V>

class MMKVStateFlowProperty<V>

class MMKVMapProperty<V>
