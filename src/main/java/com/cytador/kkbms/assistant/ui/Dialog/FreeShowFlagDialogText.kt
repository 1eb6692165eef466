/*
 * Holds three observable lists of Chinese message lines shown to free-edition users: a data-update
 * pause notice, an offline notice and a home-screen welcome.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.runtime.mutableStateListOf

object FreeShowFlagDialogText {
    /**
     * As snapshot state lists, composables reading these recompose when lines are added, removed
     * or replaced.
     */
    val freeT = mutableStateListOf<String>(
        "Hi 尊敬的 KKBMS助手 用户",
        "您正在使用免费版，但难以避免需要调用云服务",
        "因此我们暂停了您的数据更新,现在已为您恢复",
        "当然我们不考虑广告，也从未想过添加广告",
        "但云服务是高昂的固定支出，所以耽误您几秒"
    )
    val freeOffline = mutableStateListOf<String>(
        "Hi 尊敬的 KKBMS助手 用户",
        "您似乎禁用了助手的网络,或处于离线",
        "我们无从可知是否正版的助手",
        "请因此我们切换到小程序模式(无后台更新+广告)",
        "耽误了您宝贵的几秒实在抱歉~",
    )
    val freeHome = mutableStateListOf<String>(
        "Hi 欢迎使用 KKBMS助手",
        "👀无广告 🎫不断连 💎功能强",
        "🐨更专业 🐟界面优 🦄刷新稳",
        "🍈不限设备 🌰自由使用",
        "📶电量掌握 📶无惧推车",
    )
}
