/*
 * Reports whether a key event comes from the Enter key; any other key gives false.
 */
package com.cytador.kkbms.assistant.ui.element

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

internal object EnterKeyFilter {
    operator fun invoke(it: KeyEvent): Boolean {
        return it.key == Key.Enter
    }
}
