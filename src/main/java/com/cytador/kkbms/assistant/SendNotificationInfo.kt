/*
 * Holds the small icon, large icon and text for the battery notification, taking icons from
 * NIC_LIST and FIC_LIST by charge level.
 */
package com.cytador.kkbms.assistant

data class SendNotificationInfo(
    var smallIconResId: Int,
    var largeIconResId: Int,
    var content: String
) {
    constructor(): this(0,0,""){
        content = "${Config.appName}为您的旅途保驾护航~"
        smallIconResId = NIC_LIST[101]
        largeIconResId = FIC_LIST[101]
    }

    constructor(soc : Int, status: String? = null): this(0,0,""){
        // A level outside 0..100, such as -1 or 120, takes the sync icons at index 101.
        smallIconResId = if(soc in (0..100)) NIC_LIST[soc] else NIC_LIST[101]
        largeIconResId = if(soc in (0..100)) FIC_LIST[soc] else FIC_LIST[101]

        content = if(status == null && soc == 0){
            "${Config.appName}为您的旅途保驾护航~"
        } else if(status == null) {
            "当前电量 【 $soc 】  ( ${BmsInfoMainConfig.visualizationBatteryStatus()} )"
        }
        else "当前电量 【 $soc 】  ( $status )"
    }
}
