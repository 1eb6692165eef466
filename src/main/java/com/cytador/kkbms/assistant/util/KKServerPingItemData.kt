/*
 * Payload nested in KKServerPingItem.data. Its string fields except firstDiscoverTime are nullable
 * and stay null when not set.
 */
package com.cytador.kkbms.assistant.util

import com.google.gson.annotations.SerializedName

data class KKServerPingItemData(
    @SerializedName("token") val token: String? = null,
    @SerializedName("aid") val aid: String? = null,
    @SerializedName("currentTime") val currentTime: Long = 0,
    @SerializedName("machineKey") val machineKey: String? = null,
    @SerializedName("exists") val exists: Boolean = false,
    @SerializedName("firstDiscoverTime") val firstDiscoverTime: String = "",
)
