package com.cytador.kkbms.assistant.util.SendMessage

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.util.TowerBms.chargingCalculationTime

/**
 * 消息模版共用部分
 */
object MessageTemplate {
    // 预计充电时长：电流不足 0.1A 时按最大充电电流估算
    fun chargingTimeStr(): String {
        return chargingCalculationTime(
            BmsInfoMainConfig.device.ratedCapacity,
            BmsInfoMainConfig.battery8909Status.capacity,
            if (BmsInfoMainConfig.batteryStatus.current >= 0.1) BmsInfoMainConfig.batteryStatus.current else BmsInfoMainConfig.batteryStatusCard.maxChargingCurrent
        )
    }
}
