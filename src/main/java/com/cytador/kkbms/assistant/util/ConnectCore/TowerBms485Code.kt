/*
 * Lists request frames as space-separated hex strings and pairs them with wait times in two maps:
 * loopCode holds four commands, and loopCodeAll adds the threshold and SOC commands.
 */
package com.cytador.kkbms.assistant.util.ConnectCore

object TowerBms485Code {

    /***机器标识***/
    const val DEVICE_SN_NAME = "01 03 03 E8 00 0D 04 7F"

    /***模拟量***/
    const val ANALOG = "01 03 00 00 00 1D 85 C3"

    /***平衡状态C2***/
    const val ANALOG_C2 = "01 03 00 00 00 1E C5 C2"

    /***开关状态***/
    const val SWITCHING = "01 01 00 00 00 34 3D DD"

    /***阈值设定***/
    const val THRESHOLD_CONFIG = "EF 01 83 04 00 02 00 3B FF 3B 16"

    /***SOC***/
    const val CAPACITIES = "EF 01 CA 00 FF 35 16"


    /***指令与等待时间***/
    val loopCode: Map<String, Long> = mapOf(
        DEVICE_SN_NAME to -1L,
        ANALOG to 3600L,
        ANALOG_C2 to 2200L,
        SWITCHING to 7900L,
    )

    /**
     * Reads loopCode's values so the shared commands keep a single wait time; each !! lookup
     * throws during object initialization if its key is removed from loopCode.
     */
    val loopCodeAll: Map<String, Long> = mapOf(
        DEVICE_SN_NAME to loopCode[DEVICE_SN_NAME]!!,
        ANALOG to loopCode[ANALOG]!!,
        SWITCHING to loopCode[SWITCHING]!!,
        ANALOG_C2 to loopCode[ANALOG_C2]!!,
        THRESHOLD_CONFIG to 15000L,
        CAPACITIES to 10000L,
    )

}
