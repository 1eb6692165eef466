/*
 * Decodes raw battery-management payloads, each passed in as a ByteArray, into a ChBatteryData
 * snapshot, maps from index to value, lists of protection or balancing labels, and a
 * Battery8909Data record. Every bit-field payload follows the same path. Each byte becomes two hex
 * digits, hexToBin turns one byte's pair into an 8-bit string, and getBin maps the set bits,
 * lowest first, onto one row of the label tables held here. When bConfig.isErrorDataElimination is
 * true, the label parsers throw away a whole result that looks implausible and return an empty
 * list. Most parsers catch their own exceptions and fall back to empty or default results, and the
 * object holds no state besides its label tables.
 */
package com.cytador.kkbms.assistant.util.TowerBms

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import kotlin.math.roundToInt

object BmsStoreHelper {

    /**
     * Indexed directly by byte 14 of an 8902 payload. A byte value past the last entry yields null
     * through getOrNull rather than an exception.
     */
    val batteryWarnings = listOf(
        "状态健康",
        "欠压保护",
        "过压保护",
        "放电过流保护",
        "充电过流保护",
        "短路保护",
        "低温保护",
        "高温保护",
        "MOS异常",
        "电芯压差大保护",
        "电池均衡中"
    )

    /**
     * Indexed by byte 0 of an 8902 payload. Values 0 to 4 map here, and anything larger gives a
     * null status.
     */
    val batteryStates = listOf(
        "电池移动中",
        "电池静置中",
        "电池存储状态",
        "常规休眠状态",
        "深度休眠状态",
    )

    /**
     * Indexed by byte 8 of an 8902 payload. parseBattery8902Data sets charging when the chosen
     * label contains 充电, which matches both 充电中 and 充电器在位.
     */
    val batteryControlStates = listOf(
        "放电中",
        "充电中",
        "负载在位",
        "充电器在位",
        "空载状态",
    )

    // 0 ~ 7 bit
    val lookupTableFor8906 = arrayOf(
        arrayOf(
            "#21过放保护",
            "#22过放保护",
            "#23过放保护",
            "#24过放保护",
            "#25过放保护",
            "#26过放保护",
            "#27过放保护",
            "#28过放保护"
        ),

        arrayOf(
            "#29过放保护",
            "#30过放保护",
            "#8906信号预留2-1",
            "#8906信号预留2-2",
            "#8906信号预留2-3",
            "#8906信号预留2-4",
            "#8906信号预留2-5",
            "#8906信号预留2-6"
        ),

        arrayOf(
            "#21过充保护",
            "#22过充保护",
            "#23过充保护",
            "#24过充保护",
            "#25过充保护",
            "#26过充保护",
            "#27过充保护",
            "#28过充保护"
        ),

        arrayOf(
            "#29过充保护",
            "#30过充保护",
            "#8906信号预留4-2",
            "#8906信号预留4-3",
            "#8906信号预留4-4",
            "#8906信号预留4-5",
            "#8906信号预留4-6",
            "#8906信号预留4-7"
        ),

        arrayOf(
            "电芯压差过大保护",
            "总电压过压保护",
            "总电压欠压保护",
            "超高温保护",
            "MOS高温保护",
            "环境低温保护",
            "环境高温保护",
            "电芯失效"
        ),

        arrayOf(
            "放电限流告警",
            "GSM信号异常",
            "GPS信号异常",
            "电池丢失告警",
            "#8906信号预留6-4",
            "#8906信号预留6-5",
            "#8906信号预留6-6",
            "#8906信号预留6-7"
        ),
    )

    // 0 ~ 7 bit
    val lookupTableFor8905 = arrayOf(
        arrayOf("省缺", "故障", "充电过流", "放电过流", "短路保护", "充电高温保护", "放电高温保护", "充电低温保护"),
        arrayOf("放电低温保护", "充电MOS损坏", "放电MOS损坏", "内部通讯异常", "#1过充保护", "#2过充保护", "#3过充保护", "#4过充保护"),
        arrayOf("#5过充保护", "#6过充保护", "#7过充保护", "#8过充保护", "#9过充保护", "#10过充保护", "#11过充保护", "#12过充保护"),
        arrayOf("#13过充保护", "#14过充保护", "#15过充保护", "#16过充保护", "#17过充保护", "#18过充保护", "#19过充保护", "#20过充保护"),
        arrayOf("#1过放保护", "#2过放保护", "#3过放保护", "#4过放保护", "#5过放保护", "#6过放保护", "#7过放保护", "#8过放保护"),
        arrayOf("#9过放保护", "#10过放保护", "#11过放保护", "#12过放保护", "#13过放保护", "#14过放保护", "#15过放保护", "#16过放保护"),
        arrayOf("#17过放保护", "#18过放保护", "#19过放保护", "#20过放保护", "未定义1", "未定义2", "未定义3", "未定义4"),
    )

