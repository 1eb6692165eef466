package com.cytador.kkbms.assistant.DeviceDatabase

/**
 * All values are seconds, not milliseconds; MONTH_1 is a fixed 30 days, 2,592,000 seconds.
 */
object TimeIntervals {
    const val MINUTES_30 = 30 * 60
    const val HOUR_1 = 60 * 60
    const val HOURS_24 = 60 * 60 * 24 // 24小时 = 60分钟 * 60秒 * 24（秒）
    const val WEEK_1 = 60 * 60 * 24 * 7 // 1周 = 60分钟 * 60秒 * 24小时 * 7天（秒）
    const val MONTH_1 = 60 * 60 * 24 * 30 // 约1月 = 60分钟 * 60秒 * 24小时 * 30天（秒）
}
