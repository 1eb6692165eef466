package com.cytador.kkbms.assistant

import android.util.Log
import java.util.Locale
import kotlin.properties.Delegates

class ApplicationConfig {

    /**
     * Every property reads its stored value once, when the instance is built, and writes it back
     * on each assignment. Another instance with the same keyName will not see later writes.
     * getBKV() must be non-null here or construction throws.
     */
    class Debug(keyName: String = "fdd88b") {
        /**
         * 是否在DEBUG模式
         */
        var isDebug: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName.isDebug", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName.isDebug", newValue)
        }

        /**
         * A missing or null stored value reads as INFO.
         */
        var Level: String by Delegates.observable(getBKV()!!.getString("$keyName.Level", "INFO") ?: "INFO") { _, _, newValue ->
            getBKV()!!.putString("$keyName.Level", newValue)
        }

        val level_2: Int
            get() {
                // Uppercasing with Locale.ROOT keeps matching independent of the device language.
                // Unrecognised names fall to ERROR, not to the stored default of INFO.
                return when (Level.uppercase(Locale.ROOT)) {
                    "VERBOSE" -> Log.VERBOSE
                    "DEBUG" -> Log.DEBUG
                    "INFO" -> Log.INFO
                    "WARN" -> Log.WARN
                    "ERROR" -> Log.ERROR
                    "ALL" -> Int.MIN_VALUE
                    "NONE" -> Int.MAX_VALUE
                    else -> Log.ERROR
                }
            }

        /**
         * 蓝牙调试
         */
        var _DEBUG_DEBUG_BT: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_DEBUG_BT", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_DEBUG_BT", newValue)
        }

        /**
         * 心跳包向APP发起
         */
        var _____DEBUG_PING_APP_HEARTBEAT: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._____DEBUG_PING_APP_HEARTBEAT", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._____DEBUG_PING_APP_HEARTBEAT", newValue)
        }

        /**
         * The heartbeat flag only counts while isDebug is on, so switching isDebug off disables it
         * without clearing the stored value.
         */
        fun isPingAppHeartbeat() : Boolean {
            if (!this.isDebug) return false
            return _____DEBUG_PING_APP_HEARTBEAT
        }

        /**
         * 不连接BMS模块
         */
        var _DEBUG_NO_BMS_CONNECT: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_NO_BMS_CONNECT", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_NO_BMS_CONNECT", newValue)
        }

        /**
         * 不查询BMS基本信息
         */
        var _DEBUG_NO_BMS_QUERY: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_NO_BMS_QUERY", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_NO_BMS_QUERY", newValue)
        }

        /**
         * Read only through isRs485NextChargeTag, which adds a second condition.
         */
        var _DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH: Boolean by Delegates.observable(
            getBKV()!!.getBoolean(
                "$keyName._DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH",
                false
            )
        ) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH", newValue)
        }

        /**
         * 浮窗标志
         */
        var _DEBUG_IS_FLOATING_FLAG: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_IS_FLOATING_FLAG", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_IS_FLOATING_FLAG", newValue)
        }

        /**
         * 仅测试，显示热功能
         */
        var _DEBUG_SHOW_THERMAL_FUNCTION: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_SHOW_THERMAL_FUNCTION", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_SHOW_THERMAL_FUNCTION", newValue)
        }

        /**
         * 忽略风险授权
         */
        var _DEBUG_IGNORE_RISK_AUTHORIZATION: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_IGNORE_RISK_AUTHORIZATION", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_IGNORE_RISK_AUTHORIZATION", newValue)
        }

        /**
         * 禁止/忽略更新中断
         */
        var _DEBUG_IGNORE_UPDATE_STALLED: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_IGNORE_UPDATE_STALLED", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_IGNORE_UPDATE_STALLED", newValue)
        }

        /**
         * Needs both the auto-finish flag and isDebugKKkey(), but does not check isDebug. For
         * example, flag true with isDebug false still returns true if isDebugKKkey() does.
         */
        fun isRs485NextChargeTag(): Boolean {
            if(_DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH){
                // getBConfig() is consulted only when the flag is set, and must then be non-null.
                if(getBConfig()!!.isDebugKKkey()){
                    return true
                }
            }
            return false
        }

        /**
         * 没有蓝牙环境下的修正
         */
        var _DEBUG_NO_BT_ENV_CORRECTION: Boolean by Delegates.observable(getBKV()!!.getBoolean("$keyName._DEBUG_NO_BT_ENV_CORRECTION", false)) { _, _, newValue ->
            getBKV()!!.putBoolean("$keyName._DEBUG_NO_BT_ENV_CORRECTION", newValue)
        }

        /**
         * 不连接BMS模块时使用的BMS型号名字
         */
        var _DEBUG_SUB_NAME: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_NO_BMS_INFO_SUB_NAME", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_NO_BMS_INFO_SUB_NAME", newValue)
        }

        var _DEBUG_UNCONDITIONAL_ROUYE_NAME: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_UNCONDITIONAL_ROUYE_NAME", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_UNCONDITIONAL_ROUYE_NAME", newValue)
        }

        /**
         * Like the other string settings, this reads as an empty string when unset.
         */
        var _DEBUG_UP_URL: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_UP_URL", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_UP_URL", newValue)
        }

        /**
         * 硬件序列号
         */
        var _DEBUG_SN_NAME: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_SN_NAME", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_SN_NAME", newValue)
        }

        /**
         * 替换SOFTWARE FIRMWARE MAC地址
         */
        var _DEBUG_SW_MAC: String by Delegates.observable(getBKV()!!.getString("$keyName._DEBUG_SW_MAC", "") ?: "") { _, _, newValue ->
            getBKV()!!.putString("$keyName._DEBUG_SW_MAC", newValue)
        }
    }
}
