/*
 * Holds an app-update description (version, notes, download links, feature flags, a server list)
 * and turns itself into JSON with Gson. The current build's version name and code are the fallback
 * version. Every constructor parameter has a default, so the class gets a no-argument constructor.
 * Gson decoding then leaves absent fields at these defaults.
 */
package com.cytador.kkbms.assistant.util

import com.google.gson.Gson
import com.cytador.kkbms.assistant.bConfig

/**
 * allVersion nests this same type, so serialization walks every listed version too. toJSON returns
 * null instead of throwing when Gson fails.
 */
data class UpdateAppVersion(
    // 版本
    var version: String = bConfig.appVersionName,
    var versionCode: Int = bConfig.appVersionCode.toInt(),
    // 发布日期
    var releaseDate: String = "1970-01-01",
    // 发行说明
    var releaseNotes: List<String> = listOf("没有发现新版本"),
    // 是否强制更新
    var forcedUpdate: Boolean = false,
    // 下载URL
    var downloadUrlList: List<String> = listOf(),
    var url: String? = null,
    var md5: String? = "",
    // 网盘 下载地址
    var cloudDisk: String? = null,
    // App 类型
    var type: String = "ALL",
    //所有版本
    var allVersion: List<UpdateAppVersion>? = listOf(),

    /**
     * Rs485 控制指令权限撤销
     */
    var rs485ComdPermissionRevoked: Boolean = false,

    /**
     * Rs485 禁止显示的指令
     */
    var rs485DisableShowCommandList: List<Int> = emptyList(),

     /**
     * 是否启用静默下载
     */
    var enableSilentDownload: Boolean = false,

    /**
     * 是否启用KKT身份认证
     */
    var enableKKTAuthentication: Boolean = false,

    // 检查更新时间间隔
    var checkUpdateInterval: Int = 36,

    /**
     * 购买页面地址
     */
    var purchaseAddressUrl: String = "",
    /**
     * 服务器列表
     */
    val serverList: List<ServerPingItem> = emptyList()
) {
    /**
     * Every field has a default, so an entry built with no arguments is a complete preset server
     * entry.
     */
    data class ServerPingItem(
        val name: String = "预设",
        val port: Int = 25261,
        val hostname: String = "cn10.frp.vip",
        val protocol: String = "http:",
        val origin: String = "hhoy://cn10.frp.vip:25261",
        val ping: String = "/ping",
        val disable:Boolean = false,
        val type:String = "dynamic"
    )

    /**
     * 转换json
     */
    fun toJSON() = runCatching { Gson().toJson(this) }.getOrNull()
}
