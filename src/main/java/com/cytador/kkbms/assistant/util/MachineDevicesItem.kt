/*
 * Holds one device record with Gson field names, where androidVersion may arrive as text or as a
 * number.
 */
package com.cytador.kkbms.assistant.util

import com.google.gson.annotations.SerializedName

data class MachineDevicesItem(
    @SerializedName("firstProvince") val firstProvince: String = "",
    @SerializedName("province")      val province: String = "",
    @SerializedName("androidVersion")val androidVersion: Any = "",
    @SerializedName("brand")         val brand: String = "",
    @SerializedName("model")         val model: String = "",
) {

    /**
     * A String is returned as is and a number is converted to text, so a Double 11.0 gives "11.0";
     * null or any other type gives an empty string.
     */
    fun getVersion(): String {
        return when (val v = androidVersion) {
            is String -> v
            is Int -> v.toString()
            is Double -> v.toString()
            else -> ""
        }
    }

}
