/*
 * Describes an app update check result whose defaults mirror the running build's version from
 * bConfig, meaning no newer release. It also carries nested server entries, and toJSON serialises
 * the whole object, nested lists included, through Gson.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import com.google.gson.Gson
import com.cytador.kkbms.assistant.bConfig

/**
 * Every property has a default, so a no-argument instance is a complete "no new version" record.
 * allVersion nests further instances of this same class.
 */
data class UpdateAppVersion(
    var version: String = bConfig.appVersionName,
    var versionCode: Int = bConfig.appVersionCode.toInt(),
    var releaseDate: String = "1970-01-01",
    var releaseNotes: List<String> = listOf("没有发现新版本"),
    var forcedUpdate: Boolean = false,
    var downloadUrlList: List<String> = emptyList(),
    var url: String? = null,
    var md5: String? = "",
    var cloudDisk: String? = null,
    var type: String = "ALL",
    var allVersion: List<UpdateAppVersion>? = emptyList(),
    var rs485ComdPermissionRevoked: Boolean = false,
    var rs485DisableShowCommandList: List<Int> = emptyList(),
    var enableSilentDownload: Boolean = false,
    var enableKKTAuthentication: Boolean = false,
    /**
     * 升级检查时间
     */
    var checkUpdateInterval: Int = 3 * 12,
    /**
     * 购买地址
     */
    var purchaseAddressUrl: String = "",
    val serverList: List<ServerPingItem> = emptyList(),
) {
    /**
     * Builds a fresh Gson per call; with default Gson settings, null properties such as url or
     * cloudDisk are left out of the output.
     */
    fun toJSON(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

    /**
     * One server endpoint entry with host, port, protocol and ping path.
     */
    data class ServerPingItem(
        val name: String = "预设",
        val port: Int = 25261,
        val hostname: String = "cn10.frp.vip",
        val protocol: String = "http:",
        val origin: String = "hhoy://cn10.frp.vip:25261",
        val ping: String = "/ping",
        val disable: Boolean = false,
        val type: String = "dynamic",
    )
}
