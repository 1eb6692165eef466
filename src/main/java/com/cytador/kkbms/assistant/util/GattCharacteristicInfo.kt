/*
 * Models a discovered GATT characteristic and converts between its raw fields and display text.
 * The companion does the work: getPropertiesTagList turns the property bitmask into labels,
 * subUuidName cuts a four-character short id from a UUID, and expandToFullUuid and
 * extractShortUuid move between short ids and the Bluetooth base UUID. The instance methods tag
 * and uuidName only pass their own fields to those helpers.
 */
package com.cytador.kkbms.assistant.util

import java.util.Locale
import java.util.UUID
import kotlin.collections.emptyList
import kotlin.text.removePrefix
import kotlin.text.padStart

/**
 * Data-class equality compares the value array by reference, so two instances holding equal bytes
 * in different arrays are not equal.
 */
data class GattCharacteristicInfo(
    val uuid: UUID,
    val properties: Int,
    val permissions: Int,
    val value: ByteArray? = null,
    val descriptors: List<GattDescriptorInfo> = emptyList(),
    val serviceUUID: UUID
){
    fun tag(): List<String> {
        return GattCharacteristicInfo.getPropertiesTagList(properties)
    }
    fun uuidName(): String {
        return GattCharacteristicInfo.subUuidName(uuid)
    }
    companion object{
        /**
         * Each set bit adds one label, and the set keeps insertion order, so labels follow bit
         * order; e.g. 0x12 yields read then notify, and 0 yields an empty list.
         */
        fun getPropertiesTagList(properties:Int): List<String>{
            // 检查BROADCAST
            val tags: MutableSet<String> = mutableSetOf()
            if ((properties and 0x01) > 0) {
                tags.add("broadcast")
            }
            // 检查READ
            if ((properties and 0x02) > 0) {
                tags.add("read")
            }
            // 检查WRITE_NO_RESPONSE
            if ((properties and 0x04) > 0) {
                tags.add("write no response")
            }
            // 检查WRITE
            if ((properties and 0x08) > 0) {
                tags.add("write")
            }
            // 检查NOTIFY
            if ((properties and 0x10) > 0) {
                tags.add("notify")
            }
            // 检查INDICATE
            if ((properties and 0x20) > 0) {
                tags.add("indicate")
            }
            // 检查SIGNED_WRITE
            if ((properties and 0x40) > 0) {
                tags.add("signed write")
            }
            // 检查EXTENDED_PROPERTIES
            if ((properties and 0x80) > 0) {
                tags.add("extended")
            }
            return tags.toList()
        }
        /**
         * Takes characters 4 to 7 of the lowercase canonical form and uppercases them, e.g.
         * 00002a19-0000-1000-8000-00805f9b34fb gives 2A19; it does not check that the UUID uses
         * the Bluetooth base.
         */
        fun subUuidName(uuid: UUID): String{
            return uuid.toString()
                .substring(4, 8)
                .uppercase(Locale.getDefault())
        }

        /**
         * The string variant returns an empty string for input shorter than eight characters
         * rather than throwing.
         */
        fun subUuidName(uuid: String): String{
            if (uuid.length < 8){
                return ""
            }
            return uuid.substring(4, 8)
                .uppercase(Locale.getDefault())
        }

        /**
         * Strips a leading lowercase 0x and left-pads to four digits, e.g. 0x2a gives
         * 0000002a-0000-1000-8000-00805F9B34FB; longer input is not trimmed.
         */
        fun expandToFullUuid(shortUuid: String): String {
            // 移除可能的前缀如"0x"
            val cleaned = shortUuid.removePrefix("0x").padStart(4, '0')

            // 构建完整UUID格式
            val prefix = "0000"
            val suffix = "-0000-1000-8000-00805F9B34FB"

            return "$prefix$cleaned$suffix"
        }

        /**
         * Inverse of expandToFullUuid: it matches case-insensitively and returns lowercase, e.g.
         * 0000180F-0000-1000-8000-00805F9B34FB gives 0x180f, while any other UUID gives null.
         */
        fun extractShortUuid(fullUuid: String): String? {
            val prefix = "0000"
            val suffix = "-0000-1000-8000-00805f9b34fb"

            return if (fullUuid.lowercase().startsWith(prefix) && fullUuid.lowercase().endsWith(suffix)) {
                // 提取4位短UUID
                "0x${fullUuid.lowercase().substring(4, 8)}"
            } else {
                null // 非蓝牙标准UUID
            }
        }
    }

}
