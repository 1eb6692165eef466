package com.cytador.kkbms.assistant.ui.bmsInfo

/**
 * Passes isForceUIRefresh through to putStatusCard without changing it.
 */
internal fun BmsInfoStrings.putStatusCardRemote(isForceUIRefresh: Boolean) {
    putStatusCard(isForceUIRefresh)
}
