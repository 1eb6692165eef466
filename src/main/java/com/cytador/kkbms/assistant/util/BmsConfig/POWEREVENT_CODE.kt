package com.cytador.kkbms.assistant.util.BmsConfig

/**
 * 电池充电，静置，放电等枚举状态
 */
enum class POWEREVENT_CODE {
    /**
     * 充电状态
     */
    CHARGE,

    /**
     * 静置状态
     */
    STILL,

    /**
     * 放电状态
     */
    DISCHARGE,

    /**
     * 空状态，用于对比
     */
    NONE,
}
