package com.cytador.kkbms.assistant.util

// 位掩码枚举接口
interface BitmaskEnum {
    /**
     * Combined into one Int mask, so each constant needs its own bit.
     */
    val value: Int       // 用于位掩码计算的整数值
    val displayName: String  // 显示名称
}
