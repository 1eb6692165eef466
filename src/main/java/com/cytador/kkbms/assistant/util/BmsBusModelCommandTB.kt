/*
 * Builds fixed-layout BMS command frames as byte arrays, wrapping some of them in
 * TowerBmsBusModelItem objects for sending. Each builder starts from a preset frame and writes the
 * caller's value into fixed payload bytes. It then calls computeChecksum, which writes a 16-bit
 * checksum into the two bytes just before the final 0x16 byte. The mark* functions check the input
 * range first and return null when it fails. Otherwise they wrap the finished frame in a
 * TowerBmsBusModelItem with the same fixed constructor arguments.
 */
package com.cytador.kkbms.assistant.util

import com.elvishew.xlog.XLog

object BmsBusModelCommandTB {
    /**
     * doc 计算校验和
     * @param data
     */
    fun computeChecksum(data: ByteArray): ByteArray {
        // With fewer than three bytes the checksum index is negative and the write throws. The
        // error is logged and the array is returned without a checksum.
        try {
            var sum = 0 //校验和
            // The sum starts at index 1, so the leading 0xEF is excluded. It stops before the last
            // three bytes: the two checksum slots and the trailing byte.
            for (i in 1 until data.size - 3) {
                sum += data[i].toInt() and 0xFF
            }
            // Two's complement of the 16-bit sum, so the summed bytes plus the checksum equal 0
            // mod 0x10000. Example: the preset full-charge capacity frame sums to 0x01C2, and
            // 0x10000 - 0x01C2 = 0xFE3E, which matches its preset FE 3E. A sum of 0 gives 0x10000,
            // which writes 00 00.
            sum = 0x10000 - (sum and 0xFFFF)
            // The array is changed in place and the same reference is returned, so callers can
            // ignore the return value.
            data[data.size - 3] = (sum shr 8 and 0xFF).toByte() //校验和高8位
            data[data.size - 2] = (sum and 0xFF).toByte() //校验和低8位
        } catch (e: Throwable) {
            XLog.e("computeChecksum", e)
        }
        return data
    }

    /**
     * doc char转换byte
     */
    fun charToByte(charStr: String): Byte {
        // Only the low 8 bits of the first character are kept. An empty string gives 0.
        return if (charStr.isEmpty()) {
            0
        } else try {
            (charStr[0].code and 0xFF).toByte()
        } catch (e: Throwable) {
            0
        }
    }


    /**
     *  doc 生成蓝牙id 命令
     */
    fun buildBtIdConfirmCommand(setBtId: String): ByteArray? {
        // The value bytes after index 8 are preset, but the code below rewrites them. The final
        // three bytes are the checksum slots and the trailing 0x16.
        val payloadCode: ByteArray = byteArrayOf(
            0xEF.toByte(),
            0x01.toByte(),
            0xBC.toByte(),  // 指令ID（单体设置命令）
            0x25.toByte(),
            0x01.toByte(), //（单体电池 序号）从第n节开始
            0x12.toByte(), //     从第n节结束
            0x00.toByte(), // 指令类型
            0x20.toByte(), // 用户自定义（1～32）
            0x20.toByte(),
            0x42.toByte(),
            0x54.toByte(),
            0x31.toByte(),
            0x30.toByte(),
            0x4B.toByte(),
            0x4B.toByte(),
            0x42.toByte(),
            0x4D.toByte(),
            0x53.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            0xF9.toByte(),
            0x76.toByte(),
            0x16.toByte()
        )

        // The id field is cleared first, then its first `length` bytes are overwritten.
        val stringLength: Int = setBtId.length
        try {
            // Clears indices 9 through 40 (32 bytes) so that a shorter id leaves no preset bytes
            // behind. The 32-character cap in markSetDeviceSN keeps the writes below inside this
            // range.
            payloadCode.fill(0.toByte(), 9, 41)
            var i = 0
            while (i < stringLength) {
                val str: String = setBtId.substring(i, i + 1)
                // Character i goes to index 9 + i. For example, a 5-character id fills indices
                // 9–13 and leaves 14–40 as zero.
                payloadCode[i + 9] = charToByte(str) // 蓝牙dis id 占9
                i++
            }
        } catch (e: Throwable) {
            return null
        }
        // The checksum is computed only after the id bytes are in place, because it covers them.
        return payloadCode.run {
            computeChecksum(this) ?: return null
            this
        }
    }

    /**
     * 电池芯的满充容量设置
     * */
    fun buildCellCapacityConfirm(capacityAh: Double): ByteArray {
        // 初始化命令数组
        val adjustCapacity = byteArrayOf(
            0xEF.toByte(),
            0x01.toByte(),
            0x90.toByte(),
            0x07.toByte(),
            0x00.toByte(),
            0x64.toByte(),
            0x00.toByte(),
            0x01.toByte(),  // 开始序号
            0x02.toByte(),  //结束序号
            0x0B.toByte(), //0x0b = 11 capacity  高八位
            0xB8.toByte(), // capacity 低八位
            0xFE.toByte(),//0xfe
            0x3E.toByte(),//0x3e
            0x16.toByte()
        )

        // 计算容量值并转换为大端序字节
        val capacityInt = Math.round(capacityAh * 100).toInt()
        // Infix calls evaluate left to right, so this is ((capacityInt shr 8) and 0xFFFF) and
        // 0xFF, the high byte. Capacity is sent in 0.01 Ah units rounded to nearest: 30.0 Ah
        // -> 3000 = 0x0BB8 -> 0B B8, the preset value.
        adjustCapacity[9] = (capacityInt shr 8 and 0xFFFF shr 0 and 0xFF).toByte()
        // Low byte of the 0.01 Ah value. The accepted range of 0.1–500 Ah gives 10–50000 (0xC350),
        // which fits in the two bytes.
        adjustCapacity[10] = (capacityInt shr 0 and 0xFF).toByte()

        //计算校验和
        computeChecksum(adjustCapacity)

        // 返回完整的命令字节数组
        return adjustCapacity
    }


