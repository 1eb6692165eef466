/*
 * A suspending entry point that asks KKServerUtil to query the server URL.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import com.cytador.kkbms.assistant.util.KKServerUtil

suspend fun queryServerUrlAction() {
    KKServerUtil.queryServerUrl()
}
