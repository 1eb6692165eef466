package com.cytador.kkbms.assistant

import android.content.Context

/**
 * eventBus Data
 * 发送信号使用
 * @param code String 事件名称
 * @param data Any 信息内容
 * @param msg String 描述信息
 * @param effective Boolean 是否有效
 * @param context 上下文
 */
data class EventBusData(
    val code: String,
    val data: Any? = null,
    val msg: String? = null,
    val effective: Boolean = true,
    val context: Context? = null,
)
