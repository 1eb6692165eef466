/*
 * Holds simple-mode colors in a singleton object, all fully opaque since each literal's alpha byte
 * is FF.
 */
package com.cytador.kkbms.assistant.ui.theme

import androidx.compose.ui.graphics.Color

object SimpleModeColor {
    val parentColor = Color(0xFF6E85B9)
    val alertColorCritical = Color(0xFF3389B7)
    val alertColorGene = Color(0xFFFA788E)
    val alertAbsolute = Color(0xFFF34E1E)
    val inactiveColor = Color(0xFF8F8F8F)
}
