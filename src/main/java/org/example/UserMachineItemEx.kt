/*
 * Holds one machine record, turns it to and from JSON with Gson, and turns its first-seen time
 * into epoch milliseconds; the JSON helpers give null instead of throwing.
 */
package org.example

import com.cytador.kkbms.assistant.util.MachineDevicesItem
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale

data class UserMachineItemEx(
    val deviceFirstTime: String,
    val createTime: String,
    val devicesSize: Int = 1,
    val remoteRegCount: Int = 0,
    val devicesInfo: MachineDevicesItem? = null,
    val token: String? = null,
    val mainToken: String? = null,
    val block: Int? = 0,
    val aid: String? = null,
    val machineKey: String? = null,
    val md5: String? = null,
    val cloudMd5: String? = null,
) {
    companion object {
        /**
         * Any Throwable from Gson, such as malformed text, gives null, so callers must check the
         * result.
         */
        fun fromJSON(json: String): UserMachineItemEx? {
            return try {
                Gson().fromJson(json, UserMachineItemEx::class.java)
            } catch (e: Throwable) {
                null
            }
        }

        fun toJSON(userMachine: UserMachineItemEx): String? {
            return try {
                Gson().toJson(userMachine, UserMachineItemEx::class.java)
            } catch (e: Throwable) {
                null
            }
        }
    }
    /**
     * Uses "{}" when serialization fails, so this never returns null.
     */
    fun toJSON(): String {
        return toJSON(this) ?: "{}"
    }

    // A deviceFirstTime of "0" means unknown; fall back to createTime.
    val deviceFirstTimeUtc: Long
        get() = try {
            if (deviceFirstTime == "0")
                // The pattern is read in the default time zone and locale.
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(createTime)?.time ?: 0
            else
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(deviceFirstTime)?.time ?: 0
        } catch (e: Throwable) {
            // Text that doesn't fit the pattern, such as one without seconds, throws here and
            // gives 0.
            0
        }
}
