/*
 * Extends MMKV so that maps are stored as Gson JSON strings and int and float arrays and sets are
 * stored as raw byte arrays. Each number takes four bytes, written by ByteBuffer in its default
 * big-endian order. Readers wrap the stored bytes and take back bytes.size / 4 values, so a
 * partial trailing group is dropped. No type tag is saved, so reading a key with a getter of
 * another element type reinterprets the same bits.
 */
package com.cytador.kkbms.assistant.util.mmkv

import androidx.collection.IntSet
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import java.nio.ByteBuffer

/*
 * encode和put返回值是Boolean，表示操作是否成功
 */


/**
 * 用Gson把Map<String, String>转换成JSON字符串后保存，出错返回false
 */
fun MMKV.encode(key: String, value: Map<String, String>): Boolean {
    // Returns false only when Gson or MMKV throws; the boolean from the inner encode is not passed
    // on.
    return try {
        this.encode(key, Gson().toJson(value))
        true
    } catch (e:Exception) {
        false
    }
}

/**
 * 获得key对应的JSON字符串，JSON字符串为空就返回默认值，
 * 然后把JSON字符串转换成JsonObject对象，获得里面的JSON成员：
 * Key就是完整的String
 * Value是JsonElement,再通过调用下JsonElement.asString()就能得到value
 * 成员为空或出错时返回默认值
 */
fun MMKV.getStringMap(key: String, value: Map<String, String>): Map<String, String> {
    return try {
       val map = this.getString(key, null)?.let {
           val jsonObj = Gson().fromJson(it, JsonObject::class.java)
           val map = jsonObj.asMap()
           val results = LinkedHashMap<String, String>()
           // An empty JSON object yields the caller's default instead of an empty map. A
           // non-primitive member makes asString throw, and the catch also turns that into the
           // default.
           if (map.isEmpty()) {
               return@let value
           } else {
               for ((k, v) in map) {
                   results[k] = v.asString
               }
           }
           return@let results
       } ?: return value
        return map
    } catch (e : Exception){
        value
    }
}

/**
 * 以JSON字符串形式保存Map<String, String>
 */
fun MMKV.putStringMap(key: String, value: Map<String, String>): Boolean {
    return encode(key, value)
}


fun MMKV.encode(key: String, value: FloatArray): Boolean {
    val buffer = ByteBuffer.allocate(4 * value.size)
    value.forEach {
        buffer.putFloat(it)
    }
    return encode(key, buffer.array())
}

fun MMKV.putFloatArray(key: String, value: FloatArray): Boolean {
    return encode(key, value)
}

fun MMKV.getFloatArray(key: String): FloatArray? {
    val bytes = decodeBytes(key) ?: return null
    val buffer = ByteBuffer.wrap(bytes)
    // For example, 10 stored bytes give two floats, and the last two bytes are not read.
    val floats = FloatArray(bytes.size / 4)
    for (i in floats.indices) {
        floats[i] = buffer.float
    }
    return floats
}


fun MMKV.encode(key: String, value: IntArray): Boolean {
    return putIntArray(key, value)
}


fun MMKV.putIntArray(key: String, value: IntArray): Boolean {
    val buffer = ByteBuffer.allocate(4 * value.size)
    value.forEach {
        buffer.putInt(it)
    }
    return encode(key, buffer.array())
}

fun MMKV.getIntArray(key: String): IntArray? {
    val bytes = decodeBytes(key) ?: return null
    val buffer = ByteBuffer.wrap(bytes)
    val ints = IntArray(bytes.size / 4)
    for (i in ints.indices) {
        ints[i] = buffer.int
    }
    return ints
}


fun MMKV.getIntSet(key: String): Set<Int>? {
    val bytes = decodeBytes(key) ?: return null
    val buffer = ByteBuffer.wrap(bytes)
    val ints = IntArray(bytes.size / 4)
    for (i in ints.indices) {
        ints[i] = buffer.int
    }
    // The array is read in stored order, then toSet drops repeated values.
    return ints.toSet()
}


fun MMKV.putIntSet(key: String, value: Set<Int>): Boolean {
    val buffer = ByteBuffer.allocate(4 * value.size)
    value.forEach {
        buffer.putInt(it)
    }
    return encode(key, buffer.array())
}

fun MMKV.encode(key: String, value: IntSet): Boolean {
    val set = LinkedHashSet<Int>()
    // Copies the androidx IntSet into a LinkedHashSet so that putIntSet writes its elements in the
    // IntSet's iteration order.
    value.forEach { set.add(it) }
    return putIntSet(key, set)
}

fun MMKV.encode(key: String, value: Set<Float>): Boolean {
    /*
    * Float占4个字节
    * */
    val buffer = ByteBuffer.allocate(4 * value.size)
    value.forEach {
        buffer.putFloat(it)
    }
    return encode(key, buffer.array())
}

fun MMKV.putFloatSet(key: String, value: Set<Float>): Boolean {
    return encode(key, value)
}

fun MMKV.getFloatSet(key: String): Set<Float>? {
    val bytes = decodeBytes(key) ?: return null
    val buffer = ByteBuffer.wrap(bytes)
    val floats = FloatArray(bytes.size / 4)
    for (i in floats.indices) {
        floats[i] = buffer.float
    }
    return floats.toSet()
}
