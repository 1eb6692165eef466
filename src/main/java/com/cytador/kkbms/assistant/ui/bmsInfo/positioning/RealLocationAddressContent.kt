/*
 * Shows the address of the selected history entry. When that address is empty, it shows a prompt
 * instead, whose braced link calls ShowPositioningSubPageElement.coordinateReverse(strings).
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import androidx.compose.runtime.Composable
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.config.element.MarkupDescription

class RealLocationAddressContent(
    private val strings: BmsInfoStrings
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // 展示选中定位记录的详细地址
        val addressSelected = (BmsInfoMainConfig.positioningHistorySelected.value as t_LocationEvent).address
        val hintPositioningDetail = when{
            addressSelected.isEmpty() -> {
                "❔该地址可能来自于离线定位，{{点击刷新}} 重新逆地理"
            }
            else -> { addressSelected }
        }
        MarkupDescription(
            text = hintPositioningDetail,
            tagCallBack = mapOf(
                "点击刷新" to {
                    ShowPositioningSubPageElement
                        .coordinateReverse(strings)
                }
            )
        )
    }
}