    /**
     *doc 动力芯的额定容量设置命令
     */
    fun buildReliCellCapacityConfirm(capacityAh: Double): ByteArray {
        // 初始化命令数组
        val adjustCapacity = byteArrayOf(
            0xEF.toByte(),
            0x01.toByte(),
            0x90.toByte(),
            0x07.toByte(),
            0x00.toByte(),
            0x65.toByte(),
            0x00.toByte(),
            0x01.toByte(),  // 开始序号
            0x02.toByte(),  //结束序号
            0x13.toByte(), // capacity  高八位
            0x88.toByte(), // capacity 低八位
            0xFE.toByte(),//0xfe
            0x65.toByte(),
            0x16.toByte()
        )

        // 计算容量值并转换为大端序字节
        val capacityInt = Math.round(capacityAh * 100).toInt()
        // Same big-endian 0.01 Ah encoding as the full-charge frame. The preset 13 88 is 5000,
        // that is 50.0 Ah, and its preset checksum FE 65 matches that value.
        adjustCapacity[9] = (capacityInt shr 8 and 0xFFFF shr 0 and 0xFF).toByte()
        adjustCapacity[10] = (capacityInt shr 0 and 0xFF).toByte()

        //计算校验和
        computeChecksum(adjustCapacity)

        // 返回完整的命令字节数组
        return adjustCapacity
    }

    /**
     *  doc 动力芯额定容量
     */
    fun markReliCellCapacity(capacityAh: Double): TowerBmsBusModelItem? {
        // Both ends of the range are inclusive. NaN fails the check, so it returns null.
        if (capacityAh in 0.1..500.0) {
            // The lambda is invoked exactly once, in the constructor call below, so this is the
            // same as building the frame directly.
            val item={
               val payloadCode= buildReliCellCapacityConfirm(capacityAh)
                payloadCode
            }
            return TowerBmsBusModelItem(
                "额定容量",
                "any",
                false,
                "TB",
                3,
                item(),
                false,
                "",
                "",
                0,
                "",
                false,
                true
            )
        } else
            return null
    }
    /**
     *  doc 满充容量
     */
    fun markCellCapacity(capacityAh: Double): TowerBmsBusModelItem? {
        // The range check matches markReliCellCapacity, which keeps the 0.01 Ah value within 16
        // bits.
        if (capacityAh in 0.1..500.0) {
            val payloadCode= buildCellCapacityConfirm(capacityAh)
            return TowerBmsBusModelItem(
                "满充容量",
                "any",
                false,
                "TB",
                3,
                payloadCode,
                false,
                "",
                "",
                0,
                "",
                false,
                true
            )
        } else
            return null
    }

    /**
     * doc 构建发送蓝牙id命令数据
     */
    fun markSetDeviceSN(sn: String): TowerBmsBusModelItem? {
        // The regex rejects any character above 0x7F. Every accepted character therefore fits in
        // one byte and charToByte's mask loses nothing. The length of 5–32 fits the 32-byte id
        // field.
        if (sn.length in 5..32 && !sn.contains("[^\\x00-\\x7F]".toRegex())) {
            val payloadCode=buildBtIdConfirmCommand(sn) ?: return null
            // The arguments are identical to the other builders except the seventh, which is true
            // only for this item.
            return TowerBmsBusModelItem(
                "设备号",
                "any",
                false,
                "TB",
                3,
                payloadCode,
                true,
                "",
                "",
                0,
                "",
                false,
                true
            )
        } else
            return null
    }

    /**
     * doc 设置MOS过温
     * [temp] 温度
     * @param temp
     */
    fun markMosOverTempCommand(temp: Int): TowerBmsBusModelItem? {
        // Temperatures outside -50..135 are rejected here, before MosTemperatureCommandBuilder is
        // called. A null frame from that builder also gives null.
        if (temp in -50..135) {
            val item=MosTemperatureCommandBuilder.buildMosOverTemperatureCommandTB(temp) ?: return null
            return TowerBmsBusModelItem(
                "MOS over",
                "any",
                false,
                "TB",
                3,
                item,
                false,
                "",
                "",
                0,
                "",
                false,
                true
            )
        } else
            return null
    }

    /**
     * doc 设置MOS恢复SETMOSRECT_list
     * @param temp
     */
    fun markMosRecoverTempCommand(temp: Int): TowerBmsBusModelItem? {
        // Uses the same range and null handling as markMosOverTempCommand, but calls the recover
        // builder.
        if (temp in -50..135) {
            val item=MosTemperatureCommandBuilder.buildMosRecoverTemperatureCommandTB(temp) ?: return null
            return TowerBmsBusModelItem(
                "MOS recover",
                "any",
                false,
                "TB",
                3,
                item,
                false,
                "",
                "",
                0,
                "",
                false,
                true
            )
        } else
            return null
    }


}
