/*
 * Builds MMKV-backed property delegates for Parcelable values and exports an owner's delegated
 * values. getAllKV uses reflection to find each member property whose delegate is one of four MMKV
 * delegate types, and reads its current value. getJSON then turns that map into a JSON string,
 * writing each supported value type as a Gson element.
 */
package com.dylanc.mmkv

import android.os.Parcelable
import androidx.lifecycle.LiveData
import com.dylanc.mmkv.property.MMKVLiveDataProperty
import com.dylanc.mmkv.property.MMKVMapProperty
import com.dylanc.mmkv.property.MMKVProperty
import com.dylanc.mmkv.property.MMKVStateFlowProperty
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.flow.StateFlow

/**
 * Reified T supplies the class object that decodeParcelable needs; the getter yields null when
 * nothing is decoded for the key.
 */
inline fun <reified T : Parcelable> IMMKVOwner.mmkvParcelable(): MMKVProperty<T?> {
    return MMKVProperty({ key ->
        kv.decodeParcelable(key, T::class.java)
    }, { (key, value) ->
        kv.encode(key, value)
    })
}

/**
 * Because the getter replaces a null decode with the given default, the property can be typed
 * non-null.
 */
inline fun <reified T : Parcelable> IMMKVOwner.mmkvParcelable(default: T): MMKVProperty<T> {
    return MMKVProperty({ key ->
        kv.decodeParcelable(key, T::class.java) ?: default // 如果存储的值是null，则返回默认值
    }, { (key, value) ->
        kv.encode(key, value)
    })
}

fun IMMKVOwner.getAllKV(): Map<String, Any?> {
    return buildMap {
        // Only properties delegated to one of these types are exported; all other members are
        // ignored.
        val allTypes = arrayOf<KClass<*>>(
            MMKVProperty::class,
            MMKVLiveDataProperty::class,
            MMKVStateFlowProperty::class,
            MMKVMapProperty::class,
        )
        this@getAllKV::class.memberProperties
            .filterIsInstance<KProperty1<IMMKVOwner, *>>()
            .forEach {
                // Access is opened so getDelegate and get work on private properties; the flag is
                // cleared again at the end of each iteration.
                it.isAccessible = true
                val property = it.getDelegate(this@getAllKV)
                for (type in allTypes) {
                    if (type.isInstance(property)) {
                        // The map key is the Kotlin property name, e.g. a property declared as
                        // token appears under "token".
                        val key = it.name
                        var value = it.get(this@getAllKV)
                        // LiveData and StateFlow values are unwrapped to their current value, so
                        // the map holds plain values.
                        when (value) {
                            is LiveData<*> -> {
                                value = value.value
                            }
                            is StateFlow<*> -> {
                                value = value.value
                            }
                            else -> {

                            }
                        }
                        put(key, value)
                        // Stops at the first matching type, so each property is put only once.
                        break
                    }
                }
                it.isAccessible = false
            }
    }
}
/**
 * 将对象转换成json
 */
fun IMMKVOwner.getJSON(): String {
    // Any exception during reflection or conversion makes the result "{}" instead of propagating.
    try {
        val json = JsonObject()
        val kvMap = getAllKV()
        kvMap.forEach { (key, value) ->
            when (value) {
                is Int -> {
                    json.addProperty(key, value)
                }
                is Float -> {
                    json.addProperty(key, value)
                }
                is String -> {
                    json.addProperty(key, value)
                }
                is Long -> {
                    json.addProperty(key, value)
                }
                is Double -> {
                    json.addProperty(key, value)
                }
                is Boolean -> {
                    json.addProperty(key, value)
                }
                is ByteArray -> {
                    // Primitive arrays go through Gson as JSON number arrays, e.g. intArrayOf(1,
                    // 2) gives [1,2].
                    json.add(key, Gson().toJsonTree(value))
                }
                is FloatArray -> {
                    json.add(key, Gson().toJsonTree(value))
                }
                is IntArray -> {
                    json.add(key, Gson().toJsonTree(value))
                }
                is Set<*> -> {
                    // Each element is converted separately, so sets, lists and arrays all become
                    // JSON arrays in iteration order.
                    val array = JsonArray()
                    value.forEach {
                        array.add(Gson().toJsonTree(it))
                    }
                    json.add(key, array)
                }
                is List<*> -> {
                    val array = JsonArray()
                    value.forEach {
                        array.add(Gson().toJsonTree(it))
                    }
                    json.add(key, array)
                }
                is Array<*> -> {
                    val array = JsonArray()
                    value.forEach {
                        array.add(Gson().toJsonTree(it))
                    }
                    json.add(key, array)
                }
                is Map<*, *> -> {
                    // A map is written only if every entry is String to String; an empty map
                    // passes this check and becomes {}.
                    if (value.entries.all { it.key is String && it.value is String }) {
                        json.add(key, Gson().toJsonTree(value))
                    }
                }
                else -> {
                    // Other values, including null, are not written; instead each owner key not
                    // yet in json is logged as an error.
                    val keys = json.keySet()
                    for (account in kvMap.keys) {
                        if (!keys.contains(account)) {
                            XLog.e("DeviceConfig <toJSON> not Key  -> %s", account)
                        }
                    }
                }
            }
        }
        return json.toString()
    } catch (e: Exception) {
        return "{}"
    }
}