    // 是否属于8905错误位
    fun is8905Keys(key: String): Boolean {
        // Compares whole labels across every 8905 row and returns true on the first hit, so
        // #21过充保护 never matches a #2 entry. No label appears in both tables, so for strings from
        // these tables at most one of the two checks is true.
        lookupTableFor8905.forEach { keys ->
            if (key in keys) {
                return true
            }
        }
        return false
    }

    //  是否属于8906错误位
    fun is8906Keys(key: String): Boolean {
        // Same exact-match scan as is8905Keys, over the six 8906 rows.
        lookupTableFor8906.forEach { keys ->
            if (key in keys) {
                return true
            }
        }
        return false
    }

    /**
     * Decodes the fixed 15-byte 8902 status frame. Bytes after index 14 are ignored, apart from
     * the whole array being kept in data. Multi-byte values are big-endian and are read through
     * the UByte view, so each byte is 0..255 before shifting.
     */
    fun parseBattery8902Data(data: ByteArray): ChBatteryData {
        val ubytes = data.asUByteArray()
        // A frame shorter than 15 bytes yields a default ChBatteryData instead of failing on the
        // first out-of-range read.
        if (ubytes.size < 15) return ChBatteryData()
        val chBatteryData = ChBatteryData()
        try {
            chBatteryData.btStatus = batteryStates.getOrNull(ubytes[0].toInt())
            // Unsigned 16-bit count of hundredths: bytes 0x14 0xB4 give 5300, i.e. 53.0.
            chBatteryData.voltage = ((ubytes[1].toInt() shl 8) or ubytes[2].toInt()) / 100.0
            val current16bit = ((ubytes[3].toInt() shl 8) or ubytes[4].toInt())
            // Reinterprets the 16-bit value as two's complement, so 0xFF38 (65336) becomes -200.
            val signedCurrent16bit = if (current16bit >= 0x8000) (current16bit - 0x10000) else current16bit
            // The sign is flipped after scaling: -200 becomes -2.0 and then 2.0, while a positive
            // raw value ends up negative.
            chBatteryData.current = (signedCurrent16bit / 100.0).toDouble() * -1
            chBatteryData.soc = ubytes[5]
            chBatteryData.soh = ubytes[6]
            chBatteryData.speed = ubytes[7]
            chBatteryData.btControl = batteryControlStates.getOrNull(ubytes[8].toInt())
            // Bytes 9 to 13 are each signed 8-bit values: 0xF6 (246) becomes -10, and 0x19 stays
            // 25.
            chBatteryData.tMos =
                if (ubytes[9].toInt() > 127) ubytes[9].toInt() - 256 else ubytes[9].toInt()
            chBatteryData.tCellLow =
                if (ubytes[10].toInt() > 127) ubytes[10].toInt() - 256 else ubytes[10].toInt()
            chBatteryData.tCellHigh =
                if (ubytes[11].toInt() > 127) ubytes[11].toInt() - 256 else ubytes[11].toInt()
            chBatteryData.tEnv =
                if (ubytes[12].toInt() > 127) ubytes[12].toInt() - 256 else ubytes[12].toInt()
            chBatteryData.cellDiff =
                if (ubytes[13].toInt() > 127) ubytes[13].toInt() - 256 else ubytes[13].toInt()
            chBatteryData.bmsWarning = batteryWarnings.getOrNull(ubytes[14].toInt())
            // Must run after voltage and current are set. It rounds their product to two decimals,
            // e.g. 53.0 × 2.0 gives 106.0.
            chBatteryData.power =
                (chBatteryData.voltage * chBatteryData.current * 100).roundToInt() / 100.0

            chBatteryData.charging = false
            if (chBatteryData.btControl?.contains("充电") == true) {
                chBatteryData.charging = true
            }
            // Stores the caller's array reference itself, so later writes to that array show
            // through chBatteryData.data.
            chBatteryData.data = data
        } catch (e: Exception) {
        }
        // If anything above throws, the fields set so far are kept and the object is still
        // returned.
        return chBatteryData
    }

