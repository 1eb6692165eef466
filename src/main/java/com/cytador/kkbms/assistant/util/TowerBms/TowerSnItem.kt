/*
 * Turns tower battery names, serial numbers and QR-code text into battery specs.
 * towerBatteryCapacitySpec pulls a listed five-digit model out of a name and splits it into two
 * numbers. TowerSnItem holds the parsed fields; its String constructor and formatQRCode both go
 * through formatSN, which returns fixed values for IIC-A codes or runs a regex over the serial
 * number. The companion also maps manufacturer codes and cell voltages to names and chemistry
 * values, and gives a nominal pack voltage per series count.
 */
package com.cytador.kkbms.assistant.util.TowerBms

// 从名称中取出塔式电池的容量规格，不在型号列表中时返回 null
fun towerBatteryCapacitySpec(name: String): Pair<Int, Int>? {
    // 要识别的电池型号列表
    val batModelList = listOf(
        "60020", "60030", "64045", "64038", "60038", "64050",
        "60050", "48035", "48025", "48015", "48014",
        "48038", "48045", "48050", "48040"
    )
    // 名称可带 BT、BT10 或 10 前缀，这里去掉前缀，只保留五位型号
    val prefixRegex = "^(?:BT|BT10|10)?(\\d{5}).{15,32}$".toRegex()
    // The whole name must match, with 15 to 32 characters after the five digits; otherwise replace
    // leaves the name unchanged, and it then passes the list check only if it is itself a bare
    // model code such as "60020".
    val filteredaddress = name.replace(prefixRegex, "$1")
    // 检查型号是否在 batModelList 中
    if (batModelList.contains(filteredaddress)) {
        // Example: "48015" gives "48" and "015"; removing one leading zero leaves "15", so the
        // result is Pair(48, 15).
        val first = filteredaddress.take(2) // eg. "60020" to "60"
        val second = filteredaddress.takeLast(3).replace("^0".toRegex(),"") // eg. "020" to "20"
        return Pair(first.toInt(), second.toInt())
    } else {
        return null
    }
}

/**
 * All fields are nullable, and an instance with every field null means nothing was parsed.
 */
