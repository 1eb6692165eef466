/*
 * Picks the top action bar from the id in mHomeStrings.bottomBarSelectIconId. Every bar gets the
 * same background and 10dp padding, plus the result of BmsInfoMainConfig.isScanningUiWorkIng().
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ui.driverSelect.components.ActionBarHistory
import com.cytador.kkbms.assistant.ui.driverSelect.components.driverSelectActionBar
import com.cytador.kkbms.assistant.ui.theme.colorBackground

internal object ComposableSingletonsIndexKt1 {
    // Top bar content for the tab currently selected in the bottom bar
    @Composable
    operator fun invoke() {
        // Only four ids are matched, so any other value falls through and no top bar is drawn. The
        // home and history tabs make the identical ActionBarHistory call.
        when (mHomeStrings.bottomBarSelectIconId.value) {
            "home" -> {
                val modifier = Modifier
                    .background(colorBackground)
                    .padding(horizontal = 10.dp, vertical = 10.dp)
                ActionBarHistory(modifier, BmsInfoMainConfig.isScanningUiWorkIng())
            }

            "history" -> {
                val modifier = Modifier
                    .background(colorBackground)
                    .padding(horizontal = 10.dp, vertical = 10.dp)
                ActionBarHistory(modifier, BmsInfoMainConfig.isScanningUiWorkIng())
            }

            "driver_select" -> {
                val modifier = Modifier
                    .background(colorBackground)
                    .padding(horizontal = 10.dp, vertical = 10.dp)
                // driver_select is the only tab that uses driverSelectActionBar instead of
                // ActionBarHistory.
                driverSelectActionBar(modifier, BmsInfoMainConfig.isScanningUiWorkIng())
            }

            "near_connect" -> {
                val modifier = Modifier
                    .background(colorBackground)
                    .padding(horizontal = 10.dp, vertical = 10.dp)
                // This is the same bar as home and history, with an extra text argument for this
                // tab.
                ActionBarHistory(modifier, BmsInfoMainConfig.isScanningUiWorkIng(), "连接面前设备")
            }
        }
    }
}
