package com.cytador.kkbms.assistant

import com.cytador.kkbms.assistant.ui.Dialog.UpdateAppVersion
import com.cytador.kkbms.assistant.ui.Dialog.fromatUpdateAppVersion
import java.util.Collections
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.Delegates
import kotlin.reflect.KProperty

class ApplicationConfig {

    private val updateKeyMap2 = ConcurrentHashMap<String, Long>()
    private val updateKeySuccessMap = ConcurrentHashMap<String, Long>()

    /**
     * Returns a copy taken at call time, so later updates to the live map do not show in it.
     */
    val updateKeyMap: Map<String, Long>
        get() = updateKeyMap2.toMap()
    val updateSuccessKeyMap: Map<String, Long>
        get() = updateKeySuccessMap.toMap()

    /**
     * Returns null for an unknown key. Also returns null if the key is removed between the key
     * snapshot and the lookup.
     */
    fun getUpdateKeyLastTime(key: String): Long? {
        val enumeration: Enumeration<String> = updateKeyMap2.keys()
        val keysList: List<String> = Collections.list(enumeration)

        return if (keysList.contains(key)) {
            updateKeyMap2[key]
        } else {
            null
        }
    }

    fun getUpdateKeySuccessLastTime(key: String): Long? {
        val enumeration: Enumeration<String> = updateKeySuccessMap.keys()
        val keysList: List<String> = Collections.list(enumeration)

        return if (keysList.contains(key)) {
            updateKeySuccessMap[key]
        } else {
            null
        }
    }

    /**
     * 自动检测更新，获取到的版本信息，
     */
    val detectUpdateAppVersionRes: UpdateAppVersion
        get() = fromatUpdateAppVersion(detectUpdateAppVersion)

    fun setAuthorized(new: Boolean) {
        updateKV("authorized", new)
    }

    /**
     * All keys in this class are prefixed with theKey, so a reader and writer of the same setting
     * must use that same prefix.
     */
    class BatteryReminder {

        val theKey = "batteryReminder"

        /**
         * Each observable reads its starting value from storage when the instance is built, so
         * getBKV() must be non-null by then or construction throws.
         */
        var sendTitle: String by Delegates.observable(
            getBKV()!!.getString("$theKey.sendTitle", "\u60a8\u7684\u7535\u91cf\u63d0\u9192\u5df2\u89e6\u53d1") ?: ""
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        /**
         * Each PushMethod gets its own sub-prefix under theKey.
         */
        var regularReminder = PushMethod("$theKey.regularReminder")
        var lowPowerReminder = PushMethod("$theKey.lowPowerReminder")
        var chargingReminder = PushMethod("$theKey.chargingReminder")
        var abnormalReminder = PushMethod("$theKey.abnormalReminder")

        var chargerConnectionTrigger: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.chargerConnectionTrigger", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var chargerDisconnectTrigger: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.chargerDisconnectTrigger", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var chargedFullyChargedTrigger: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.chargedFullyChargedTrigger", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var isLowBatteryPlaybackAudio: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.lowBatteryPlaybackAudio", true)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var chargerAboutFillTrigger: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.chargerAboutFillTrigger", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }

        var heartbeatLoss: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("$theKey.heartbeatLoss", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue, theKey)
        }
    }

    companion object {
        /**
         * Runs after the delegate has already stored newValue in memory, so if the write fails and
         * is swallowed, memory and storage disagree until the next change.
         */
        fun updateKV(
            property: KProperty<*>,
            oldValue: Any,
            newValue: Any,
            keyName: String? = null
        ) {
            // A null or empty keyName gives the bare property name; otherwise the key is
            // "keyName.propertyName", e.g. "batteryReminder.sendTitle".
            val key = if (keyName == "")
                property.name
            else if (keyName == null) {
                property.name
            } else {
                "${keyName}.${property.name}"
            }
            try {
                // Each type goes to its matching encode overload; unlisted types are stored as
                // their toString() text.
                when (newValue) {
                    is String -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Int -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Long -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Boolean -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Float -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is Double -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    is ByteArray -> {
                        // For arrays != compares references, so a new array with the same bytes is
                        // still rewritten.
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue)
                    }

                    else -> {
                        if (oldValue != newValue)
                            getBKV()!!.encode(key, newValue.toString())
                    }
                }

            } catch (e: Exception) {
                // write failures are ignored
            }
        }
    }

    /**
     * Keys here have no prefix, so each literal read key must equal the property name exactly;
     * renaming a property changes the key it writes but not the key it reads.
     */
    class Debug {

        var isDebug: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("isDebug", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue)
        }

        var Level: String by Delegates.observable(
            getBKV()!!.getString("Level", "") ?: ""
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue)
        }

        var _DEBUG_DEBUG_BT: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("_DEBUG_DEBUG_BT", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue)
        }

        var _____DEBUG_PING_APP_HEARTBEAT: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("_____DEBUG_PING_APP_HEARTBEAT", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue)
        }

        /**
         * 无BMS 控制连接回调
         */
        var _DEBUG_NO_BMS_CONNECT: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("_DEBUG_NO_BMS_CONNECT", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue)
        }
            /**
             * Only code inside Debug can change this flag; a change is still persisted through the
             * observer.
             */
            private set

        /**
         * 无BMS QUERY回调
         */
        var _DEBUG_NO_BMS_QUERY: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("_DEBUG_NO_BMS_QUERY", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue)
        }
            private set

        var _DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("_DEBUG_AUTO_BMS_BATTERY_CHARGE_FINISH", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue)
        }
            private set
    }
}
