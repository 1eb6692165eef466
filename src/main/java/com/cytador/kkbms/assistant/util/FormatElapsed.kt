/*
 * Time helpers for elapsed-time arithmetic, Chinese relative-time labels and timestamp windows,
 * kept as stateless functions on a singleton object. Methods whose end time is null or left at its
 * default read the clock at call time (System.currentTimeMillis for Ms, System.nanoTime for Ns),
 * so their results depend on when they run. The Boolean overloads reuse the Long difference
 * methods, and formatElapsedTimeMs falls back to formatTimestamp for gaps longer than a week.
 */
package com.cytador.kkbms.assistant.util

import android.os.Build
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.ocpsoft.prettytime.PrettyTime

object FormatElapsed {
    /**
     * Returns end minus start in milliseconds; the result is negative when the start lies after
     * the end and is not clamped.
     */
    fun diffTimeMs(startTimeMs: Long, endTimeMs: Long? = null): Long {
        val endTimeMsIfNotNull = if (endTimeMs != null) endTimeMs else System.currentTimeMillis()
        return endTimeMsIfNotNull - startTimeMs
    }

    /**
     * Nanosecond variant; System.nanoTime values only mean something relative to each other, so
     * the start should also come from System.nanoTime.
     */
    fun diffTimeNs(startTimeNs: Long, endTimeNs: Long? = null): Long {
        val endTimeNsIfNotNull = if (endTimeNs != null) endTimeNs else System.nanoTime()
        return endTimeNsIfNotNull - startTimeNs
    }

    /**
     * True only when the elapsed span is between zero and differenceRange inclusive, so an end
     * before the start yields false; e.g. start 100, end 150 and range 50 give true.
     */
    fun diffTimeNs(startTimeNs: Long, differenceRange: Long, endTimeNs: Long? = null): Boolean {
        val diffNs = diffTimeNs(startTimeNs, endTimeNs)
        return diffNs in 0..differenceRange
    }
    /**
     * Same inclusive check in milliseconds, reusing diffTimeMs so a null end means now.
     */
    fun diffTimeMs(startTimeMs: Long, differenceRange: Long, endTimeMs: Long? = null): Boolean {
        val diffMs = diffTimeMs(startTimeMs, endTimeMs)
        return diffMs in 0..differenceRange
    }
    /**
     * Picks a label by the size of the gap: over a week shows the start date as yyyy-MM-dd, over a
     * minute uses PrettyTime in the Chinese locale measured against the end date, over five
     * seconds shows whole seconds, and anything else, including negative gaps, shows the just-now
     * text.
     */
    fun formatElapsedTimeMs(startTimeMs: Long, endTimeMs: Long = System.currentTimeMillis()): String {
        val differenceRange = endTimeMs - startTimeMs
        if (differenceRange > DateUtils.WEEK_IN_MILLIS) {
            return formatTimestamp(startTimeMs , "yyyy-MM-dd")
        }
        val endDate = Date(endTimeMs)
        val startDate = Date(startTimeMs)
        val formatElapsedTime = PrettyTime(endDate, Locale.CHINA).format(startDate)
        // Bounds are strict: exactly 60,000 ms falls to the seconds branch and gives 60 秒前, and a
        // 7,900 ms gap truncates to 7 秒前.
        return if (differenceRange > DateUtils.MINUTE_IN_MILLIS) {
            formatElapsedTime
        } else if (differenceRange > 5 * DateUtils.SECOND_IN_MILLIS) {
            "${differenceRange / 1000} 秒前"
        } else {
            "刚刚"
        }
    }

    fun formatElapsedTimeNs(startTimeNs: Long, endTimeNs: Long = System.nanoTime()): String {
        val differenceRange = (endTimeNs - startTimeNs).toDuration(DurationUnit.NANOSECONDS)
        val diffSecond = differenceRange.inWholeSeconds
        // For a 5,430 s gap: minute = 1, second = 1,830, minute1 = 30, second1 = 30, so the result
        // is 1.30小时前.
        val minute = diffSecond / 3600
        val second = diffSecond % 3600
        val minute1 = second / 60
        val second1 = diffSecond % 60

        // Branches test minute from the top: above 72 delegates to dateTimeFormat(), and above 24
        // prints minute/24 as a day count (50 gives 2). The last two branches print the second
        // number unpadded, so a 65 s gap reads 1.5分钟前.
        return when {
            minute > 72 -> dateTimeFormat()
            minute > 24 -> String.format("%d天前", minute / 24)
            minute > 0 -> String.format("%d.%d小时前", minute, (minute1 % 60))
            minute1 > 0 -> String.format("%d.%d分钟前", minute1, (second1 % 60))
            else -> String.format("%d秒前", second1)
        }
    }

    /**
     * A null timestamp formats the current time; the default pattern gives millisecond precision
     * in the system time zone.
     */
    fun formatTimestamp(timestampMillis: Long? = null, pattern: String = "yyyy-MM-dd HH:mm:ss.SSS"): String {
        val timestamp = timestampMillis ?: System.currentTimeMillis()

        // java.time is only available from API 26 (O), so older devices use SimpleDateFormat with
        // the default locale.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            java.time.format.DateTimeFormatter.ofPattern(pattern).withZone(
                java.time.ZoneId.systemDefault()
            ).format(java.time.Instant.ofEpochMilli(timestamp))
        } else {
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
        }
    }

    /**
     * True when the timestamp falls in the inclusive window from hours before now up to now, so
     * future timestamps return false; e.g. hours 2 covers the last 7,200,000 ms.
     */
    fun isWithinLastHours(timestamp: Long, hours: Long = 24): Boolean {
        val currentTime = System.currentTimeMillis()
        val startTime = currentTime - hours * 60 * 60 * 1000;       // 当前时间前 hours 小时
        return timestamp in startTime..currentTime
    }

    /**
     * Same window measured in minutes; the default 24 covers 1,440,000 ms.
     */
    fun isWithinLastMinute(timestamp: Long, minutes: Long = 24): Boolean {
        val currentTime = System.currentTimeMillis()
        val startTime = currentTime - minutes * 60 * 1000;
        return timestamp in startTime..currentTime
    }

    /**
     * Seconds variant; the default 24 covers 24,000 ms.
     */
    fun isWithinLastSecond(timestamp: Long, seconds: Long = 24): Boolean {
        val currentTime = System.currentTimeMillis()
        val startTime = currentTime - seconds * 1000;
        return timestamp in startTime..currentTime
    }

    /**
     * Millisecond variant with no unit conversion.
     */
    fun isWithinLastMs(timestamp: Long, milliseconds: Long = 24): Boolean {
        val currentTime = System.currentTimeMillis()
        val startTime = currentTime - milliseconds;
        return timestamp in startTime..currentTime
    }

    /**
     * Unlike the windows above, this accepts times on either side of now, up to days away in each
     * direction, with both ends inclusive.
     */
    fun isWithinThreeDaysOf(realTimeFirstTime: Long, days: Int = 3): Boolean {
        val currentTime = System.currentTimeMillis()
        val hours = 60
        // Evaluates to days × 86,400,000 ms; the default 3 gives 259,200,000 ms.
        val fmOffset: Long = days.toLong() * 24 * hours * hours * 1000L
        val farm: Long = currentTime - fmOffset     // 获取 days 天前的时间
        val backs: Long = currentTime + fmOffset    // 获取 days 天后的时间
        return (realTimeFirstTime in farm..currentTime) || (realTimeFirstTime in currentTime..backs)
    }

}
