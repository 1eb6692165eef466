package com.cytador.kkbms.assistant

import kotlin.properties.Delegates

/**
 * Each KeepAlive instance reads every value from BKV once, when it is constructed, and throws if
 * BKV is null at that point. Writes made later through another instance are not seen by this one.
 */
object ApplicationConfig {
    /** 保活设置 */
    class KeepAlive {
        /**
         * Every assignment is written straight back to BKV, even when the value is unchanged. A
         * null stored string falls back to "正常".
         */
        var floatingBallStyleKA: String by Delegates.observable(
            BKV!!.getString("floatingBallStyleKA", "正常") ?: "正常"
        ) { _, _, newValue ->
            BKV!!.putString("floatingBallStyleKA", newValue)
        }
        var floatingStyleShowFrameKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("floatingStyleShowFrameKA", true)
        ) { _, _, newValue ->
            BKV!!.putBoolean("floatingStyleShowFrameKA", newValue)
        }
        var floatingisShowCurrentKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("floatingisShowCurrentKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("floatingisShowCurrentKA", newValue)
        }
        var AllowsBackgroundKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("AllowsBackgroundKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("AllowsBackgroundKA", newValue)
        }
        var IgnoreBatteryOptimizationKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("IgnoreBatteryOptimizationKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("IgnoreBatteryOptimizationKA", newValue)
        }
        var StatusBarDisplayKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("StatusBarDisplayKA", true)
        ) { _, _, newValue ->
            BKV!!.putBoolean("StatusBarDisplayKA", newValue)
        }
        var LockInRecentTasksKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("LockInRecentTasksKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("LockInRecentTasksKA", newValue)
        }
        var EnableCactusEnhanceKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("EnableCactusEnhanceKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("EnableCactusEnhanceKA", newValue)
        }
        /**
         * This property and the next share one stored key but keep separate values in memory. A
         * write through one does not change the other's value in this instance.
         */
        var FloatingBatteryIndicatorKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("FloatingBatteryIndicatorKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("FloatingBatteryIndicatorKA", newValue)
        }
        // Read from the same key as FloatingBatteryIndicatorKA
        var FloatingBatteryIndicatorKAIsOpen: Boolean by Delegates.observable(
            BKV!!.getBoolean("FloatingBatteryIndicatorKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("FloatingBatteryIndicatorKA", newValue)
        }

        // Prefix of the floating battery indicator's keys
        val floatKeyName = "FloatingBatteryIndicator"
        /**
         * floatKeyName must stay declared above these properties, since initializers run in
         * declaration order. If it were moved below, the key would read
         * "null.floatingAutoHideTime". Keys look like "FloatingBatteryIndicator.floatingX".
         */
        var floatingAutoHideTime: Int by Delegates.observable(
            BKV!!.getInt("$floatKeyName.floatingAutoHideTime", 10)
        ) { _, _, newValue ->
            BKV!!.putInt("$floatKeyName.floatingAutoHideTime", newValue)
        }
        var floatingY: Int by Delegates.observable(
            BKV!!.getInt("$floatKeyName.floatingY", 0)
        ) { _, _, newValue ->
            BKV!!.putInt("$floatKeyName.floatingY", newValue)
        }
        var floatingX: Int by Delegates.observable(
            BKV!!.getInt("$floatKeyName.floatingX", 0)
        ) { _, _, newValue ->
            BKV!!.putInt("$floatKeyName.floatingX", newValue)
        }
        var floatingSize: Int by Delegates.observable(
            BKV!!.getInt("$floatKeyName.floatingSize", 39)
        ) { _, _, newValue ->
            BKV!!.putInt("$floatKeyName.floatingSize", newValue)
        }
        var floatingAlpha: Float by Delegates.observable(
            BKV!!.getFloat("$floatKeyName.floatingAlpha", 0.8f)
        ) { _, _, newValue ->
            BKV!!.putFloat("$floatKeyName.floatingAlpha", newValue)
        }

        var HighPriorityStatusBarKA: Boolean by Delegates.observable(
            BKV!!.getBoolean("HighPriorityStatusBarKA", false)
        ) { _, _, newValue ->
            BKV!!.putBoolean("HighPriorityStatusBarKA", newValue)
        }
    }
}
