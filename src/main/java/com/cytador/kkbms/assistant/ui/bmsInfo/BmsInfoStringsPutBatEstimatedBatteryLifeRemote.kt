/*
 * Extension alias that calls putBatEstimatedBatteryLife on the same BmsInfoStrings receiver.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

internal fun BmsInfoStrings.putBatEstimatedBatteryLifeRemote() =
    putBatEstimatedBatteryLife()