    // 每两字节一个值，序号从1开始，高字节为0xFF时跳过
    fun parseBattery8903Data(binaryData: ByteArray): Map<Int, Int> {
        val resultMap = mutableMapOf<Int, Int>()
        try {
            // Walks whole byte pairs only. With an odd length the last byte is dropped, and an
            // empty or one-byte array yields an empty map.
            for (i in 0 until binaryData.size - 1 step 2) {
                // A 0xFF high byte marks an absent slot, but it still uses up its index, so
                // numbering stays positional: in FF FF 0C E4 the value lands at key 2.
                if ((binaryData[i].toInt() and 0xFF) == 0xFF) {
                    continue
                }
                val index = i / 2 + 1
                // The high byte is not masked, so high bytes 0x80 to 0xFE come out sign-extended.
                // For example, 0x0C 0xE4 gives 3300, but 0x80 0x00 gives -32768.
                val value = (binaryData[i].toInt() shl 8) or (binaryData[i + 1].toInt() and 0xFF)
                resultMap[index] = value
            }
        } catch (e: Exception) {

        }
        return resultMap
    }

    // 每两字节一个值，序号从11开始，高字节为0xFF时跳过
    fun parseBattery8904Data(byteArray: ByteArray): Map<Int, Int> {
        val resultMap = mutableMapOf<Int, Int>()
        try {
            for (i in 0 until byteArray.size - 1 step 2) {
                if ((byteArray[i].toInt() and 0xFF) == 0xFF) {
                    continue
                }
                // Pair n is stored under key n + 10, so the first pair is key 11. Skipping and
                // value decoding match parseBattery8903Data.
                val index = i / 2 + 11
                val value = (byteArray[i].toInt() shl 8) or (byteArray[i + 1].toInt() and 0xFF)
                resultMap[index] = value
            }
        } catch (e: Exception) {

        }
        return resultMap
    }

