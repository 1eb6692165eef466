/*
 * Mutable reading holder that splits battery temperature into low and high and adds a Long crc16;
 * every field defaults to zero, false or empty.
 */
package unnamed

data class AnalogC2(
    var voltage: Float = 0F,
    var soc: Int = 0,
    var current: Float = 0F,
    var capacity: Float = 0F,
    var soh: Int = 0,
    var seriesSize: Int = 0,
    var tEnv: Int = 0,
    var tBatLow: Int = 0,
    var tMos: Int = 0,
    var isCharge: Boolean = false,
    var voltageList: MutableList<Int> = ArrayList(),
    var tBatHigh: Int = 0,
    var isValid: Boolean = false,
    var crc16: Long = 0L
)
