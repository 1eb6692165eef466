/*
 * Converts MAC addresses between uppercase text without separators, six-byte arrays and separated
 * display text. Every path goes through normalize, so bad input yields the fallback, an empty
 * array or an empty string instead of an exception.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

import java.util.Locale

object MacAddressUtils {

    /** 规范化：去掉 - : . 并转大写；不合规则直接返回 or */
    fun normalize(mac: String, or: String = ""): String {
        // For example "aa:bb-cc.dd:ee:ff" becomes "AABBCCDDEEFF", which passes both checks below.
        val s = mac.replace(Regex("[:\\-.]"), "").uppercase(Locale.ROOT)
        if (s.length != 12) return or
        if (!s.matches(Regex("[0-9A-F]{12}"))) return or
        return s
    }

    /** 规范化后 → BLOB（6 bytes）；任何格式问题都会在 normalize 阶段返回空串，不抛异常 */
    fun String.toMacBlob(): ByteArray =
        normalize(this)
            .chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()

    /** BLOB → 规范 MAC 字符串；不是 6 字节返回 or */
    fun ByteArray.toMacString(separator: Char = ':', or: String): String {
        if (this.size != 6) return or
        return joinToString(separator = separator.toString()) { b ->
            "%02X".format(b)
        }
    }

    /** 仅用于展示：规范化后按分隔符分组显示；不合法返回空串 */
    fun formatDisplay(mac: String, separator: Char = ':'): String {
        return normalize(mac).chunked(2).joinToString(separator = separator.toString())
    }
}
