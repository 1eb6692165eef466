/*
 * Builds 14-byte cell voltage protection frames: under- and over-voltage threshold, recover value
 * and duration. Each builder differs only in the byte at index 5. It writes a 16-bit big-endian
 * value into indices 9–10 and fills indices 11–12 through BmsBusModelCommandTB.computeChecksum.
 * markVoltageComdTB picks the builder from a CellVoltageCommandType and names the result. It then
 * wraps the frame through formatTowerBmsBusModelItem, using the same fixed arguments as
 * BmsBusModelCommandTB. No builder here checks its input range.
 */
package com.cytador.kkbms.assistant.util

import com.elvishew.xlog.XLog

/**
 * 动力芯/电池芯电压字段配置
 */
object CellVoltageProtectionCommandBuilder {
    /**
     *doc 命令具体值
     */
    fun buildCellUnderVoltageThresholdCommand(millivolts: Int): ByteArray {
        // 初始化命令数组
        val cellVoltUnder = byteArrayOf(
            0xEF.toByte(),
            0x01.toByte(),
            0x90.toByte(),
            0x07.toByte(),
            0x00.toByte(),
            0x0E.toByte(),
            0x00.toByte(),
            0x01.toByte(),  // 开始序号
            0x02.toByte(),  //结束序号
            0x00.toByte(), // 阈值
            0x00.toByte(), // 阈值
            0x00.toByte(),//校验和
            0x00.toByte(),//校验和
            0x16.toByte()
        )
        // toByte keeps bits 8–15 of the input, so values above 0xFFFF lose their upper bits.
        // Example: 2500 mV = 0x09C4 gives 09 C4, and the checksum becomes 0xFE8A.
        cellVoltUnder[9] = (millivolts shr 8).toByte()  //高八位
        cellVoltUnder[10] = (millivolts and 0xFF).toByte() // 低八位

        //计算校验和, 返回完整的命令字节数组
        return BmsBusModelCommandTB.computeChecksum(cellVoltUnder)
    }

    /**
     *doc 缺压恢复命令
     */
    fun buildCellUnderVoltageRecoverCommand(millivolts: Int): ByteArray {
        // 初始化命令数组
        val cellVoltRecover = byteArrayOf(
            0xEF.toByte(),
            0x01.toByte(),
            0x90.toByte(),
            0x07.toByte(),
            0x00.toByte(),
            0x0F.toByte(),
            0x00.toByte(),
            0x01.toByte(),  // 开始序号
            0x02.toByte(),  //结束序号
            0x00.toByte(), // 恢复阈值
            0x00.toByte(), // 阈值
            0x00.toByte(),//校验和
            0x00.toByte(),//校验和
            0x16.toByte()
        )
        // The same two-byte millivolt encoding as the threshold frame; only the byte at index 5
        // differs.
        cellVoltRecover[9] = (millivolts shr 8).toByte()  //高八位
        cellVoltRecover[10] = (millivolts and 0xFF).toByte()
        //计算校验和, 返回完整的命令字节数组
        return BmsBusModelCommandTB.computeChecksum(cellVoltRecover)
    }

    /**
     *doc 缺压持续时间命令
     */
    fun buildCellUnderVoltageDurationCommand(seconds: Int): ByteArray {
        // 初始化命令数组 持续时间
        val cellVoltDuration = byteArrayOf(
            0xEF.toByte(),
            0x01.toByte(),
            0x90.toByte(),
            0x07.toByte(),
            0x00.toByte(),
            0x10.toByte(),// 持续时间
            0x00.toByte(),
            0x01.toByte(),  // 开始序号
            0x02.toByte(),  //结束序号
            0x00.toByte(), //阈值 持续时间
            0x00.toByte(), // 阈值
            0x00.toByte(),//校验和
            0x00.toByte(),//校验和
            0x16.toByte()
        )
        // 持续时间以0.5秒为单位发送
        val durationHex = seconds*2
        // 0.5-second units: 5 s becomes 10 = 0x000A, which writes 00 0A. Inputs above 32767 s
        // exceed the two bytes.
        cellVoltDuration[9] = (durationHex shr 8).toByte()  //高八位
        cellVoltDuration[10] = (durationHex and 0xFF).toByte()
        //计算校验和, 返回完整的命令字节数组
        return BmsBusModelCommandTB.computeChecksum(cellVoltDuration)
    }

    /**
    设置过压保护阈值: 0x04
    设置恢复阈值: 阈值< 过压阈值
    设置过压持续时间
     */

    fun buildCellOverVoltageThresholdCommand(millivolts: Int): ByteArray {
        // 初始化命令数组
        val cellVoltOver = byteArrayOf(
            0xEF.toByte(),
            0x01.toByte(),
            0x90.toByte(),
            0x07.toByte(),
            0x00.toByte(),
            0x04.toByte(),
            0x00.toByte(),
            0x01.toByte(),  // 开始序号
            0x02.toByte(),  //结束序号
            0x00.toByte(), // 阈值
            0x00.toByte(), // 阈值
            0x00.toByte(),//校验和
            0x00.toByte(),//校验和
            0x16.toByte()
        )
        // Example: 3650 mV = 0x0E42 gives 0E 42.
        cellVoltOver[9] = (millivolts shr 8).toByte()  //高八位
        cellVoltOver[10] = (millivolts and 0xFF).toByte() // 低八位
        //计算校验和, 返回完整的命令字节数组
        return BmsBusModelCommandTB.computeChecksum(cellVoltOver)
    }

