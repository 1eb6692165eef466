package com.cytador.kkbms.assistant.ui.bmsInfo

/**
 * Remote entry point; adds no work beyond putBatVoltageList().
 */
internal fun BmsInfoStrings.putBatVoltageListRemote() {
    putBatVoltageList()
}
