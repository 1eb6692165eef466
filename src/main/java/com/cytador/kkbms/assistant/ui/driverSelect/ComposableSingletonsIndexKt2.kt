/*
 * Draws the bottom navigation by passing mHomeStrings to ShowHomeBottomBar.
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.runtime.Composable

internal object ComposableSingletonsIndexKt2 {
    @Composable
    operator fun invoke() {
        //投影底部导航
        ShowHomeBottomBar(mHomeStrings)
    }
}
