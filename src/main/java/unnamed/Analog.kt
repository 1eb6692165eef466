/*
 * Holds one battery reading set as a mutable data class; every field defaults to zero, false or an
 * empty list.
 */
package unnamed

data class Analog(
    var voltage: Float = 0F, // 总电池
    var soc: Int = 0,
    var current: Float = 0F,
    var capacity: Float = 0F,
    var soh: Int = 0,
    var seriesSize: Int = 0,
    var tEnv: Int = 0,
    var tBat: Int = 0,
    var tMos: Int = 0,
    var isCharge: Boolean = false,
    var voltageList: MutableList<Int> = arrayListOf(),
    var isValid: Boolean = false,
    var dischargeCurrent: Float = 0.0f,
    var chargingCurrent: Float = 0.0f
)
