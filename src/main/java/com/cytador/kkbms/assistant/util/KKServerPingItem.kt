/*
 * Holds a ping reply: a status code, a state, an optional error, a nested data payload and timing
 * fields. The helper members judge the reply only from code, state and error.
 */
package com.cytador.kkbms.assistant.util

import com.google.gson.annotations.SerializedName

//"code": 200,
//"state": "success",
//"data": {
//    "exists": false,
//    "token": "",
//    "aid": "",
//    "currentTime": 0,
//    "machineKey": "",
//    "firstDiscoverTime": ""
//}
data class KKServerPingItem(
    @SerializedName("currentTime") val currentTime: Long = 0,
    @SerializedName("endHrtime") val endHrtime: Float = 0f,
    @SerializedName("startHrtime") val startHrtime: Float = 0f,
    @SerializedName("ntp") val ntp: Long = 0L,
    @SerializedName("code") val code: Int = 400,
    @SerializedName("state") val state: String = "fail",
    @SerializedName("data") val data: KKServerPingItemData? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("userHrtime") var userHrtime: Long = 0,
) {
    // 验证字段值
    val hasError: Boolean
        get() = error != null
    
    /**
     * Accepts only 200, 400 and 404, so for example a reply with code 500 returns false.
     */
    fun isValidCode(): Boolean = code == 200 || code == 400 || code == 404
    
    fun isValidState(): Boolean = state == "fail" || state == "success"
    
    /**
     * Both checks must match: code 200 with state "fail" is not a success, and neither is an
     * instance built from the defaults.
     */
    fun isSuccess(): Boolean = code == 200 && state == "success"
}
