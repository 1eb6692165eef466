/*
 * Builds 14-byte command frames that carry one 16-bit value at indices 9 and 10. The value is
 * seconds scaled by 4 or amperes scaled by 100. Each frame goes through
 * BmsBusModelCommandTB.computeChecksum before it is returned. markCurrentComdTB chooses the
 * builder and wraps the result as a TowerBmsBusModelItem.
 */
package com.cytador.kkbms.assistant.util

import com.elvishew.xlog.XLog

object CurrentProtectionCommandBuilder {
    fun buildChargeOverCurrentDurationCommandTB(seconds: Int): ByteArray {
        // Seconds are multiplied by 4, so 5 s gives 20, which writes 0x00 at index 9 and 0x14 at
        // index 10.
        val time=seconds*4
        val base = byteArrayOf(
            0xEF.toByte(), 0x01, 0x90.toByte(), 0x07, 0x00, 0x1A, 0x00, 0x01, 0x02, 0x00, 0x00, 0xFE.toByte(), 0x5B, 0x16
        )
        // Index 9 takes the high byte and index 10 the low byte. toByte keeps only 8 bits, so
        // values above 65535, and negative values, are sent as their low 16 bits only.
        base[9] = (time shr 8).toByte()
        base[10] = (time and 0xFF).toByte()
        return BmsBusModelCommandTB.computeChecksum(base)
    }

    fun buildDischargeOverCurrentDurationCommandTB(seconds: Int): ByteArray {
        val time=seconds*4
        val base = byteArrayOf(
            0xEF.toByte(),0x01, 0x90.toByte(), 0x07, 0x00, 0x1F, 0x00, 0x01, 0x02, 0x00, 0x00, 0xFE.toByte(), 0x56, 0x16
        )
        base[9] = (time shr 8).toByte()
        base[10] = (time and 0xFF).toByte()
        return BmsBusModelCommandTB.computeChecksum(base)
    }

    fun buildDischargeOverCurrentThresholdCommandTB(currentA: Float): ByteArray {
        // Amperes are multiplied by 100 and truncated toward zero. For example, 12.345 A becomes
        // 1234 (0x04D2), so index 9 gets 0x04 and index 10 gets 0xD2.
        val value = (currentA*100).toInt()
        val base = byteArrayOf(
            0xEF.toByte(), 0x01, 0x90.toByte(), 0x07, 0x00, 0x1D, 0x00, 0x01, 0x02, 0x00, 0x00, 0xFE.toByte(), 0xC1.toByte(), 0x16
        )
        base[9] = (value shr 8).toByte()
        base[10] = (value and 0xFF).toByte()
        return BmsBusModelCommandTB.computeChecksum(base)
    }

    fun buildChargeOverCurrentThresholdCommand(chargeCurrentA: Double): ByteArray {
        val value = (chargeCurrentA*100).toInt()
        val base = byteArrayOf(
            0xEF.toByte(), 0x01, 0x90.toByte(), 0x07, 0x00, 0x18, 0x00, 0x01, 0x02, 0x00, 0x00,
            0xFE.toByte(), 0x76, 0x16
        )

        base[9] = (value shr 8).toByte()
        base[10] = (value and 0xFF).toByte()
        return BmsBusModelCommandTB.computeChecksum(base)
    }

    /**
     * Every constructor argument is fixed except the frame bytes, which are passed as the sixth
     * argument.
     */
    fun formatTowerBmsBusModelItem(data: ByteArray): TowerBmsBusModelItem {
        return TowerBmsBusModelItem(
            "电流阈值配置",
            "any",
            false,
            "TB",
            3,
            data,
            false,
            "",
            "",
            0,
            "",
            false,
            true
        )
    }
    /**
     * Codes 24, 26, 29 and 31 pick one of the four builders. Duration inputs go through toInt,
     * which truncates, so 2.9 s becomes 2 s. Any other code returns null, and any Throwable thrown
     * while building is logged and also gives null.
     */
    fun markCurrentComdTB(code: Int, input: Double): TowerBmsBusModelItem? {
        try {
            when (code) {
                24 -> {
                    return formatTowerBmsBusModelItem(buildChargeOverCurrentThresholdCommand(input))
                }
                26 -> {
                    return formatTowerBmsBusModelItem(buildChargeOverCurrentDurationCommandTB(input.toInt()))
                }
                29 -> {
                    return formatTowerBmsBusModelItem(buildDischargeOverCurrentThresholdCommandTB(input.toFloat()))
                }
                31 -> {
                    return formatTowerBmsBusModelItem(buildDischargeOverCurrentDurationCommandTB(input.toInt()))
                }
                else -> return null
            }
        }catch (e:Throwable){
            XLog.e("markCurrentComdTB", e)
        }
        return null
    }
}
