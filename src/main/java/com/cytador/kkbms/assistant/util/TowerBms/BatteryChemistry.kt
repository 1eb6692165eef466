package com.cytador.kkbms.assistant.util.TowerBms

/**
 * Cell chemistry of the pack; each constant carries its Chinese name.
 */
enum class BatteryChemistry {
    LI_FEPO4,    // 磷酸铁锂
    TERNARY,     // 三元锂
    MANGANESE,   // 锰酸锂
    LITHIUM_TITANATE // 钛酸锂
}
