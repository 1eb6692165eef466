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
    // A name with an optional prefix, five digits and 15 to 32 more characters is cut down to the
    // digits. Any other name is returned unchanged.
    val filteredaddress = name.replace(prefixRegex, "$1")
    // 检查型号是否在 batModelList 中
    if (batModelList.contains(filteredaddress)) {
        // For example, "48014" gives Pair(48, 14).
        val first = filteredaddress.take(2) // eg. "60020" to "60"
        val second = filteredaddress.takeLast(3).replace("^0".toRegex(),"") // eg. "020" to "20"
        return Pair(first.toInt(), second.toInt())
    } else {
        return null
    }
}
