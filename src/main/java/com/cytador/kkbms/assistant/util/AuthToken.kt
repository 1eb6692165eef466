/*
 * Holds an auth response decoded with Gson: top-level status and token fields, a list of UserInfo
 * device records and an optional nested TokenInfoData. Every property has a default, so each class
 * gets a no-arg constructor and keys missing from the JSON keep those defaults.
 */
package com.cytador.kkbms.assistant.util

import com.google.gson.annotations.SerializedName

data class AuthToken(
    @SerializedName("code")
    val code: Int = 0,
    @SerializedName("state")
    val state: String = "",
    @SerializedName("token")
    val token: String = "",
    @SerializedName("exists")
    val exists: Boolean = false,
    @SerializedName("msg")
    val msg: String = "",
    @SerializedName("block")
    val block: Boolean = false,
    @SerializedName("validPeriod")
    val validPeriod: Long = 0L,
    @SerializedName("currentTime")
    val currentTime: Long = 0L,
    @SerializedName("firstDiscoverTime")
    val firstDiscoverTime: Long = 0L,
    @SerializedName("daysUse")
    val daysUse: Int = 0,
    @SerializedName("error")
    val error: String? = null,

    @SerializedName("userList")
    val userList: List<UserInfo> = emptyList(),
    @SerializedName("data")
    val data: TokenInfoData? = null,
) {

    /**
     * One entry of userList. Times are Long values, and missing strings stay empty.
     */
    data class UserInfo(
        @SerializedName("firstCertificationTime")
        val firstCertificationTime: Long = 0,
        @SerializedName("firstProvince")
        val firstProvince: String = "",
        @SerializedName("lastLoginTime")
        val lastLoginTime: Long = 0,
        @SerializedName("androidVersion")
        val androidVersion: String = "",
        @SerializedName("brand")
        val brand: String = "",
        @SerializedName("model")
        val model: String = "",
        @SerializedName("id")
        val id: String = ""
    )

    data class TokenInfoData(
        val block: Boolean = false,
        val createTime: String = "",
        val firstDiscoverTime: Long = 0L,
        val limited: Int = 999,
        val mainToken: String? = null,
        val registered: List<String> = emptyList(),
        val token: String? = null,
        val valid: Boolean = true,
        val validPeriod: Int = 7,
        val validPeriodHold: Int = 7
    )
}
