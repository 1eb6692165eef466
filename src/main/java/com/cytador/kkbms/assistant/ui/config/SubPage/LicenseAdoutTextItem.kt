package com.cytador.kkbms.assistant.ui.config.SubPage

/**
 *
 * @param name 组件名
 * @param license 使用协议
 * @param licenseUrl 协议链接
 * @param licenseDocumented 仓库链接
 */
data class LicenseAdoutTextItem(
    val name: String?,
    val license: String,
    val licenseUrl: String?,
    val licenseDocumented: String
)
