package com.cytador.kkbms.assistant.ipcChannel

//每通过一个BMS状态循环 例如 读取了 一次电池数据 则 为一次循环
enum class STATE_LOOP_BMS_DEVICE {
    /**
     * This is the only value, so a when over this enum needs just one branch.
     */
    BMS_LOOP_LING
}
