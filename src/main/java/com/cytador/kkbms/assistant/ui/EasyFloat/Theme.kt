package com.cytador.kkbms.assistant.ui.EasyFloat

import com.cytador.kkbms.assistant.bConfig

/**
 * 获取电池电量颜色
 *
 * @param input 当前电池电量
 * @param parentColor 提示安全的颜色
 * @param alertColorCritical 提示几近的颜色
 * @param alertColorGene 提示临界值的颜色
 * @param alertAbsolute 提示到达的颜色
 * @return 返回其对应的颜色
 */
fun GetAlertColor(
    input: Int,
    parentColor: String = "#6E85B9",
    alertColorCritical: String = "#3389B7",
    alertColorGene: String = "#FA788E",
    alertAbsolute: String = "#F34E1E"
): String {
    // With urgentElectricityPercentage 20, the cut-off is 10: 20..25 critical, 10..19 gene, 0..9
    // absolute, and anything above 25 or below 0 gets parentColor.
    val urgentPercentage = bConfig.urgentElectricityPercentage
    //最紧急的临界值
    val ultraEmergencyCriticalValue = urgentPercentage - (urgentPercentage.times(0.5)).toInt()
    // 处于提示的临界值的范围
    return if (input in urgentPercentage..urgentPercentage.plus((ultraEmergencyCriticalValue.times(0.5)).toInt()))
        alertColorCritical
    else if (input in ultraEmergencyCriticalValue..urgentPercentage)
        alertColorGene
    else if (input in 0..ultraEmergencyCriticalValue)
        alertAbsolute
    else
        parentColor
}
