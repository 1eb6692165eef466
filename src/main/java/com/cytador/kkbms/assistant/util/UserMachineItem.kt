/*
 * Holds one user-machine record read through Gson, with each property tied by @SerializedName to
 * the JSON key of the same name, so renaming a property leaves the wire format unchanged.
 */
package com.cytador.kkbms.assistant.util

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter has a default, Kotlin also emits a no-arg constructor that Gson can call,
 * so a key missing from the JSON keeps its default (empty string, zero or null).
 */
data class UserMachineItem(
    @SerializedName("deviceFirstTime") val deviceFirstTime: String = "",
    @SerializedName("createTime") val createTime: String? = null,
    @SerializedName("devicesSize") val devicesSize: Int = 0,
    @SerializedName("remoteRegCount") val remoteRegCount: Int = 0,
    @SerializedName("devicesInfo") val devicesInfo: MachineDevicesItem? = null,
    @SerializedName("token") val token: String = "",
    @SerializedName("mainToken") val mainToken: String = "",
    @SerializedName("block") val block: Int = 0,
    @SerializedName("aid") val aid: String = "",
    @SerializedName("md5") val md5: String? = null,
    @SerializedName("cloudMd5") val cloudMd5: String? = null,
    @SerializedName("machineKey") val machineKey: String = "",
    @SerializedName("lastUpdate") val lastUpdate: String = "",
    @SerializedName("lastUpdatedCloud") val lastUpdatedCloud: String = "",
    @SerializedName("firstRegistList") val firstRegistList: List<String>? = null,
    @SerializedName("deviceList") val deviceList: List<String>? = null,
)
