/*
 * Holds the voltage, temperature and current limits shown on the battery status card. The
 * companion builds either a default instance or a new instance filled field by field from
 * BmsInfoMainConfig.batteryStatusCard. All fields hold Int or Float values, so later changes to
 * the card do not reach an instance that was already built.
 */
package com.cytador.kkbms.assistant

/**
 * The temperature fields default to null, while the voltage and current fields default to zero.
 */
data class BmsInfoForStatusData(
    var minVoltage: Int = 0,
    var maxVoltage: Int = 0,
    var deviationVoltage: Int = 0,
    var ambientEmperature: Int? = null,
    var batteryEmperatureMax: Int? = null,
    var batteryEmperatureMin: Int? = null,
    var mosEmperature: Int? = null,
    var maxCurrent: Float = 0f,
    var minCurrent: Float = 0f,
    var maxChargingCurrent: Float = 0f,
    var minChargingCurrent: Float = 0f,
) {
    companion object {
        /**
         * Gives the same result as calling the constructor with every default.
         */
        fun empty(): BmsInfoForStatusData = BmsInfoForStatusData()

        // Snapshot of the current battery status card settings
        fun clone_2(): BmsInfoForStatusData = BmsInfoForStatusData(
            minVoltage = BmsInfoMainConfig.batteryStatusCard.minVoltage,
            maxVoltage = BmsInfoMainConfig.batteryStatusCard.maxVoltage,
            deviationVoltage = BmsInfoMainConfig.batteryStatusCard.deviationVoltage,
            ambientEmperature = BmsInfoMainConfig.batteryStatusCard.ambientEmperature,
            batteryEmperatureMax = BmsInfoMainConfig.batteryStatusCard.batteryEmperatureMax,
            batteryEmperatureMin = BmsInfoMainConfig.batteryStatusCard.batteryEmperatureMin,
            mosEmperature = BmsInfoMainConfig.batteryStatusCard.mosEmperature,
            maxCurrent = BmsInfoMainConfig.batteryStatusCard.maxCurrent,
            minCurrent = BmsInfoMainConfig.batteryStatusCard.minCurrent,
            maxChargingCurrent = BmsInfoMainConfig.batteryStatusCard.maxChargingCurrent,
            minChargingCurrent = BmsInfoMainConfig.batteryStatusCard.minChargingCurrent,
        )
    }
}
