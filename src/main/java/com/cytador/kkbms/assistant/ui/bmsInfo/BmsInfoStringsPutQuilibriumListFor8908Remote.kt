package com.cytador.kkbms.assistant.ui.bmsInfo

/**
 * Remote entry point; adds no work beyond putQuilibriumListFor8908().
 */
internal fun BmsInfoStrings.putQuilibriumListFor8908Remote() {
    putQuilibriumListFor8908()
}
