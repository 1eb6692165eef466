/*
 * Computes a 64-bit reflected CRC over bytes using a slicing-by-8 lookup table built once at
 * object initialization. update inverts the running value, consumes eight bytes per step through
 * the eight table slices, finishes any leftover bytes one at a time, and inverts again; both
 * getCrc64 overloads call it with a seed of 0.
 */
package com.cytador.kkbms.assistant.util.Hash

import kotlin.jvm.JvmStatic

/**
 * 循环冗余校验码(CRC64)的计算
 */
object CRC64 {

    /**
     * Eight 256-entry slices: slice 0 is the bytewise table, and slice k gives the effect of a
     * byte followed by k zero bytes, built in the second init loop from slice 0.
     */
    private val table = LongArray(256 * 8)

    init {
        for (n in 0..255) {
            var v = n.toLong()
            for (k in 0..7) {
                val b = v and 1L == 1L
                v = if (b) v ushr 1 xor -0x3693a86a2878f0be else v ushr 1
            }
            table[n] = v
        }
        for (n in 0..255) {
            var v = table[n]
            for (k in 1..7) {
                v = v ushr 8 xor table[(v and 0xFF).toInt()]
                table[(k shl 8) + n] = v
            }
        }
    }

    @JvmStatic
    private fun getValue(value: Long, bi: Byte) =
        value.toInt() xor bi.toInt() and 0xff

    @JvmStatic
    fun update(b: ByteArray, offset: Int, length: Int, value0: Long): Long {
        var i = offset
        var head = offset
        val tail = offset + length
        // Example: offset 0 and length 10 give tail 10 and loopLen 3, so one 8-byte step covers
        // bytes 0–7 and the byte loop handles bytes 8 and 9; i and head advance together.
        val loopLen = tail - 7
        var crc = value0.inv()
        while (head < loopLen) {
            crc = ((table[0x700 + getValue(crc, b[head])]
                    xor table[0x600 + getValue(crc ushr 8, b[head + 1])]
                    xor table[0x500 + getValue(crc ushr 16, b[head + 2])]
                    xor table[0x400 + getValue(crc ushr 24, b[head + 3])]
                    xor table[0x300 + getValue(crc ushr 32, b[head + 4])]
                    xor table[0x200 + getValue(crc ushr 40, b[head + 5])]
                    xor table[0x100 + getValue(crc ushr 48, b[head + 6])]
                    xor table[0x000 + getValue(crc ushr 56, b[head + 7])]))

            i += 8//当前数组所处的位置
            head += 8//当前下标跳跃一组数
        }

        while (i < tail) {

            //获取b[i]与当前crc的差值
            crc = (crc ushr 8 xor (table[getValue(crc, b[i]) and 0xFF]))

            //当前下标跳跃一个数
            i++
        }

        return crc.inv()
    }

    fun getCrc64(str: String): Long {
        // encodeToByteArray yields UTF-8, so the checksum depends on that encoding.
        val s = str.encodeToByteArray()
        return update(s, 0, s.size, 0)
    }


    fun getCrc64(str: ByteArray): Long {
        return update(str, 0, str.size, 0)
    }
}
