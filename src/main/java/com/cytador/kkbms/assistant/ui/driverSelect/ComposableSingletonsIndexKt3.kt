/*
 * Swaps the page body by the selected bottom bar id and hands each page the scaffold padding.
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.cytador.kkbms.assistant.ui.Dialog.ShowConnectDevicesDialog
import com.cytador.kkbms.assistant.ui.driverSelect.page.ShowDriverSelect
import com.cytador.kkbms.assistant.ui.driverSelect.page.ShowHistoryPage
import com.cytador.kkbms.assistant.ui.driverSelect.page.ShowHomePage
import com.cytador.kkbms.assistant.ui.driverSelect.page.ShowNearConnectPage

internal object ComposableSingletonsIndexKt3 {
    @Composable
    operator fun invoke(
        paddings: PaddingValues,
    ) {
        // An id outside these four renders an empty body.
        when (mHomeStrings.bottomBarSelectIconId.value) {
            "home" -> ShowHomePage(paddings = paddings)

            "history" -> ShowHistoryPage(paddings = paddings)

            "near_connect" -> {
                // This runs on every composition of the near_connect branch, before the page is
                // drawn, so ShowConnectDevicesDialog.release() is called each time this tab
                // recomposes.
                ShowConnectDevicesDialog.release()
                ShowNearConnectPage(paddings = paddings)
            }

            "driver_select" -> ShowDriverSelect(paddings = paddings)

        }
    }
}
