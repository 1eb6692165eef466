// Replacement for com.tencent.mmkv.MMKV, whose native library cannot load on the JVM: only the
// members this project calls. Each store (root dir + id) keeps its values in memory, shared by
// every instance of that store, and writes them to the file <root>/<id> after each change, so the
// values survive a new instance and a new process.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class MMKV private constructor(private val file: File) : SharedPreferences, SharedPreferences.Editor {

    private val map: MutableMap<String, Any> = stores.computeIfAbsent(file.canonicalPath) { load(file) }

    private fun put(key: String, value: Any?): Boolean {
        synchronized(map) {
            if (value == null) map.remove(key) else map[key] = value
            save()
        }
        return true
    }

    private fun save() {
        file.parentFile?.mkdirs()
        DataOutputStream(file.outputStream().buffered()).use { out ->
            out.writeInt(map.size)
            for ((k, v) in map) {
                out.writeUTF(k)
                when (v) {
                    is Boolean -> { out.writeByte(0); out.writeBoolean(v) }
                    is Int -> { out.writeByte(1); out.writeInt(v) }
                    is Long -> { out.writeByte(2); out.writeLong(v) }
                    is Float -> { out.writeByte(3); out.writeFloat(v) }
                    is Double -> { out.writeByte(4); out.writeDouble(v) }
                    is String -> { out.writeByte(5); writeBytes(out, v.toByteArray()) }
                    is ByteArray -> { out.writeByte(6); writeBytes(out, v) }
                    is Set<*> -> {
                        out.writeByte(7); out.writeInt(v.size)
                        v.forEach { writeBytes(out, it.toString().toByteArray()) }
                    }
                }
            }
        }
    }

    private inline fun <reified T> read(key: String, default: T): T = map[key] as? T ?: default

    fun encode(key: String, value: Boolean): Boolean = put(key, value)
    fun encode(key: String, value: Int): Boolean = put(key, value)
    fun encode(key: String, value: Long): Boolean = put(key, value)
    fun encode(key: String, value: Float): Boolean = put(key, value)
    fun encode(key: String, value: Double): Boolean = put(key, value)
    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Set<String>?): Boolean = put(key, value?.toSet())
    fun encode(key: String, value: ByteArray?): Boolean = put(key, value)
    fun encode(key: String, value: Parcelable?): Boolean = put(key, value?.let {
        val parcel = Parcel.obtain()
        try {
            it.writeToParcel(parcel, 0)
            parcel.marshall()
        } finally {
            parcel.recycle()
        }
    })

    fun decodeBool(key: String, default: Boolean = false): Boolean = read(key, default)
    fun decodeInt(key: String, default: Int = 0): Int = read(key, default)
    fun decodeLong(key: String, default: Long = 0L): Long = read(key, default)
    fun decodeFloat(key: String, default: Float = 0f): Float = read(key, default)
    fun decodeDouble(key: String, default: Double = 0.0): Double = read(key, default)
    fun decodeString(key: String, default: String? = null): String? = read(key, default)
    @Suppress("UNCHECKED_CAST")
    fun decodeStringSet(key: String, default: Set<String>? = null): Set<String>? =
        (map[key] as? Set<String>) ?: default
    fun decodeBytes(key: String): ByteArray? = map[key] as? ByteArray

    fun <T : Parcelable> decodeParcelable(key: String, tClass: Class<T>): T? {
        val bytes = decodeBytes(key) ?: return null
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            @Suppress("UNCHECKED_CAST")
            val creator = tClass.getField("CREATOR").get(null) as Parcelable.Creator<T>
            creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    fun allKeys(): Array<String>? = synchronized(map) { map.keys.toTypedArray() }
    fun containsKey(key: String): Boolean = map.containsKey(key)
    fun removeValueForKey(key: String) { put(key, null) }
    fun clearAll() { synchronized(map) { map.clear(); save() } }
    fun close() {}
    fun trim() {}

    // SharedPreferences
    override fun getAll(): MutableMap<String, *> = HashMap(map)
    override fun getString(key: String, defValue: String?): String? = decodeString(key, defValue)
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? =
        decodeStringSet(key)?.toMutableSet() ?: defValues
    override fun getInt(key: String, defValue: Int): Int = decodeInt(key, defValue)
    override fun getLong(key: String, defValue: Long): Long = decodeLong(key, defValue)
    override fun getFloat(key: String, defValue: Float): Float = decodeFloat(key, defValue)
    override fun getBoolean(key: String, defValue: Boolean): Boolean = decodeBool(key, defValue)
    override fun contains(key: String): Boolean = containsKey(key)
    override fun edit(): SharedPreferences.Editor = this
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) =
        throw UnsupportedOperationException("Not implement in MMKV")
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) =
        throw UnsupportedOperationException("Not implement in MMKV")

    // SharedPreferences.Editor: every write is stored at once
    override fun putString(key: String, value: String?): SharedPreferences.Editor = apply { encode(key, value) }
    override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor =
        apply { encode(key, values as Set<String>?) }
    override fun putInt(key: String, value: Int): SharedPreferences.Editor = apply { encode(key, value) }
    override fun putLong(key: String, value: Long): SharedPreferences.Editor = apply { encode(key, value) }
    override fun putFloat(key: String, value: Float): SharedPreferences.Editor = apply { encode(key, value) }
    override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor = apply { encode(key, value) }
    override fun remove(key: String): SharedPreferences.Editor = apply { removeValueForKey(key) }
    override fun clear(): SharedPreferences.Editor = apply { clearAll() }
    override fun commit(): Boolean = true
    override fun apply() {}

    companion object {
        private val stores = ConcurrentHashMap<String, MutableMap<String, Any>>()
        private var rootDir: String? = null

        @JvmStatic
        fun initialize(context: Context): String {
            rootDir = File(context.filesDir, "mmkv").absolutePath
            return rootDir!!
        }

        @JvmStatic
        fun getRootDir(): String = rootDir ?: ""

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = mmkvWithID(mmapID, null)

        @JvmStatic
        fun mmkvWithID(mmapID: String, rootPath: String?): MMKV {
            val root = rootPath ?: rootDir ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return MMKV(File(root, mmapID))
        }

        private fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
            out.writeInt(bytes.size)
            out.write(bytes)
        }

        private fun readBytes(input: DataInputStream): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }

        private fun load(file: File): MutableMap<String, Any> {
            val map = ConcurrentHashMap<String, Any>()
            if (!file.isFile) return map
            DataInputStream(file.inputStream().buffered()).use { input ->
                repeat(input.readInt()) {
                    val key = input.readUTF()
                    map[key] = when (input.readByte().toInt()) {
                        0 -> input.readBoolean()
                        1 -> input.readInt()
                        2 -> input.readLong()
                        3 -> input.readFloat()
                        4 -> input.readDouble()
                        5 -> String(readBytes(input))
                        6 -> readBytes(input)
                        else -> List(input.readInt()) { String(readBytes(input)) }.toSet()
                    }
                }
            }
            return map
        }
    }
}
