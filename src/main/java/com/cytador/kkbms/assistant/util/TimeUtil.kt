package com.cytador.kkbms.assistant.util

import android.os.Build
import cn.cqautotest.sunnybeach.util.NtpHelper
import com.instacart.library.truetime.TrueTime
import com.cytador.kkbms.assistant.bConfig
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TimeUtil {

    companion object {
        // 以毫秒为单位定义秒、分钟、小时和天的常量
        const val SECOND = 1000L
        const val MINUTE = 60 * SECOND
        const val HOUR = 60 * MINUTE
        /**
         * 24 hours in milliseconds, i.e. 86,400,000.
         */
        const val DAYS = 24 * HOUR

        // The world time source; a run here points it at this machine.
        var ntpWorldHost = "0.cn.pool.ntp.org"

        /**
         * Returns null and leaves bConfig untouched when the fetch throws or yields a value of 0
         * or less.
         */
        suspend fun getNtpRealTimeCN(): Long?{
            return runCatching {
                NtpHelper.fetchFastestNTPResponseTime().takeIf {
                    it > 0
                }?.apply {
                    // realTimeFirstTime keeps the first successful value and is skipped while it
                    // is non-negative.
                    if (bConfig.realTimeFirstTime < 0){
                        bConfig.realTimeFirstTime = this
                    }
                    bConfig.realTime = this
                    bConfig.realTimeLastTime = bConfig.realTime
                    if (bConfig.realTimeLastTimeMax < this)  bConfig.realTimeLastTimeMax = this

                    bConfig.isAppNetwork = true
                }
            }.getOrNull()
        }

        suspend fun getNtpRealTimeWorld(): Long?{
            return runCatching {
                // initialize() does the network exchange; any failure there makes this function
                // return null.
                TrueTime.build().withNtpHost(ntpWorldHost).initialize()
                TrueTime.now().apply {
                    // 首次时间在有效性判断之前记录
                    if (bConfig.realTimeFirstTime <=0){
                        bConfig.realTimeFirstTime = time
                    }
                }.takeIf {
                    it.time > 0
                }?.apply {
                    // realTimeLastTime takes the previous realTime before realTime is overwritten.
                    bConfig.realTimeLastTime = bConfig.realTime
                    bConfig.realTime = time
                    if (bConfig.realTimeLastTimeMax < time)  bConfig.realTimeLastTimeMax = time
                    bConfig.isAppNetwork = true
                }?.time
            }.getOrNull()
        }

        fun updateRealTime(callBack: ((Long?) -> Unit)? = null){
            CoroutineScope(Dispatchers.IO).launch {
                // The world source is queried only when the CN source yields null. The callback
                // runs on an IO thread and gets null if both sources fail.
                val realTime = getNtpRealTimeCN() ?: getNtpRealTimeWorld()
                callBack?.invoke(realTime)
            }
        }

        /**
         * 时间戳格式化 (线程安全)
         */
        fun fromatTime(timestampMillis: Long? = null, pattern : String = "yyyy-MM-dd HH:mm:ss.SSS"): String {
            // Null means the current time. Below API 26 a new SimpleDateFormat is built on each
            // call, so no formatter state is shared between threads.
            val t = timestampMillis ?: System.currentTimeMillis()
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                SimpleDateFormat(pattern, Locale.getDefault())
                    .format(Date(t))
            } else {
                DateTimeFormatter.ofPattern(pattern)
                    .withZone(java.time.ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(t))
            }
        }

        /**
         * 判断 realTimeFirstTime 是否在 systemTime 左右 n 秒内
         * @param realTimeFirstTime 前视监测时间
         * @param n                 前后 秒数
         * @param isFront           超前
         * @param isBack            滞后
         * @return                  是否在区间内
         */
        fun isWithinSecondsOf(realTimeFirstTime: Long, n: Long, isFront: Boolean = true, isBack:Boolean = true, systemTimeReference: Long = System.currentTimeMillis()): Boolean {
            // Seconds become milliseconds, e.g. n = 5 gives a window of ±5,000 ms.
            return isWithinMillisecondsOf(realTimeFirstTime, n * 1000, isFront, isBack, systemTimeReference)
        }

        /**
         * 判断 realTimeFirstTime 是否在 systemTime 左右 n 分钟内
         * @param realTimeFirstTime 前视监测时间
         * @param n                 前后 分钟
         * @param isFront           超前
         * @param isBack            滞后
         * @return                  是否在区间内
         */
        fun isWithinMinutesOf(realTimeFirstTime: Long, n: Long, isFront: Boolean = true, isBack:Boolean = true, systemTimeReference: Long = System.currentTimeMillis()): Boolean {
            return isWithinMillisecondsOf(realTimeFirstTime, 60 * n * 1000, isFront, isBack, systemTimeReference)
        }

        /**
         * 判断 realTimeFirstTime 是否在 systemTime 左右 n 小时内
         * @param realTimeFirstTime 前视监测时间
         * @param n                 前后 小时
         * @param isFront           超前
         * @param isBack            滞后
         * @return                  是否在区间内
         */
        fun isWithinHoursOf(realTimeFirstTime: Long, n: Long, isFront: Boolean = true, isBack:Boolean = true, systemTimeReference: Long = System.currentTimeMillis()): Boolean {
            return isWithinMillisecondsOf(realTimeFirstTime, n * 60 * 60 * 1000, isFront, isBack, systemTimeReference)
        }

        /**
         * 判断 realTimeFirstTime 是否在 systemTime 左右 n 天内
         * @param realTimeFirstTime 前视监测时间
         * @param n                 前后 天
         * @param isFront           超前
         * @param isBack            滞后
         * @return                  是否在区间内
         */
        fun isWithinDaysOf(realTimeFirstTime: Long, n: Long, isFront: Boolean = true, isBack:Boolean = true, systemTimeReference: Long = System.currentTimeMillis()): Boolean {
            // n = 1 gives a window of ±86,400,000 ms.
            return isWithinMillisecondsOf(realTimeFirstTime, 24 * n * 60 * 60 * 1000, isFront, isBack, systemTimeReference)
        }

        // 通用函数，判断 realTimeFirstTime 是否在 systemTime 左右 n 毫秒内
        fun isWithinMillisecondsOf(realTimeFirstTime: Long, n: Long, isFront: Boolean = true, isBack:Boolean = true, systemTimeReference: Long = System.currentTimeMillis()): Boolean {
            // Both bounds are inclusive. With both flags true, realTimeFirstTime 10,000 and n
            // 2,000, references from 8,000 through 12,000 pass.
            return (isFront && systemTimeReference >= realTimeFirstTime - n) &&
                    (isBack && systemTimeReference <= realTimeFirstTime + n)
        }
    }
}
