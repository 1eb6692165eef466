/*
 * Holds app settings as key-value entries: setAuthorized passes the "authorized" flag to updateKV,
 * and Debug exposes switches whose initial values come from getBKV() under a key spelled exactly
 * like the property. Each Debug property is an observable delegate, so every assignment, even of
 * an unchanged value, hands property, old and new value to updateKV.
 */
package com.cytador.kkbms.assistant

import com.cytador.kkbms.assistant.ui.Dialog.UpdateAppVersion
import com.cytador.kkbms.assistant.ui.Dialog.fromatUpdateAppVersion
import java.util.Collections
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.Delegates
import kotlin.reflect.KProperty

class ApplicationConfig {


    /**
     * Writes under the literal key "authorized"; nothing in this class reads it back.
     */
    fun setAuthorized(new: Boolean) {
        updateKV("authorized", new)
    }



    class Debug {

        /**
         * Defaults to false when the key is absent; the !! throws if getBKV() returns null while
         * Debug is constructed.
         */
        var isDebug: Boolean by Delegates.observable(
            getBKV()!!.getBoolean("isDebug", false)
        ) { property, oldValue, newValue ->
            updateKV(property, oldValue, newValue)
        }

        /**
         * A stored null collapses to "", so Level is never null.
         */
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
             * Only code inside Debug can assign this flag.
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
