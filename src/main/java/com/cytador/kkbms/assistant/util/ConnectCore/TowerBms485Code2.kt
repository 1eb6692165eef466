/*
 * Holds the same request frames as TowerBms485Code, but as byte arrays, with matching wait-time
 * maps keyed by those arrays.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

object TowerBms485Code2 {
    /***机器标识***/
    val CM_DEVICE_SN_NAME = byteArrayOf(0x01, 0x03, 0x03, 0xE8.toByte(), 0x00, 0x0D, 0x04, 0x7F)

    /***模拟量***/
    val CM_ANALOG = byteArrayOf(0x01, 0x03, 0x00, 0x00, 0x00, 0x1D, 0x85.toByte(), 0xC3.toByte())

    /***平衡状态C2***/
    val CM_ANALOG_C2 = byteArrayOf(0x01, 0x03, 0x00, 0x00, 0x00, 0x1E, 0xC5.toByte(), 0xC2.toByte())

    /***开关状态***/
    val CM_SWITCHING = byteArrayOf(0x01, 0x01, 0x00, 0x00, 0x00, 0x34, 0x3D, 0xDD.toByte())

    /***阈值设定***/
    val CM_THRESHOLD_CONFIG = byteArrayOf(0xEF.toByte(), 0x01, 0x83.toByte(), 0x04, 0x00, 0x02, 0x00, 0x3B, 0xFF.toByte(), 0x3B, 0x16)

    /***SOC***/
    val CM_CAPACITIES = byteArrayOf(0xEF.toByte(), 0x01, 0xCA.toByte(), 0x00, 0xFF.toByte(), 0x35, 0x16)

    /***指令与等待时间***/
    val loopCode: Map<ByteArray, Long> = mapOf(
        CM_DEVICE_SN_NAME to -1L,
        CM_ANALOG to 3600L,
        CM_ANALOG_C2 to 2200L,
        CM_SWITCHING to 7900L,
    )

    /**
     * ByteArray keys compare by identity, not content, so these lookups succeed only because the
     * same array instances are used; looking up an equal copy of a frame returns null. The arrays
     * are mutable, so writing into one changes the frame seen by every holder of the constant.
     */
    val loopCodeAll: Map<ByteArray, Long> = mapOf(
        CM_DEVICE_SN_NAME to loopCode[CM_DEVICE_SN_NAME]!!,
        CM_ANALOG to loopCode[CM_ANALOG]!!,
        CM_SWITCHING to loopCode[CM_SWITCHING]!!,
        CM_ANALOG_C2 to loopCode[CM_ANALOG_C2]!!,
        CM_THRESHOLD_CONFIG to 15000L,
        CM_CAPACITIES to 10000L,
    )

}