    // 保护与故障告警
    fun parseBattery8905Data(byteArray: ByteArray): List<String> {
        val listErrors = mutableListOf<String>()
        try {
            // Each byte becomes two lowercase hex digits, so hex positions 2k..2k+2 hold byte k.
            val hexStr = byteArray.joinToString("") { "%02x".format(it) }

            // Only payloads of at most 8 bytes are decoded. A longer one skips this block and
            // returns an empty list. A shorter one makes substring throw, and the catch turns that
            // into an empty list.
            if (hexStr.length <= 16) {
                // Byte 0 is never read. Bytes 1 to 7 map to table rows 0 to 6 in order, because
                // mapOf keeps insertion order.
                val indexMap = mapOf(
                    0 to arrayOf(2, 4),
                    1 to arrayOf(4, 6),
                    2 to arrayOf(6, 8),
                    3 to arrayOf(8, 10),
                    4 to arrayOf(10, 12),
                    5 to arrayOf(12, 14),
                    6 to arrayOf(14, 16)
                )
                // For each byte, a set bit k adds label k of its row. For example, byte 1 = 0x06
                // sets bits 1 and 2 and adds 故障 and 充电过流.
                indexMap.forEach { (index, offset) ->
                    val chunkHex = hexStr.substring(offset[0], offset[1])
                    // 二进制解析，并添加到结果中
                    listErrors += getBin(hexToBin(chunkHex), lookupTableFor8905[index].toList()).errors
                }
                // With elimination on, the whole result is dropped in any of these cases: it has
                // 15 or more labels, it reports both high and low temperature for discharge or for
                // charge, or it contains a 省缺 or 未定义n placeholder.
                if (bConfig.isErrorDataElimination) {
                    //放电高低温同时出现
                    val isDDSensorErrLow = "放电低温保护" in listErrors && "放电高温保护" in listErrors
                    //充电高低温同时出现
                    val isCDSensorErrLow = "充电低温保护" in listErrors && "充电高温保护" in listErrors

                    // The condition sits inside the loop, so it is only tested when at least one
                    // label was found; an empty list is returned unchanged.
                    for (errItem in listErrors) {
                        val isMissing = "省缺" in errItem || "未定义" in errItem
                        if (listErrors.size >= 15 || isDDSensorErrLow || isCDSensorErrLow || isMissing) {
                            return emptyList()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }
        return listErrors
    }

    /**
     * Decodes the 8906 protection bit field the same way as parseBattery8905Data, but with six
     * label rows and its own plausibility filter.
     */
    fun parseBattery8906Data(byteArray: ByteArray): List<String> {
        val listErrors = mutableListOf<String>()
        try {
            val hexStr = byteArray.joinToString("") { "%02x".format(it) }

            // Hex length is always even, so this accepts at most 7 bytes. Fewer than 7 bytes make
            // substring throw, and the catch returns an empty list.
            if (hexStr.length <= 15) {
                // The first byte is skipped, and bytes 1 to 6 map to table rows 0 to 5, one byte
                // per row.
                val ret0 = getBin(hexToBin(hexStr.substring(2, 4)), lookupTableFor8906[0].toList())
                val ret1 = getBin(hexToBin(hexStr.substring(4, 6)), lookupTableFor8906[1].toList())
                val ret2 = getBin(hexToBin(hexStr.substring(6, 8)), lookupTableFor8906[2].toList())
                val ret3 = getBin(hexToBin(hexStr.substring(8, 10)), lookupTableFor8906[3].toList())
                val ret4 = getBin(hexToBin(hexStr.substring(10, 12)), lookupTableFor8906[4].toList())
                val ret5 = getBin(hexToBin(hexStr.substring(12, 14)), lookupTableFor8906[5].toList())

                listErrors.addAll(ret0.errors)
                listErrors.addAll(ret1.errors)
                listErrors.addAll(ret2.errors)
                listErrors.addAll(ret3.errors)
                listErrors.addAll(ret4.errors)
                listErrors.addAll(ret5.errors)
                // With elimination on, the whole result is discarded in any of these cases: it has
                // a 信号预留 or 未定义 label, it has both 环境高温保护 and 环境低温保护, or it has 15 or more labels.
                if (bConfig.isErrorDataElimination) {
                    for (errItem in listErrors) {
                        val isPrefix6906 = errItem.contains("信号预留") || errItem.contains("未定义")
                        val isPrefix6906Err = "环境高温保护" in listErrors && "环境低温保护" in listErrors
                        if (isPrefix6906 || isPrefix6906Err || listErrors.size >= 15) {
                            return emptyList()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }
        return listErrors
    }

    // 每两字节一个值，序号从1开始，高字节为0xFF时跳过
    fun parseBattery8907Data(byteArray: ByteArray): Map<Int, Int> {
        val resultMap = mutableMapOf<Int, Int>()
        val lastIndex = byteArray.size - 1
        // Same pairing, skipping, numbering and sign behaviour as parseBattery8903Data, but with
        // no try block. The loop bound keeps i + 1 inside the array, so indexing cannot fail.
        for (i in 0 until lastIndex step 2) {
            if ((byteArray[i].toInt() and 0xFF) == 0xFF) {
                continue
            }
            val index = i / 2 + 1
            val value = (byteArray[i].toInt() shl 8) or (byteArray[i + 1].toInt() and 0xFF)
            resultMap[index] = value
        }
        return resultMap
    }

    // 8908 平衡状态信息
    fun parseBattery8908DataStr(byteArray: ByteArray): List<String> {
        // 单体均衡状态
        var listBalanceState = listOf<String>()
        // Payloads shorter than 5 bytes fail in substring and end in the catch below with an empty
        // list.
        try {
            val strArr = mutableListOf<String>()
            val hexStr = byteArray.joinToString("") { "%02x".format(it) }
            // A hex string containing 0700000000000000 anywhere returns the empty list without
            // decoding. Otherwise bytes 1 to 4 are decoded, low bit first, as cells 1–8, 9–16,
            // 17–24 and 25–30.
            if (!hexStr.contains("0700000000000000")) {
                // 二进制解析，并添加到结果中
                strArr += getBin(
                    hexToBin(hexStr.substring(2, 4)),
                    listOf(
                        "单体均衡状态 1",
                        "单体均衡状态 2",
                        "单体均衡状态 3",
                        "单体均衡状态 4",
                        "单体均衡状态 5",
                        "单体均衡状态 6",
                        "单体均衡状态 7",
                        "单体均衡状态 8"
                    )
                ).errors
                // 二进制解析，并添加到结果中
                strArr += getBin(
                    hexToBin(hexStr.substring(4, 6)),
                    listOf(
                        "单体均衡状态 9",
                        "单体均衡状态 10",
                        "单体均衡状态 11",
                        "单体均衡状态 12",
                        "单体均衡状态 13",
                        "单体均衡状态 14",
                        "单体均衡状态 15",
                        "单体均衡状态 16"
                    )
                ).errors
                // Byte 3 continues the numbering, so bit 0 of byte 3 is cell 17.
                strArr += getBin(
                    hexToBin(hexStr.substring(6, 8)),
                    listOf(
                        "单体均衡状态 17",
                        "单体均衡状态 18",
                        "单体均衡状态 19",
                        "单体均衡状态 20",
                        "单体均衡状态 21",
                        "单体均衡状态 22",
                        "单体均衡状态 23",
                        "单体均衡状态 24"
                    )
                ).errors
                // Byte 4 labels only bits 0 to 5, as cells 25 to 30. Bits 6 and 7 map to empty
                // strings, so setting either puts an empty label into the result.
                strArr += getBin(
                    hexToBin(hexStr.substring(8, 10)),
                    listOf(
                        "单体均衡状态 25",
                        "单体均衡状态 26",
                        "单体均衡状态 27",
                        "单体均衡状态 28",
                        "单体均衡状态 29",
                        "单体均衡状态 30",
                        "",
                        ""
                    )
                ).errors
                listBalanceState = strArr.toList()
                // Read whether or not elimination is on, but used only by the check below.
                val serialJoinSize = BmsInfoMainConfig.device.seriesJoinSize
                // Example: with seriesJoinSize 16 the limit is 15, so 15 or more balancing cells
                // empty the result. With seriesJoinSize 0 or below the limit is also 15.
                if (bConfig.isErrorDataElimination) {
                    // 含空标签或数量达到 串数 - 1（串数未设置时为15）则视为无效
                    if ("" in listBalanceState || listBalanceState.size >= (serialJoinSize.takeIf { it > 0 }?.minus(1) ?: 15)) {
                        return emptyList()
                    }
                }
            }
        } catch (e: Exception) {
            return emptyList()
        }
        return listBalanceState
    }

    /**
     * 过滤无效数据
     * 解析8908数据：均衡中的单体序号
     *
     * @param byteArray 原始字节数组
     * @return 过滤后的均衡状态
     */
    fun parseBattery8908Data(byteArray: ByteArray): List<Int> {
        // Takes the labels already filtered by parseBattery8908DataStr and pulls a cell number out
        // of each one, keeping bit order.
        val match = mutableListOf<Int>()
        val list = parseBattery8908DataStr(byteArray)
        for (item in list) {
            // Requires at least one character before a digit, so empty labels are skipped, while
            // 单体均衡状态 12 passes.
            if (".+\\d+".toRegex().containsMatchIn(item)) {
                // 只保留数字和小数点
                val removeNumStr = item.replace("[^\\d.]".toRegex(), "")
                // For 单体均衡状态 12 the stripped text is 12, which becomes the integer 12.
                if (removeNumStr.isNotEmpty()) {
                    // 不能转换视为无效
                    val intVal = removeNumStr.toIntOrNull() ?: return match
                    match.add(intVal)
                }
            }
        }
        // The normal path returns a read-only copy.
        return match.toList()
    }

    /**
     * Mutable holder for a decoded 8909 frame. Its defaults (未知, -1, 0.0) are what
     * ParseBattery8909Data returns for null, empty or failing input.
     */
    data class Battery8909Data(
        //容量
        var capacity: Double = 0.0,
        //充电开关标志位
        var chargeSwitchFlag: String = "未知",
        //放电开关标志位
        var dischargeSwitchFlag: String = "未知",
        //预充开关信号反馈
        var prechargeSwitchFlag: String = "未知",
        //电池版本
        var batteryVersion: Int = -1,
        //充电请求电流
        var chargingCurrentRequest: Double = 0.0,
        //充电请求电压 0.01
        var chargingVoltageRequest: Double = 0.0,
        //可充电标志位
        var chargeFlag: String = "未知",
        //快充电电流请求
        var quickChargeCurrentRequest: Double = 0.0,
        //快充电电压请求
        var quickChargeVoltageRequest: Double = 0.0,
        //快充电允许标志位
        var quickChargeFlagString: String = "未知",
        //原始数据
        var rawHexData: String = "",
        //放电电流请求
        var dischargeCurrentRequest: Double = 0.0,
        //校准状态
        var calibrationStatus: String = "未知",
    ) {
        /**
         * These switch helpers are true only when the flag text contains 正常. ParseBattery8909Data
         * writes 正常 for a 1 bit or a missing byte and 断开 for a 0 bit, and the default 未知 gives
         * false.
         */
        fun isPrechargeSwitchFlag(): Boolean {
            return prechargeSwitchFlag.contains("正常")
        }
        fun isChargeSwitchFlag(): Boolean {
            return chargeSwitchFlag.contains("正常")
        }
        fun isDischargeSwitchFlag(): Boolean {
            return dischargeSwitchFlag.contains("正常")
        }
        fun isQuickChargeSwitchFlag(): Boolean {
            return quickChargeFlagString.contains("正常")
        }
        /**
         * True for each of the four calibration texts the parser produces, since all of them
         * contain 校准, and false for 未知.
         */
        fun isCalibrationStatus(): Boolean {
            return calibrationStatus.contains("校准")
        }

        /**
         * Copy constructor that passes every field by position. The order must match the primary
         * constructor, and any new field has to be added both here and in replace.
         */
        constructor(mk: Battery8909Data) : this(
            mk.capacity,
            mk.chargeSwitchFlag ,
            mk.dischargeSwitchFlag ,
            mk.prechargeSwitchFlag ,
            mk.batteryVersion ,
            mk.chargingCurrentRequest ,
            mk.chargingVoltageRequest,
            mk.chargeFlag ,
            mk.quickChargeCurrentRequest ,
            mk.quickChargeVoltageRequest,
            mk.quickChargeFlagString ,
            mk.rawHexData,
            mk.dischargeCurrentRequest ,
            mk.calibrationStatus
        )

        /**
         * Resets every field to the primary-constructor defaults in place, so holders of this
         * reference see the cleared values.
         */
        fun clear() {
            replace(Battery8909Data())
        }

        /**
         * Overwrites each field from mk in place instead of swapping the instance; later changes
         * to mk do not affect this object.
         */
        fun replace(mk: Battery8909Data) {
            capacity = mk.capacity
            chargeSwitchFlag = mk.chargeSwitchFlag
            dischargeSwitchFlag = mk.dischargeSwitchFlag
            prechargeSwitchFlag = mk.prechargeSwitchFlag
            batteryVersion = mk.batteryVersion
            chargingCurrentRequest = mk.chargingCurrentRequest
            chargingVoltageRequest = mk.chargingVoltageRequest
            chargeFlag = mk.chargeFlag
            quickChargeCurrentRequest = mk.quickChargeCurrentRequest
            quickChargeVoltageRequest = mk.quickChargeVoltageRequest
            quickChargeFlagString = mk.quickChargeFlagString
            rawHexData = mk.rawHexData
            dischargeCurrentRequest = mk.dischargeCurrentRequest
            calibrationStatus = mk.calibrationStatus
        }
    }

    // 解析8909数据
    fun ParseBattery8909Data(hexData: ByteArray? = null): Battery8909Data {
        // Null or empty input reaches the run block and returns defaults. Otherwise each field is
        // read from a fixed hex range only when the string reaches that range's end. A short frame
        // therefore fills the leading fields and leaves the rest at their fallbacks.
        try {
            hexData?.takeIf { it.isNotEmpty() }?.let {
                // Hex position p belongs to byte p / 2. For example, capacity bytes 27 10 read as
                // 0x2710 = 10000, which scales to 100.0.
                var rawHexData = it.joinToString(separator = "") { byte -> String.format("%02x", byte) }

                // 解析容量 (0-4)
                var capacity = if (rawHexData.length < 4) 0.0 else safeHexToDouble(rawHexData.substring(0, 4))

                // 解析开关标志 (4-6)，缺失的位视为正常
                var binResult = if (rawHexData.length < 6) BinResult() else getBin(hexToBin(rawHexData.substring(4, 6)), listOf())
                // Byte 2 holds the switch bits, read lowest first. For example, 0x05 gives bits 1,
                // 0, 1, so charge and precharge are 正常 and discharge is 断开. If byte 2 is missing,
                // bin is empty and all three read as 正常.
                var chargeSwitchFlag = if (binResult.bin.getOrNull(0) == 0) "断开" else "正常"
                var dischargeSwitchFlag = if (binResult.bin.getOrNull(1) == 0) "断开" else "正常"
                var prechargeSwitchFlag = if (binResult.bin.getOrNull(2) == 0) "断开" else "正常"

                // 解析电池版本 (6-8)
                var batteryVersion = if (rawHexData.length < 8) -1 else safeHexToInt(rawHexData.substring(6, 8))

                // 解析充电请求电流 (8-12)
                var chargingCurrentRequest = if (rawHexData.length < 12) 0.0 else safeHexToDouble(rawHexData.substring(8, 12))
                // 解析充电请求电压 (12-16)
                var chargingVoltageRequest = if (rawHexData.length< 16) 0.0 else safeHexToDouble(rawHexData.substring(12, 16))
                // 解析充电标志 (16-20)
                var chargeFlag = ""
                // Bytes 8–9 are read as one 16-bit value, so only 00 55 and 00 AA are recognised.
                // Any other value, or a frame too short, leaves the empty string rather than 未知.
                if (rawHexData.length >= 20) {
                    val hex = safeHexToInt(rawHexData.substring(16, 20))
                    if (hex == 0x55) {
                        chargeFlag = "允许充电"
                    } else if (hex == 0xAA) {
                        chargeFlag = "禁止充电"
                    }
                }

                // 解析快充电电流请求 (20-24)
                var quickChargeCurrentRequest = if (rawHexData.length < 24) 0.0 else safeHexToDouble(rawHexData.substring(20, 24))
                // 解析快充电电压请求 (24-28)
                var quickChargeVoltageRequest = if (rawHexData.length < 28) 0.0 else safeHexToDouble(rawHexData.substring(24, 28))
                // 解析快充电允许标志 (28-32)
                var quickChargeFlag = ""
                // Bytes 14–15 follow the same rule as the charge flag, and an unrecognised or
                // missing value leaves an empty string.
                if (rawHexData.length >= 32) {
                    val quickFlag = safeHexToInt(rawHexData.substring(28, 32))
                    if (quickFlag == 0x55) {
                        quickChargeFlag = "允许充电"
                    } else if (quickFlag == 0xAA) {
                        quickChargeFlag = "禁止充电"
                    } else {
                        quickChargeFlag = ""
                    }
                }

                // 解析校准状态 (32-36)
                val calibrationStatus = if (rawHexData.length >= 36) {
                    // Bytes 16–17 select one of four calibration texts. A value such as 0x0155
                    // falls through to 未知.
                    val calFlag = safeHexToInt(rawHexData.substring(32, 36))
                    when (calFlag) {
                        0x55 -> "电池需要校准容量"
                        0xAA -> "电池不需要校准容量"
                        0xA5 -> "容量充电校准"
                        0x5A -> "解除容量校准"
                        else -> "未知"
                    }
                } else {
                    "未知"
                }

                // 解析放电电流请求 (36-40)
                val dischargeCurrentRequest = if (rawHexData.length < 40) 0.0 else safeHexToDouble(rawHexData.substring(36, 40))

                // Arguments are positional and must stay in the primary constructor's order.
                return Battery8909Data(
                    capacity,
                    chargeSwitchFlag,
                    dischargeSwitchFlag,
                    prechargeSwitchFlag,
                    batteryVersion,
                    chargingCurrentRequest,
                    chargingVoltageRequest,
                    chargeFlag,
                    quickChargeCurrentRequest,
                    quickChargeVoltageRequest,
                    quickChargeFlag,
                    rawHexData,
                    dischargeCurrentRequest,
                    calibrationStatus
                )
            } ?: run {
                return Battery8909Data();
            }
        } catch (e: Exception) {
        }
        // Reached only when a step above threw. The exception is dropped and defaults are
        // returned.
        return Battery8909Data()
    }

    /**
     * bin holds up to eight bits, lowest first. errors holds the labels of set bits that have one.
     * errorCode concatenates the positions of set bits, e.g. 12 for bits 1 and 2.
     */
    data class BinResult(
        val bin: List<Int> = emptyList(),
        val errors: List<String> = emptyList(),
        val errorCode: String = ""
    )
    /**
     * 获取二进制表示和错误信息
     * @param inputStr 二进制字符串
     * @param labels 错误信息列表
     * @return BinResult 包含二进制数组和错误信息
     */
    fun getBin(inputStr: String, labels: List<String>): BinResult {
        /**
         * Only bits 0 to 7 are examined. A longer string's higher bits are ignored, and a shorter
         * one stops early, leaving bin with fewer than eight entries.
         */
        val bin = mutableListOf<Int>()
        val errors = mutableListOf<String>()
        var code = ""
        /**
         * Reads the character index places from the right end, so index 0 is the least significant
         * bit; a non-digit counts as 0.
         */
        fun parseBit(index: Int, errIndex: Int, strcodde: String) {
            if (index >= inputStr.length) return
            val bitValue = inputStr.substring(
                inputStr.length - index - 1,
                inputStr.length - index
            ).toIntOrNull() ?: 0
            bin.add(bitValue)
            code += if (bitValue == 1) strcodde else ""
            // A set bit beyond the end of labels still enters bin and the code but adds no label,
            // so ParseBattery8909Data can pass an empty list and use only bin.
            if (bitValue == 1 && labels.size > errIndex) {
                errors.add(labels[errIndex])
            }
        }
        /**
         * Worked example: 00000110 gives bin [0,1,1,0,0,0,0,0], errors labels[1] and labels[2],
         * and code 12.
         */
        parseBit(0, 0, "0")
        parseBit(1, 1, "1")
        parseBit(2, 2, "2")
        parseBit(3, 3, "3")
        parseBit(4, 4, "4")
        parseBit(5, 5, "5")
        parseBit(6, 6, "6")
        parseBit(7, 7, "7")
        return BinResult(bin, errors, code)
    }

    /**
     * 将十六进制转换为二进制
     * @param hexStr 十六进制字符串
     * @return 对应的二进制字符串
     */
    fun hexToBin(hexStr: String): String {
        // Exactly 16 hex digits are split into halves, because a value of 8000000000000000 or more
        // doesn't fit a signed Long and toLong would throw. Each half fits on its own.
        var result = if (hexStr.length == 16) {
            hexToBin(hexStr.substring(0, 8)) + hexToBin(hexStr.substring(8, 16))
        } else {
            // Other lengths parse as a single Long. An empty or non-hex string throws
            // NumberFormatException, which each parser in this object catches.
            hexStr.toLong(16).toString(2)
        }

        // Left-pads to four bits per hex digit, so 06 becomes 110 and then 00000110, keeping bit
        // positions aligned for getBin.
        while (result.length < hexStr.length * 4) {
            result = "0$result"
        }
        return result
    }

    fun safeHexToInt(hexStr: String, radix: Int = 16): Int {
        // Bad input returns 0, so a malformed field looks the same as a genuine zero. Leading
        // zeros are fine: 0055 parses to 0x55.
        return hexStr.runCatching { toInt(radix) }.getOrDefault(0)
    }

    /**
     * Parses base 16 and scales by 0.01: 2710 is 10000, which gives 100.0. Bad input gives 0.0.
     */
    fun safeHexToDouble(hexStr: String): Double {
        // 按0.01缩放
        return hexStr.runCatching { toInt(16) / 100.0 }.getOrDefault(0.0)
    }


    // 过滤空字符串后以逗号拼接
    fun arrayJson(list: List<String>): String {
        // Output has no brackets or quotes: the list a, empty, b gives a,b.
        val joinedString = list.filter { it.isNotEmpty() }.joinToString(",")
        return joinedString
    }
}