    /**
     *doc 过压恢复命令
     */
    fun buildCellOverVoltageRecoverCommand(millivolts: Int): ByteArray {
        // 初始化命令数组
        val cellVoltOver = byteArrayOf(
            0xEF.toByte(),
            0x01.toByte(),
            0x90.toByte(),
            0x07.toByte(),
            0x00.toByte(),
            0x05.toByte(),
            0x00.toByte(),
            0x01.toByte(),  // 开始序号
            0x02.toByte(),  //结束序号
            0x00.toByte(), // 恢复阈值
            0x00.toByte(), // 阈值
            0x00.toByte(),//校验和
            0x00.toByte(),//校验和
            0x16.toByte()
        )
        // The same encoding as the over-voltage threshold, sent with 0x05 at index 5.
        cellVoltOver[9] = (millivolts shr 8).toByte()  //高八位
        cellVoltOver[10] = (millivolts and 0xFF).toByte()
        //计算校验和, 返回完整的命令字节数组
        return BmsBusModelCommandTB.computeChecksum(cellVoltOver)
    }

    /**
     *doc 更新过压持续时间命令
     */
    fun buildCellOverVoltageDurationCommand(seconds: Int): ByteArray {
        // 初始化命令数组 持续时间
        val cellVoltOver = byteArrayOf(
            0xEF.toByte(),
            0x01.toByte(),
            0x90.toByte(),
            0x07.toByte(),
            0x00.toByte(),
            0x06.toByte(),// 持续时间
            0x00.toByte(),
            0x01.toByte(),  // 开始序号
            0x02.toByte(),  //结束序号
            0x00.toByte(), //阈值 持续时间
            0x00.toByte(), // 阈值
            0x00.toByte(),//校验和
            0x00.toByte(),//校验和
            0x16.toByte()
        )
        // 持续时间以0.5秒为单位发送
        val durationHex = seconds * 2
        // Doubled like the under-voltage duration. For example, 3 s becomes 6, which writes 00 06.
        cellVoltOver[9] = (durationHex shr 8).toByte()  //高八位
        cellVoltOver[10] = (durationHex and 0xFF).toByte()
        //计算校验和, 返回完整的命令字节数组
        return BmsBusModelCommandTB.computeChecksum(cellVoltOver)
    }

    // doc 构建传输对象
    fun formatTowerBmsBusModelItem(data: ByteArray, name: String="电压阈值配置") =
        TowerBmsBusModelItem(
            name,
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

    /**
     * Each value selects exactly one builder and display name in markVoltageComdTB.
     */
    enum class CellVoltageCommandType {
        UNDER_VOLTAGE_THRESHOLD,
        UNDER_VOLTAGE_RECOVER,
        UNDER_VOLTAGE_DURATION,
        OVER_VOLTAGE_THRESHOLD,
        OVER_VOLTAGE_RECOVER,
        OVER_VOLTAGE_DURATION

    }

    /**
     * The input is passed as is: millivolts for the threshold and recover types, seconds for the
     * duration types.
     */
    fun markVoltageComdTB(code: CellVoltageCommandType, input: Int): TowerBmsBusModelItem? {
        try {
            val ret = when (code) {
                // Each branch builds the frame and then attaches the display name for that
                // setting.
                CellVoltageCommandType.UNDER_VOLTAGE_THRESHOLD -> {
                    val cmd = buildCellUnderVoltageThresholdCommand(input) ?: return null
                    formatTowerBmsBusModelItem(cmd, name = "欠压保护阈值")
                }

                CellVoltageCommandType.UNDER_VOLTAGE_RECOVER -> {
                    val cmd = buildCellUnderVoltageRecoverCommand(input) ?: return null
                    formatTowerBmsBusModelItem(cmd, name = "欠压恢复阈值")
                }

                CellVoltageCommandType.UNDER_VOLTAGE_DURATION -> {
                    val cmd = buildCellUnderVoltageDurationCommand(input) ?: return null
                    formatTowerBmsBusModelItem(cmd, name = "欠压持续时间")
                }
                CellVoltageCommandType.OVER_VOLTAGE_THRESHOLD -> {
                    val cmd = buildCellOverVoltageThresholdCommand(input) ?: return null
                    formatTowerBmsBusModelItem(cmd, name = "过压保护阈值")
                }
                CellVoltageCommandType.OVER_VOLTAGE_RECOVER -> {
                    val cmd = buildCellOverVoltageRecoverCommand(input) ?: return null
                    formatTowerBmsBusModelItem(cmd, name = "过压恢复阈值")
                }

                CellVoltageCommandType.OVER_VOLTAGE_DURATION -> {
                    val cmd = buildCellOverVoltageDurationCommand(input) ?: return null
                    formatTowerBmsBusModelItem(cmd, name = "过压持续时间")
                }
            }
            return ret
        } catch (e: Throwable) {
            XLog.e("markCurrentComdTB", e)
        }

        return null

    }
}
