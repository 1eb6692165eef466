/*
 * Helpers that turn battery figures into display values: a remaining-charge-time string, the
 * capacity and voltage digits packed into a numeric model code, and a full capacity snapped to a
 * list of standard sizes. They are independent top-level functions with no shared state.
 */
package com.cytador.kkbms.assistant.util.TowerBms

import kotlin.math.abs

// 计算充满电所需时间
fun chargingCalculationTime(fullCapacity: Double, currentCapacity: Double, chargingCurrent: Double): String {

    // 计算充满电所需的时间（以秒为单位）
    val chargeTimeInSeconds = ((fullCapacity - currentCapacity) / chargingCurrent * 3600).toInt() // Ah / A = h, h * 3600 = s

    // 转换为小时、分钟、秒
    val hours = chargeTimeInSeconds / 3600
    // Example: 100 Ah full, 50 Ah now and 10 A give 18000 s, so hours 5, minutes 0 and seconds 0,
    // and the string "5时0分".
    val minutes = (chargeTimeInSeconds % 3600) / 60
    val seconds = chargeTimeInSeconds % 60

    // 格式化输出时间
    var content = ""
    if (hours > 0) {
        content = "$hours" + "时" + "$minutes" + "分"
    } else {
        if (minutes > 0) {
            content = "$minutes" + "分" + "$seconds" + "秒"
        }else{
            content =  "$seconds" + "秒"
        }
    }

    // Non-negative seconds keep minutes and seconds below 60, so this check mainly bounds hours. A
    // zero current yields Int.MAX_VALUE seconds and a negative quotient yields negative seconds,
    // and both fall back to "正在充电".
    if (hours in 0..5000 && minutes in 0..5000 && seconds in 0..5000) {
        return content;
    }else{
        return "正在充电";
    }
}

// 额定容量（整数 AH）与 Float/Double 电流的调用形式
fun chargingCalculationTime(fullCapacity: Int, currentCapacity: Double, chargingCurrent: Number): String =
    chargingCalculationTime(fullCapacity.toDouble(), currentCapacity, chargingCurrent.toDouble())

fun extractCapacity(model:Int): Int {
    // 去掉前两位数字
    val modelString = model.toString()
    val length = modelString.count()
    if (length >= 3) {
        // Drops the first two characters, so 48100 becomes "100" and returns 100; models with
        // fewer than three characters give 0.
        val lastTwoDigits = modelString.takeLast(modelString.count() - 2)
        return lastTwoDigits.toInt()
    }else{
        return 0
    }

}

fun extractVoltage(model:Int): Int {
    val modelString = model.toString()
    val length = modelString.count()
    if (length >= 2) {

        // 从字符串开头提取 2 位数字
        val regex = "^([0-9]{2})(.+?)?$".toRegex()
        // For 48100 the group captures "48" and the rest is discarded, giving 48.
        val result = regex.replace(modelString, "$1")

        return result.toInt()
    }else{
        return 0
    }

}

// 容错范围 1.2Ah
fun calculateFullCapacity(currentPercentage: Double, currentAH: Double): Double {
    // The nearest entry within 1.2 wins, so 13.1 matches 13.0; on a tie the earlier entry wins.
    val targetCapacities = listOf(20.0, 25.0, 30.0, 35.0, 10.0, 12.0, 5.0, 15.0 ,14.0 ,18.0, 45.0, 50.0, 60.0, 13.0, 80.0, 65.0,70.0,90.0,120.0,100.0,180.0,130.0,120.0,200.0,180.0,300.0,42.0,37.0,50.0,66.0)

    // 检查当前电量百分比是否为0
    if (currentPercentage == 0.0) {
        return 0.0
    }

    // 计算实际容量
    val fullCapacity = currentAH / (currentPercentage / 100)

    val errorTolerance = 1.2 // 允许的容错范围

    // 找到容错范围内最接近的电池容量
    val closestCapacity = targetCapacities.minByOrNull { abs(fullCapacity - it) }?.takeIf { abs(fullCapacity - it) <= errorTolerance }

    // Example: 50% with 38.5 Ah gives 77.0; the nearest entry, 80.0, is 3.0 away and outside the
    // tolerance, so the rounded 77.0 is returned.
    return if (closestCapacity != null) {
        closestCapacity
    } else {
        Math.round(fullCapacity).toDouble()
    }

}
