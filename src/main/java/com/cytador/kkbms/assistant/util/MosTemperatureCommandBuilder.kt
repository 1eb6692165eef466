package com.cytador.kkbms.assistant.util

/**
 * Builds fixed 14-byte frames in which only bytes 9 and 10 carry the temperature.
 */
object MosTemperatureCommandBuilder {

    /**
     * 构建推送 MOS 过温保护值指令
     * 命令：0x4C
     * 协议：0xEF 0x01 0x90 0x07 0x00 0x4C 0x00 0x01 0x02 [温度高字节] [温度低字节] 0xFE 0x78 0x16
     *
     * @param overTempCelsius 需要设置的过温保护温度（摄氏度，如 80）
     * @return 14 字节指令数组，校验失败时返回 null
     */
    fun buildMosOverTemperatureCommandTB(overTempCelsius: Int): ByteArray? {
        // 1. 温度补偿：摄氏度 × 10 + 2731（单位 0.1K）
        val compensatedTemp = (overTempCelsius * 10) + 2731

        // 2. 构建 14 字节的基础数组
        // EF 01 90 07 00 4C 00 01 02 [温度MSB] [温度LSB] FE 78 16

        val cmd = byteArrayOf(
            0xEF.toByte(), 0x01.toByte(),
            0x90.toByte(), 0x07.toByte(),
            0x00.toByte(), 0x4C.toByte(),       // 指令码 (过温保护)
            0x00.toByte(), 0x01.toByte(),
            0x02.toByte(), 0x00.toByte(),       // [9] 温度MSB
            0x00.toByte(), 0xFE.toByte(),       // [10] 温度LSB
            0x78.toByte(), 0x16.toByte()
        )

        // 3. 填入参数
        cmd[9] = ((compensatedTemp shr 8) and 0xFF).toByte()
        // Only the low 16 bits are kept, so results above 65535 or below zero wrap. For example,
        // -274 °C gives -9, which is sent as 0xFF 0xF7.
        cmd[10] = (compensatedTemp and 0xFF).toByte()

        // 4. 校验失败则返回 null，否则返回指令数组
        if (BmsBusModelCommandTB.computeChecksum(cmd) == null) {
            // Only whether computeChecksum returns null is used here. On success the value
            // returned is cmd as filled above, not the checksum result.
            return null
        }
        return cmd
    }

    /**
     * 构建推送 MOS 恢复温度值指令
     * 命令：0x4D
     * 协议：0xEF 0x01 0x90 0x07 0x00 0x4D 0x00 0x01 0x02 [温度高字节] [温度低字节] 0xFF 0x08 0x16
     *
     * @param recoverTempCelsius 需要设置的恢复保护温度（摄氏度，如 80）
     * @return 校验和计算的结果，失败时为 null
     */
    fun buildMosRecoverTemperatureCommandTB(recoverTempCelsius: Int): ByteArray? {
        // 1. 温度补偿：摄氏度 × 10 + 2731（单位 0.1K）
        val compensatedTemp = (recoverTempCelsius * 10) + 2731

        // 2. 构建 14 字节的基础数组
        // EF 01 90 07 00 4D 00 01 02 [温度MSB] [温度LSB] FF 08 16

        val cmd = byteArrayOf(
            0xEF.toByte(), 0x01.toByte(),
            0x90.toByte(), 0x07.toByte(),
            0x00.toByte(), 0x4D.toByte(),       // 指令码 (恢复温度)
            0x00.toByte(), 0x01.toByte(),
            0x02.toByte(), 0x00.toByte(),       // [9] 温度MSB
            0x00.toByte(), 0xFF.toByte(),       // [10] 温度LSB
            0x08.toByte(), 0x16.toByte()
        )

        // 3. 填入参数
        cmd[9] = ((compensatedTemp shr 8) and 0xFF).toByte()
        // Unlike the over-temperature builder, this function returns whatever computeChecksum
        // returns, so its null reaches the caller.
        cmd[10] = (compensatedTemp and 0xFF).toByte()

        // 4. 生成校验和
        return BmsBusModelCommandTB.computeChecksum(cmd)
    }
}