data class TowerSnItem(
    var batteryType: String? = null,
    var cellVoltage: Float? = null,
    var cellCapacity: Float? = null,
    var voltage: Float? = null,
    var capacity: Float? = null,
    var series: Int? = null,
    var parallel: Int? = null,
    var date: String? = null,
    var manufacturer: String? = null,
    var snName: String? = null,
) {
    /**
     * Parses with formatSN and copies each field, so an unparsable string leaves every field null.
     */
    constructor(mk: String) : this() {
        val item = formatSN(mk)
        batteryType = item.batteryType
        cellVoltage = item.cellVoltage
        cellCapacity = item.cellCapacity
        voltage = item.voltage
        capacity = item.capacity
        series = item.series
        parallel = item.parallel
        date = item.date
        manufacturer = item.manufacturer
        snName = item.snName
    }

    constructor(mk: TowerSnItem) : this(
        batteryType = mk.batteryType,
        cellVoltage = mk.cellVoltage,
        cellCapacity = mk.cellCapacity,
        voltage = mk.voltage,
        capacity = mk.capacity,
        series = mk.series,
        parallel = mk.parallel,
        date = mk.date,
        manufacturer = mk.manufacturer,
        snName = mk.snName,
    )

    /**
     * Passing null resets every field to null, because it copies from a default instance.
     */
    fun replace(data: TowerSnItem?) {
        val d = data ?: TowerSnItem()
        batteryType = d.batteryType
        cellVoltage = d.cellVoltage
        cellCapacity = d.cellCapacity
        voltage = d.voltage
        capacity = d.capacity
        series = d.series
        parallel = d.parallel
        date = d.date
        manufacturer = d.manufacturer
        snName = d.snName
    }

    /**
     * Drops two leading ASCII letters when a digit follows them, so "BT60020…" becomes "60020…";
     * "IIC-A15" is kept, since its third character is a letter. Names of two characters or fewer
     * are returned unchanged, and null gives "".
     */
    val snName2: String
        get() {
            val name = snName
            if (name != null && name.length > 2) {
                // 前两个字符为字母且第三个为数字时，去掉前两个字符
                val c0 = name[0]
                val c1 = name[1]
                val c2 = name[2]
                val isC0Alpha = (c0 in 'a'..'z') || (c0 in 'A'..'Z')
                val isC1Alpha = (c1 in 'a'..'z') || (c1 in 'A'..'Z')
                val isC2Digit = c2 in '0'..'9'
                if (isC0Alpha && isC1Alpha && isC2Digit) {
                    return name.substring(2)
                }
                return name
            }
            return name ?: ""
        }

    companion object {
        // 格式化SN
        fun formatSN(input: String): TowerSnItem {
            // 处理 IIC-A 型号电池格式
            // 示例: IIC-A15 或 IIC-A23
            if (input.length == 8) {
                // Only 8-character inputs containing "IIC-A" are checked for the A15 and A23
                // codes, which return fixed specs; any other input falls through to the
                // serial-number regex.
                if (input.contains("IIC-A")) {
                    // IIC-A15
                    if (input.contains("IC-A15")) {
                        return TowerSnItem(
                            batteryType = "锰酸铁锂",
                            cellVoltage = 3.7f,
                            cellCapacity = 14f,
                            manufacturer = "示例电池厂",
                            snName = input,
                            series = 17,
                            parallel = 1,
                            capacity = 14f,
                            voltage = 60f,
                            date = "20250606"
                        )
                    }
                    // IIC-A23
                    if (input.contains("IC-A23")) {
                        return TowerSnItem(
                            batteryType = "磷酸铁锂",
                            cellVoltage = 3.2f,
                            cellCapacity = 30f,
                            manufacturer = "示例电池厂",
                            snName = input,
                            series = 20,
                            parallel = 1,
                            capacity = 30f,
                            voltage = 60f,
                            date = "20250606"
                        )
                    }
                }
            }

            // Groups: 1 is two leading digits, 2 is voltage, 3 is capacity, 4 is the letter
            // manufacturer code, 5 is a six-character date code, 6 is three trailing characters.
            // Example: "1048050SZHL250606001" gives "10", "48", "050", "SZHL", "250606", "001", so
            // voltage 48, series 16, capacity 50, parallel 2 and date "20250606". find is
            // unanchored, and IGNORE_CASE lets [\da-z] take capitals too.
            val regex = Regex("(?:BT)?(\\d{2})(\\d{2})(\\d{3})(?:\\d+)?([A-Z]+)([\\da-z]{6})([\\da-z]{3})", RegexOption.IGNORE_CASE)
            // If nothing matches, the result is an empty item with every field null.
            val result = regex.find(input) ?: return TowerSnItem()
            val parts = result.groupValues

            val voltageStr = parts[2]
            // "050" becomes "50"; "000" becomes "", which toIntOrNull turns into null, so capInt
            // is 0.
            val capacityStr = parts[3].trimStart('0')
            val dateCode = parts[5]
            // 厂商代码
            val manuCode = parts[4]

            val voltage = voltageStr.toIntOrNull() ?: 0
            // 48 判定
            val series = if (voltage == 48) 16 else 20
            val capInt = capacityStr.toIntOrNull() ?: 0

            // Capacities of 40 or more count as two parallel groups, e.g. 50 → 2 and 35 → 1.
            val parallel = if (capInt >= 40) 2 else 1

            // Cell voltage is always 3.2 here, and cell capacity repeats the pack capacity.
            return TowerSnItem(
                batteryType = "磷酸铁锂",
                cellVoltage = 3.2f,
                cellCapacity = capInt.toFloat(),
                voltage = voltage.toFloat(),
                capacity = capInt.toFloat(),
                series = series,
                parallel = parallel,
                manufacturer = manufacturerFromSN(manuCode),
                snName = result.groupValues[0],
                date = if (dateCode.isNotEmpty()) "20$dateCode" else null
            )
        }

        // 格式化二维码
        fun formatQRCode(input: String): TowerSnItem {
            // Each pattern is searched on its own, so any that misses leaves its fields null.
            // Example: "3.2V/50Ah" sets cell voltage 3.2 and cell capacity 50; "48V50Ah/16S2P"
            // sets voltage 48, capacity 50, series 16 and parallel 2.
            val map = mutableMapOf(
                "batteryType" to "(\\d[.]\\d+)V/(\\d+)Ah",
                "voltageAndCapacity" to "(\\d{2})V(\\d{1,3})Ah/(\\d{2})S(\\d)P",
                // SN
                "serialNumber" to "(\\d{7}[A-Za-z]{3}[\\dA-Za-z][\\da-z]{9,})",
            )

            val resultDict = mutableMapOf<String, String?>()
            for ((key, value) in map) {
                val regex = Regex(value, RegexOption.IGNORE_CASE)
                val result = regex.find(input)
                if (result != null) {
                    when (key) {
                        "batteryType" -> {
                            resultDict["cellVoltage"] = result.groupValues[1]
                            resultDict["cellCapacity"] = result.groupValues[2]
                        }
                        "voltageAndCapacity" -> {
                            resultDict["voltage"] = result.groupValues[1]
                            resultDict["capacity"] = result.groupValues[2]
                            resultDict["series"] = result.groupValues[3]
                            resultDict["parallel"] = result.groupValues[4]
                        }
                        "serialNumber" -> {
                            resultDict[key] = result.groupValues[0]
                        }
                    }
                }
            }

            // Date, manufacturer and snName come from formatSN on the whole input, which finds the
            // serial anywhere in the text.
            val item = formatSN(input)
            val voltageStr = resultDict["cellVoltage"]
            // With no cell voltage found, the type is worked out as for 3.2, while the returned
            // cellVoltage stays null.
            val voltageFloat = voltageStr?.toFloatOrNull() ?: 3.2f
            val batteryType = getBatteryType(voltageFloat)

            return TowerSnItem(
                batteryType = batteryType,
                cellVoltage = resultDict["cellVoltage"]?.toFloatOrNull(),
                cellCapacity = resultDict["cellCapacity"]?.toFloatOrNull(),
                voltage = resultDict["voltage"]?.toFloatOrNull(),
                capacity = resultDict["capacity"]?.toFloatOrNull(),
                series = resultDict["series"]?.toIntOrNull(),
                parallel = resultDict["parallel"]?.toIntOrNull(),
                date = item.date,
                manufacturer = item.manufacturer,
                snName = item.snName,
            )
        }

        // 根据SN编码获取厂商
        fun manufacturerFromSN(sn: String): String? {
            // Unknown codes give null.
            return when (sn) {
                "SZHL" -> "海雷新能源"
                "GZPH" -> "鹏辉新能源"
                "DGLT" -> "朗泰通科"
                "GDHC" -> "汇创新能源"
                "NDDY" -> "南都动力"
                "FNKJ" -> "孚能科技"
                "BJJN" -> "北京聚能"
                "HLJS" -> "久森新能源"
                "JSZT" -> "智泰新能源"
                else -> null
            }
        }

        // 根据单体电压和可选的 soc 返回电池类型
        fun getBatteryType(cellVoltage: Float, soc: Float? = null): String {
            // With a soc of 80 or more, 3.8 V and up is ternary, 3.66–3.79 V is polymer, and
            // anything else is LiFePO4. Below 80, 3.66 V and up is ternary, 3.0–3.49 V LiFePO4,
            // 2.3–2.5 V titanate, else unknown. Example: 3.7 V is polymer at soc 90 but ternary at
            // soc 50.
            if (soc != null) {
                if (soc >= 80) {
                    if (cellVoltage >= 3.8f) {
                        return "三元锂"
                    }
                    return if (3.66f <= cellVoltage && cellVoltage <= 3.79f) "聚合物" else "磷酸铁锂"
                }
                if (cellVoltage >= 3.66f) {
                    return "三元锂"
                }
                return if (3.0f <= cellVoltage && cellVoltage <= 3.49f) "磷酸铁锂" else if (2.3f <= cellVoltage && cellVoltage <= 2.5f) "钛酸锂" else "未知类型"
            }
            // Exact Float equality, so an unlisted value such as 3.65f or 3.21f falls to LiFePO4.
            return when (cellVoltage) {
                3.2f -> "磷酸铁锂"
                3.7f -> "聚合物"
                3.0f -> "磷酸铁锂"
                3.6f, 3.7f -> "三元锂"
                2.3f, 2.4f -> "钛酸锂"
                else -> "磷酸铁锂"
            }
        }

        fun getBatteryType2(cellVoltage: Float, soc: Float? = null): BatteryChemistry {
            // Polymer, ternary and unknown results all become TERNARY.
            return when (getBatteryType(cellVoltage, soc)) {
                "聚合物" -> BatteryChemistry.TERNARY
                "锰酸锂" -> BatteryChemistry.MANGANESE
                "钛酸锂" -> BatteryChemistry.LITHIUM_TITANATE
                "磷酸铁锂" -> BatteryChemistry.LI_FEPO4
                else -> BatteryChemistry.TERNARY
            }
        }

        // 根据电池类型求电压
        fun getBatteryVoltageRange(seriesCount: Int, chemistry: BatteryChemistry): Float {
            // Returns a nominal pack voltage by series count from each chemistry's table. Above 25
            // cells it multiplies a per-cell voltage by the count: LiFePO4 with 30 cells gives
            // 3.65 × 30 = 109.5, titanate with 26 gives 72.8. Negative counts also take that
            // branch and give negative values.
            return when (chemistry) {
                BatteryChemistry.TERNARY, BatteryChemistry.MANGANESE -> {
                    when (seriesCount) {
                        0 -> 0f
                        1 -> 3.7f
                        2 -> 9f
                        3, 4 -> 12f
                        5, 6 -> 24f
                        7 -> 32f
                        8, 9, 10, 11 -> 36f
                        12 -> 42f
                        13, 14 -> 48f
                        15, 16, 17 -> 60f
                        18, 19, 20 -> 72f
                        21, 22 -> 84f
                        23, 24, 25 -> 96f
                        else -> 3.7f * seriesCount
                    }
                }
                BatteryChemistry.LITHIUM_TITANATE -> {
                    when (seriesCount) {
                        0 -> 0f
                        1 -> 2.4f
                        2 -> 6f
                        3, 4 -> 9f
                        5, 6 -> 12f
                        7 -> 19.6f
                        8 -> 20f
                        9, 10 -> 24f
                        11, 12 -> 32f
                        13, 14, 15, 16, 17 -> 36f
                        18, 19, 20 -> 48f
                        21, 22, 23 -> 60f
                        24, 25 -> 72f
                        else -> 2.8f * seriesCount
                    }
                }
                BatteryChemistry.LI_FEPO4 -> {
                    when (seriesCount) {
                        0 -> 0f
                        1 -> 3.65f
                        2 -> 6f
                        3, 4 -> 12f
                        5 -> 20f
                        6 -> 21f
                        7 -> 24f
                        8 -> 32f
                        9, 10, 11 -> 36f
                        12 -> 46f
                        13, 14, 15, 16 -> 48f
                        17, 18, 19, 20, 21 -> 60f
                        22, 23, 24, 25 -> 72f
                        else -> 3.65f * seriesCount
                    }
                }
            }
        }
    }
}
