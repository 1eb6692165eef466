package com.cytador.kkbms.assistant.util.TowerBms

/**
 * ChBatteryData — 电池遥测数据类
 *
 * [removeUnreasonable] 把超出合理范围的字段置为默认值。
 *
 *  ## 合理范围（[removeUnreasonable]）
 *  |字段|范围|超出时|
 *  |------|------|------|
 *  | `voltage`   | 1.0 – 86.0 | 0.0 |
 *  | `current`   | −150 – +150 | 0.0 |
 *  | `soc`       | 0 – 100 | 0 |
 *  | `soh`       | 0 – 100 | 100 |
 *  | `tEnv`      | −50 – 80 | 0 |
 *  | `tMos`      | −50 – 80 | 0 |
 *  | `tCellHigh` | −50 – 80 | 0 |
 *  | `tCellLow`  | −50 – 80 | 0 |
 *  | `cellDiff`  | 1 – 5000 | 0 |
 *  | `speed`     | 0 – 220 | 0 |
 *  | `power`     | −20000 – +20000 | 0.0 |
 *
 * ## 充电状态
 *  [removeUnreasonable] 根据电流推断 [charging]：
 *   - `current` 在 0.5 – 2000 之间 → [charging] 置为 `true`
 *   - `current` 在 −2000 – 0.01 之间 → [charging] 置为 `false`
 */
 data class ChBatteryData(
    var btStatus: String? = null,       // 包状态
    var voltage: Double = 0.0,          // 包电压
    var current: Double = 0.0,          // 电流 — 正数=充电
    var soc: UByte = 0u,                // 电量状态 %
    var soh: UByte = 0u,                // 健康状态 %
    var speed: UByte = 0u,              // 速度
    var btControl: String? = null,      // 控制状态
    var tMos: Int = 0,                  // MOS 温度
    var tCellLow: Int = 0,              // 最低单体温度
    var tCellHigh: Int = 0,             // 最高单体温度
    var tEnv: Int = 0,                  // 环境温度
    var cellDiff: Int = 0,              // 单体压差
    var bmsWarning: String? = null,     // BMS 警告状态字符串
    var power: Double = 0.0,            // 功率
    var charging: Boolean = false,      // 充电状态（由 removeUnreasonable 推断）
    var data : ByteArray? = null        // 原始数据
) {
    /**
     * 复制构造函数 — 复制除 [data] 外的所有字段，[data] 为 null。
     */
    constructor(mk:ChBatteryData): this (
        mk.btStatus, mk.voltage, mk.current, mk.soc, mk.soh, mk.speed, mk.btControl,
        mk.tMos, mk.tCellLow, mk.tCellHigh, mk.tEnv, mk.cellDiff, mk.bmsWarning, mk.power,
        mk.charging
    )

    /** 把除 [data] 外的所有字段重置为默认值。*/
    fun clear() {
        // A fresh default instance supplies the values. Because replace never copies data, data is
        // left as it is.
        replace(ChBatteryData())
    }

    /** 用 [mk] 的值替换除 [data] 外的所有字段。 */
    fun replace(mk: ChBatteryData) {
        btStatus = mk.btStatus
        voltage = mk.voltage
        current = mk.current
        soc = mk.soc
        soh = mk.soh
        speed = mk.speed
        btControl = mk.btControl
        tMos = mk.tMos
        tCellLow = mk.tCellLow
        tCellHigh = mk.tCellHigh
        tEnv = mk.tEnv
        cellDiff = mk.cellDiff
        bmsWarning = mk.bmsWarning
        power =mk.power
        charging = mk.charging
    }

    /**
     * 电压非零且温度与 SOH 之和非零时返回 `true`。
     */
    fun isValid() = voltage != 0.0 && tMos+tCellLow+tCellHigh+soh.toInt()+tEnv != 0

    /**
     * 将超出合理范围的字段置为默认值。
     * ### 规则
     *  1. SOC 超出 0 – 100 -> [soc] 设置为 0
     *  2. SOH 超出 0 – 100 -> [soh] 设置为 100
     *  3. 温度超出 [−50, 80] -> 设置为 0
     *  4. 单体压差超出 1 – 5000 -> 设置为 0
     *  5. 电压超出 1.0 – 86.0 -> 设置为 0
     *  6. 电流超出 -150 – +150 -> 设置为 0
     *  7. 速度超出 0 – 220 -> [speed] 设置为 0
     *  8. 功率超出 -20000 – 20000 -> [power] 设置为 0.0
     *  9. 电流在 [0.5, 2000] 内 -> [charging] 设置为 `true`
     * 10. 电流在 [-2000, 0.01] 内 -> [charging] 设置为 `false`
     */
    fun removeUnreasonable() {
        // A bad soc falls to 0 but a bad soh falls to 100. For example, 120 gives soc 0 and soh
        // 100.
        if (soc < 0u || soc > 100u) soc = 0u // 电量状态
        if (soh < 0u || soh > 100u) soh = 100u // SOH
        if (tEnv !in -50..80) tEnv = 0 // 环境温度
        if (tMos !in -50..80) tMos = 0 // MOS 温度
        if (tCellHigh !in -50..80) tCellHigh = 0 // 最高单体温度
        if (tCellLow !in -50..80) tCellLow = 0 // 最低单体温度
        // A cellDiff of 0 also lies outside 1..5000, so it stays 0. Negative values also become 0.
        if (cellDiff !in 1..5000) cellDiff = 0 // 单体压差
        // A voltage below 1.0 is treated as absent and set to 0.0, which isValid then rejects.
        if (voltage !in 1.0..86.0) voltage = 0.0 // 电压
        // This must come before the charging checks, because they read the clamped current.
        if (current !in -150.0..150.0) current = 0.0 // 电流
        if (speed < 0u || speed > 220u) speed = 0u // 速度
        if (power !in -20000.0..20000.0) power = 0.0 // 功率
        // This runs after current is clamped, so an out-of-range current is already 0.0 and ends
        // with charging false. A current between 0.01 and 0.5 changes nothing, so charging keeps
        // its last value. For example, 0.3 after 1.2 still reads as charging.
        if (current in 0.5..2000.0 && !charging) charging = true // 充电
        if (current in -2000.0..0.01 && charging) charging = false // 放电
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChBatteryData) return false

        if (btStatus != other.btStatus) return false
        // compareTo is used instead of == so that NaN matches NaN and 0.0 differs from -0.0, in
        // line with Double.hashCode below.
        if (voltage.compareTo(other.voltage) != 0) return false
        if (current.compareTo(other.current) != 0) return false
        if (soc != other.soc) return false
        if (soh != other.soh) return false
        if (speed != other.speed) return false
        if (btControl != other.btControl) return false
        if (tMos != other.tMos) return false
        if (tCellLow != other.tCellLow) return false
        if (tCellHigh != other.tCellHigh) return false
        if (tEnv != other.tEnv) return false
        if (cellDiff != other.cellDiff) return false
        if (bmsWarning != other.bmsWarning) return false
        if (power.compareTo(other.power) != 0) return false
        if (charging != other.charging) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = btStatus?.hashCode() ?: 0
        result = 31 * result + voltage.hashCode()
        result = 31 * result + current.hashCode()
        result = 31 * result + soc.hashCode()
        result = 31 * result + soh.hashCode()
        result = 31 * result + speed.hashCode()
        result = 31 * result + (btControl?.hashCode() ?: 0)
        result = 31 * result + tMos.hashCode()
        result = 31 * result + tCellLow.hashCode()
        result = 31 * result + tCellHigh.hashCode()
        result = 31 * result + tEnv.hashCode()
        result = 31 * result + cellDiff.hashCode()
        result = 31 * result + (bmsWarning?.hashCode() ?: 0)
        result = 31 * result + power.hashCode()
        result = 31 * result + charging.hashCode()
        // data is hashed by content, while every other field is hashed in the same order that
        // equals checks them.
        result = 31 * result + (data?.contentHashCode() ?: 0)
        return result
    }
}
