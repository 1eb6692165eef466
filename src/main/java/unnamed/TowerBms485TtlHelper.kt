/*
 * Decodes binary frames from a battery management system read over RS-485/TTL. getRs485DataType
 * classifies a frame by its first three bytes, and the caller then passes it to the matching
 * format or parse function. Those functions turn big-endian fields at fixed byte offsets, or the
 * frame's hex text split into 2-byte words, into switch-state labels, analog readings, capacities,
 * thresholds or a serial number. Several of them check the Modbus CRC16 first, but only while the
 * error-data-elimination config flag is on. All state is read-only companion data, so calls need
 * no set-up and no fixed order.
 */
package unnamed

import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.round
import kotlin.math.abs

class TowerBms485TtlHelper {
    /**
     * Every member lives in the companion object, so callers use it through the class name without
     * creating an instance.
     */
    companion object {

        /**
         * Keys are 3-byte frame prefixes. ByteArray equality is by identity, so a plain map get
         * with a new array never matches; getRs485DataType scans the entries with contentEquals
         * instead.
         */
        val headerMap: Map<ByteArray, Rs485HeaderType> = mapOf(
            byteArrayOf(0x01, 0x03, 0x1A) to Rs485HeaderType.RS_DEVICE_SN_NAME,
            byteArrayOf(0x01, 0x03, 0x3A) to Rs485HeaderType.RS_ANALOG,
            byteArrayOf(0x01, 0x01, 0x07) to Rs485HeaderType.RS_SWITCHING,
            byteArrayOf(0xEF.toByte(), 0x01, 0xCA.toByte()) to Rs485HeaderType.RE_CAPACITIES,
            byteArrayOf(0xEF.toByte(), 0x01, 0x83.toByte()) to Rs485HeaderType.RE_THRESHOLD_CONFIG,
            byteArrayOf(0x01, 0x03, 0x3C) to Rs485HeaderType.RS_ANALOG_C2
        )

        /**
         * parseCurrentC3 always passes an empty string as direction, so only value carries
         * information.
         */
        data class CurrentInfo(val direction: String, val value: Double)

        /**
         * Seven rows of eight labels. The row is the index of a data byte in a switching frame,
         * and the column is the bit position with bit 0 first, as formatSwitchQuery reads it.
         */
        private val lookupTableFor8905 = arrayOf(
            arrayOf("省缺", "故障", "充电过流", "放电过流", "短路保护", "充电高温保护", "放电高温保护", "充电低温保护"),
            arrayOf("放电低温保护", "充电MOS损坏", "放电MOS损坏", "内部通讯异常", "#1过充保护", "#2过充保护", "#3过充保护", "#4过充保护"),
            arrayOf("#5过充保护", "#6过充保护", "#7过充保护", "#8过充保护", "#9过充保护", "#10过充保护", "#11过充保护", "#12过充保护"),
            arrayOf("#13过充保护", "#14过充保护", "#15过充保护", "#16过充保护", "#17过充保护", "#18过充保护", "#19过充保护", "#20过充保护"),
            arrayOf("#1过放保护", "#2过放保护", "#3过放保护", "#4过放保护", "#5过放保护", "#6过放保护", "#7过放保护", "#8过放保护"),
            arrayOf("#9过放保护", "#10过放保护", "#11过放保护", "#12过放保护", "#13过放保护", "#14过放保护", "#15过放保护", "#16过放保护"),
            arrayOf("#17过放保护", "#18过放保护", "#19过放保护", "#20过放保护", "未定义1", "未定义2", "未定义3", "未定义4")
        )

        /**
         * The same bConfig flag as bConfig.isErrorDataElimination, which formatAnalog also reads
         * directly on failure.
         */
        private fun isCrc16Enable() = com.cytador.kkbms.assistant.
            bConfig.isErrorDataElimination

        /**
         * Returns null unless byte 2 equals 0x83, the third byte of the RE_THRESHOLD_CONFIG
         * header. A frame shorter than 66 bytes throws on indexing and also yields null. Every
         * field is a big-endian 16-bit value. The integer limits are kept raw, the recovery
         * voltages are divided by 2, the temperature limits by 100 and the temperature recoveries
         * by 4. For example, bytes 0x01 0x2C at 14–15 give 300 / 2.0 = 150.0.
         */
        fun formatSingerThresholds(dataBytes: ByteArray): SingerThresholds? {
            return try {
                if ((dataBytes[2].toInt() and 0xFF) != 0x83) return null

                val 总电压上限 = ((dataBytes[10].toInt() and 0xFF) * 256) +
                        (dataBytes[11].toInt() and 0xFF)

                val 总电压下限 = ((dataBytes[12].toInt() and 0xFF) * 256) +
                        (dataBytes[13].toInt() and 0xFF)

                val 总电压恢复 = (((dataBytes[14].toInt() and 0xFF) * 256) +
                        (dataBytes[15].toInt() and 0xFF)) / 2.0

                val 单节电压上限 = ((dataBytes[30].toInt() and 0xFF) * 256) +
                        (dataBytes[31].toInt() and 0xFF)

                val 单节电压下限 = ((dataBytes[32].toInt() and 0xFF) * 256) +
                        (dataBytes[33].toInt() and 0xFF)

                val 单节低压恢复 = (((dataBytes[34].toInt() and 0xFF) * 256) +
                        (dataBytes[35].toInt() and 0xFF)) / 2.0

                val 放电高温限值 = (((dataBytes[50].toInt() and 0xFF) * 256) +
                        (dataBytes[51].toInt() and 0xFF)) / 100.0

                val 放电高温恢复 = (((dataBytes[54].toInt() and 0xFF) * 256) +
                        (dataBytes[55].toInt() and 0xFF)) / 4.0

                val 充电高温限值 = (((dataBytes[60].toInt() and 0xFF) * 256) +
                        (dataBytes[61].toInt() and 0xFF)) / 100.0

                val 充电高温恢复 = (((dataBytes[64].toInt() and 0xFF) * 256) +
                        (dataBytes[65].toInt() and 0xFF)) / 4.0

                SingerThresholds(
                    总电压上限,
                    总电压下限,
                    总电压恢复,
                    单节电压上限,
                    单节电压下限,
                    单节低压恢复,
                    放电高温限值,
                    放电高温恢复,
                    充电高温限值,
                    充电高温恢复
                )

            } catch (_: Exception) {
                null
            }
        }

        /*专用模块满电放电容量*/
        fun formatCellCapacities(dataBytes: ByteArray): Pair<Double, Double> {
            // Needs bytes 5 through 12 for the two 4-byte fields, so shorter input gives (0.0,
            // 0.0) rather than an exception.
            if (dataBytes.size < 13) return Pair(0.0, 0.0)
            val fullCap = decodeCapacity(dataBytes, 5)
            val dischargeCap = decodeCapacity(dataBytes, 9)
            return Pair(fullCap, dischargeCap)
        }

        /**
         * Assembles four bytes big-endian as an unsigned 32-bit value held in a Long, then scales
         * by 1000. For example, 00 01 86 A0 gives 100000, which becomes 100.0. An out-of-range
         * offset returns 0.0.
         */
        private fun decodeCapacity(bs: ByteArray, offset: Int): Double {
            return try {
                val value = (
                        ((bs[offset].toLong() and 0xFF) shl 24) or
                                ((bs[offset+1].toLong() and 0xFF) shl 16) or
                                ((bs[offset+2].toLong() and 0xFF) shl 8) or
                                (bs[offset+3].toLong() and 0xFF)
                        )
                value / 1000.0  //转换为Ah
            } catch (_: Exception) {
                0.0
            }
        }

        /*当前开关量信号*/
        fun formatSwitchQuery(byteArray: ByteArray): List<String> {
            val result = ArrayList<String>()
            // An empty list means either a CRC failure while the flag is on or no active,
            // consistent flags.
            if (isCrc16Enable() && !isValidModbusCRC16(byteArray)) return result
            try {
                // Dropping six hex characters skips the three header bytes.
                var hex = hex2str(byteArray)?.substring(6) ?: return result
                val hexList = hex.chunked(2)
                // At least three byte entries are needed, because the last two are the CRC and are
                // cut off on the next line.
                if (hexList.isEmpty() || hexList.size <= 2) return result
                val handled = hexList.subList(0, hexList.size - 2)
                for (index in handled.indices) {
                    val h = handled[index]
                    // byte2bool lists bits most significant first, so flag j is bit 7−j. Using
                    // table[7 − j] maps bit 0 to the first label of the row. For example, 0x01 in
                    // data byte 0 selects lookupTableFor8905[0][0].
                    val bool = byte2bool(h.toInt(16).toByte())
                    if (bool.contains(true)) {
                        bool.forEachIndexed { j, flag ->
                            val table = lookupTableFor8905[index]
                            if (flag && (7 - j) in table.indices) {
                                result.add(table[7 - j])
                            }
                        }
                    }
                }
                // Both the high- and low-temperature protection labels for charging, or both for
                // discharging, count as a contradiction.
                val chargeConflict = result.contains("充电高温保护") && result.contains("充电低温保护")
                val dischargeConflict = result.contains("放电高温保护") && result.contains("放电低温保护")
                for (str in result) {
                    val contain = str.contains("省缺") || str.contains("未定义")
                    // The whole list is discarded if it has 15 or more labels, a contradiction
                    // exists, any placeholder or undefined label is set, or any cell is flagged
                    // both over-charge and over-discharge, which is found by swapping the label
                    // text. Otherwise the loop only continues.
                    if (result.size < 15 && !chargeConflict && !dischargeConflict && !contain &&
                        !(str.contains("过充") && result.contains(str.replace("过充", "过放")))
                    ) continue
                    else {
                        result.clear(); break
                    }
                }

            } catch (_: Exception) {
            }
            return result
        }

        fun formatAnalog(byteArray: ByteArray): Analog? {
            val analog = Analog()
            if (isCrc16Enable() && !isValidModbusCRC16(byteArray)) return null
            try {
                // Words are 4 hex characters, so hexList[k] covers frame bytes 3+2k and 4+2k. A
                // missing word throws and goes to the catch.
                var hex = hex2str(byteArray)?.substring(6) ?: return analog
                val hexList = hex.chunked(4)
                analog.apply {
                    // safeHexToFloat divides by 100, so word 0x0BB8 gives voltage 30.0.
                    voltage = safeHexToFloat(hexList[0])
                    seriesSize = safeHexToInt(hexList[1])
                    soc = safeHexToInt(hexList[2])
                    capacity = safeHexToFloat(hexList[3])
                    dischargeCurrent = safeHexToFloat(hexList[4])
                    chargingCurrent = safeHexToFloat(hexList[5])
                    // A charging word above 3000 raw, as a negative two's-complement value would
                    // be, falls outside 0–30. The same bytes 13–14 are then re-read as a signed
                    // current. For example, 0xFF38 first gives 653.36, and parseCurrentC3 then
                    // gives −2.0.
                    if (chargingCurrent !in 0.0f..30.0f) {
                        chargingCurrent = 0f
                        parseCurrentC3(byteArray)?.let {
                            current = round(it.value).toFloat()
                        }
                    }
                    // A negative current is stored as discharge current offset by 1, and a
                    // positive current replaces the charging current.
                    if (current < 0f) dischargeCurrent = 1f + abs(current)
                    if (current > 0f) chargingCurrent = current
                    if (current in -0.5..0.5 && chargingCurrent in 0.01f..Float.MAX_VALUE) {
                        current = chargingCurrent
                    } else if (current in -0.5..0.5 && chargingCurrent in 0.01f..Float.MAX_VALUE) {
                        current = dischargeCurrent - 1f
                    }
                    // A current of 0.5 or more counts as charging, so small positive noise is
                    // treated as not charging.
                    isCharge = current >= 0.5f
                    tEnv = safeHexToInt(hexList[6])
                    tBat = safeHexToInt(hexList[7])
                    tMos = safeHexToInt(hexList[8])
                    //设置电压
                    hexList.subList(9, hexList.size - 1).forEach {
                        val voltage = safeHexToInt(it)
                        if (voltage in 100..6000) voltageList.add(voltage)
                    }
                    //设置SOH
                    val alternativeSoh = ((byteArray[11].toUByte().toInt() shl 8) or
                            (byteArray[12].toUByte().toInt() and 0xFF)).let {
                        if (it in 1..100) it else 0
                    }
                    soh = alternativeSoh
                }
                // The plausibility ranges are checked only after every field is set. The analog
                // object is returned whether or not it is valid.
                analog.isValid =
                    (analog.soc in 0..100) && (analog.seriesSize in 0..30) && (analog.voltage in 2.0f..120.0f) && (analog.capacity in 0.0f..180.0f)
                analog.isValid
            } catch (_: Exception) {
                // With the flag off, a parse exception still returns the partly filled Analog.
                if (bConfig.isErrorDataElimination) return null
            }
            return analog
        }

        fun formatAnalogC2(byteArray: ByteArray): AnalogC2? {
            val analog = AnalogC2()
            if (isCrc16Enable() && !isValidModbusCRC16(byteArray)) return null
            try {
                // An unreadable frame gives null here, unlike formatAnalog, which returns an empty
                // Analog in that case.
                var hex = hex2str(byteArray)?.substring(6) ?: return null
                val hexList = hex.chunked(4)
                analog.apply {
                    /*CRC16低字节在前*/
                    crc16 = getCrc16Modbus(byteArray)
                    /*电量百分比*/
                    soc = readFixedValue(byteArray, 7)
                    /*总电压*/
                    voltage = readFixedValue(byteArray, 3) / 100f
                    /*SOH*/
                    soh = readFixedValue(byteArray, 11)
                    /*电流*/
                    current = parseCurrent(byteArray, 13).toFloat() / 10f
                    isCharge = current >= 0.5f
                    /*满电容量*/
                    capacity = safeHexToInt(hexList[3]) / 100f
                    /*单体数量*/
                    seriesSize = readFixedValue(byteArray, 5)
                    /*MOS管温度*/
                    tMos = readFixedValue(byteArray, 19)
                    /*环境温度*/
                    tEnv = readFixedValue(byteArray, 15)
                    /*电池最高温度*/
                    tBatHigh = readFixedValue(byteArray, byteArray.size - 4)
                    /*电池最低温度*/
                    tBatLow = readFixedValue(byteArray, 17)
                    /*设置电压*/
                    hexList.subList(9, hexList.size - 2).forEach {
                        val voltage = safeHexToInt(it)
                        if (voltage in 100..6000) voltageList.add(voltage)
                    }
                }
                // Unlike formatAnalog, this also checks that current is within ±150. Any exception
                // makes the function return null.
                analog.isValid =
                    (analog.soc in 0..100) && (analog.seriesSize in 0..30) && (analog.voltage in 2.0f..120.0f) && (analog.capacity in 0.0f..180.0f) && (analog.current in -150.0f..150.0f)
                analog.isValid
                return analog
            } catch (_: Exception) {
            }
            return null
        }

        /*获取电池电流*/
        fun parseCurrentC3(buffer: ByteArray): CurrentInfo? {
            // 最小长度校验：至少15字节
            if (buffer.size < 15 || (buffer[2].toInt() and 0xFF) != 0x3A) {
                return null
            }
            // 提取电流高低字节（13-14位置）
            val high = (buffer[13].toInt() and 0xFF) shl 8
            val low = buffer[14].toInt() and 0xFF
            val rawValue = high or low
            // 计算实际电流值
            val (direction, current) =
                when {
                    // Raw values 1–0x63BF (up to 255.35) are positive. Anything higher is taken as
                    // a two's-complement negative, so 0xFF38 becomes 65336 − 65536 = −200, which
                    // is −2.00.
                    rawValue == 0 -> "" to 0.0
                    rawValue in 1..0x63BF -> "" to rawValue / 100.0
                    else -> "" to (rawValue - 0x10000) / 100.0 // 补码还原负数
                }
            // Formatting to two decimals and parsing back rounds the value.
            return CurrentInfo(direction,
                String.format(
                    "%.2f",
                    current
                ).toDouble())
        }

        /*获取电池电流*/
        fun parseCurrent(bytes: ByteArray, offset: Int): Double {
            // Big-endian signed 16-bit value in tenths. For example, 0xFFF6 gives −10, which
            // becomes −1.0.
            val high = bytes[offset].toInt() and 0xFF
            val low = bytes[offset + 1].toInt() and 0xFF
            val raw = (high shl 8) or low
            val signedValue = if (raw >= 0x8000) raw - 0x10000 else raw // 转为有符号整数
            return signedValue / 10.0
        }

        /**
         * Big-endian unsigned 16-bit value in the range 0–65535. For example, 0x13 0x88 gives
         * 5000. It throws if offset+1 is out of bounds.
         */
        fun readFixedValue(bytes: ByteArray, offset: Int): Int {
            val high = bytes[offset].toInt() and 0xFF
            val low = bytes[offset + 1].toInt() and 0xFF
            return (high shl 8) or low // 固定取2位值
        }

        /**校验 Modbus CRC16 是否有效
         * @param data 完整数据包（含末尾2字节CRC）
         * @return true 校验通过，false 校验失败或错误
         */
        fun isValidModbusCRC16(data: ByteArray): Boolean {
            return try {
                if (data.size < 3) return false
                // 1. 计算数据部分的CRC16（不含末尾2字节CRC）
                var crc = 0xFFFF
                for (i in 0 until data.size - 2) {
                    crc = crc xor (data[i].toInt() and 0xFF)
                    for (bit in 0 until 8) {
                        if ((crc and 0x0001) != 0) {
                            crc = (crc shr 1) xor 0xA001
                        } else {
                            crc = crc shr 1
                        }
                    }
                }
                // 2. 获取数据包末尾的CRC（小端格式）
                val receivedCrc = ((data[data.size - 2].toInt() and 0xFF) or
                        ((data[data.size - 1].toInt() and 0xFF) shl 8))

                // 3. 比较计算值与接收值
                crc == receivedCrc
            } catch (e: Exception) {
                false
            }
        }

        /*格式化设备SN*/
        fun formatDeviceSN(byteArray: ByteArray): String? {
            return try {
                // Checks the CRC whatever the config flag says, unlike the analog and switch
                // parsers.
                if (!isValidModbusCRC16(byteArray)) return null
                // Takes the 13 bytes at indices 3–15 and removes trailing NUL padding after UTF-8
                // decoding.
                val validBytes = byteArray.sliceArray(3..15)
                String(validBytes, Charsets.UTF_8).trimEnd('\u0000')
            } catch (_: Exception) {
                null
            }
        }

        fun hex2str(byteArray: ByteArray): String? {
            return try {
                // Produces two lowercase hex digits per byte, so 0x0A becomes "0a". The parsers
                // rely on this fixed width for their substring and chunk offsets.
                byteArray.joinToString("") { "%02x".format(it) }
            } catch (_: Exception) {
                null
            }
        }

        //16进制转换为字节数组
        fun hexStr(hexString2: String): ByteArray? {
            // Without whitespace in the input, a space is inserted before every pair of
            // characters, so "01A3" becomes " 01 A3". Input that already has spaces is split as it
            // is. Any token that does not parse as hex makes the whole result null.
            val hexString = hexString2.replace("0x", "")
                .let { input ->
                    if (input.contains("\\s".toRegex())) input else input.replace(
                        "(.{2})".toRegex(), " $1"
                    )
                }
            val bis = try {
                hexString.trim().split(
                    "\\s+".toRegex()
                ).map { it.toInt(radix = 16).toByte() }
                    .toByteArray()

            } catch (_: Exception) {
                null
            }
            return bis
        }

        /**
         * Returns eight booleans, most significant bit first, after left-padding the binary
         * string. For example, 0x05 gives "101", then "00000101".
         */
        fun byte2bool(b: Byte): List<Boolean> {
            val bool: List<Boolean>
            try {
                var i = b.toInt() and 0xff; // 先转成整数
                val bStr = Integer.toBinaryString(i)
                val sb = StringBuilder()
                if (bStr.length != 8) {
                    for (j in 0 until 8 - bStr.length) sb.append("0")
                    sb.append(bStr)
                } else sb.append(bStr)
                bool = sb.map { it -> it == '1' }
            } catch (_: Exception) {
                return ArrayList()
            }
            return bool
        }

        fun safeHexToInt(hexStr: String, radix: Int = 16): Int {
            // Input that does not parse returns 0, which cannot be told apart from a real zero
            // word.
            return runCatching { hexStr.toInt(radix) }.getOrDefault(0)
        }

        fun safeHexToDouble(hexStr: String): Double {
            // Scales by 100. For example, "0BB8" gives 3000 and then 30.0. Input that does not
            // parse gives 0.0.
            return runCatching { hexStr.toInt(16).div(100.0) }.getOrDefault(0.0)
        }

        fun safeHexToFloat(hexStr: String): Float {
            return safeHexToDouble(
                hexStr
            ).toFloat()
        }

        /*获取数据类型*/
        fun getRs485DataType(packet: ByteArray): Rs485HeaderType {
            // Frames shorter than three bytes, or with a prefix not in headerMap, are RS_UNKNOWN.
            if (packet.size < 3) return Rs485HeaderType.RS_UNKNOWN
            val header = packet.copyOfRange(0, 3)
            val matchingKey = headerMap.entries.firstOrNull { entry ->
                header.contentEquals(entry.key)
            }
            return matchingKey?.value ?: Rs485HeaderType.RS_UNKNOWN
        }

        /**
         * Uses the same CRC as isValidModbusCRC16, but returns it with its two bytes swapped. For
         * example, CRC 0x1234 comes back as 0x3412, matching the frame's low-byte-first order.
         * Input with fewer than two bytes gives the value for no data.
         */
        fun getCrc16Modbus(input: ByteArray): Long {
            return try {
                var crc = 0xFFFF
                // The frame's own CRC, over the bytes before its two CRC bytes (over all of them it is 0).
                for (b in input.dropLast(2)) {
                    crc = crc xor (b.toInt() and 0xFF)
                    for (i in 0..7) {
                        crc = if ((crc and 0x0001) != 0) {
                            (crc shr 1) xor 0xA001
                        } else {
                            crc shr 1
                        }
                    }
                }
                val lowByte = (crc and 0xFF) shl 8
                val highByte = (crc shr 8) and 0xFF
                ((lowByte or highByte).toLong())
            } catch (e: Exception) {
                0
            }
        }
    }
}
