/*
 * When the Compose effect is disposed, clears the strings, GATT snapshot and device serial held in
 * SubRs485Sniff's shared state.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage

import androidx.compose.runtime.DisposableEffectResult

class ShowSubPageRs485SniffDisposable() : DisposableEffectResult {
    override fun dispose() {
        SubRs485Sniff.strings = null
        SubRs485Sniff.gattSnapshot.clear();
        SubRs485Sniff.deviceSN.value = ""
    }
}
