package com.cytador.kkbms.assistant.ui.bmsInfo

/**
 * Remote entry point; adds no work beyond putStatusCardExtension().
 */
internal fun BmsInfoStrings.putStatusCardExtensionRemote() {
    putStatusCardExtension()
}
