package com.cytador.kkbms.assistant.ui.bmsInfo.positioning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.FormatElapsed

/** The position being viewed: the one picked in the history, else the latest. */
object PositioningInfo {
    @Composable
    fun showEHistoryItemInfoData(strings: BmsInfoStrings) {
        val item = BmsInfoMainConfig.positioningHistorySelected.value
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (item == null) {
                Text("暂无定位记录", color = ColorConfigPage.textTitleSecondly, fontSize = 12.sp)
                return@Column
            }
            Text(item.name.ifEmpty { "未命名位置" }, color = ColorConfigPage.textTitle, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            Text(item.address.ifEmpty { "地址未解析" }, color = ColorConfigPage.textTitleSecondly, fontSize = 12.sp)
            Text(
                "${FormatElapsed.formatTimestamp(item.time, "yyyy-MM-dd HH:mm:ss")}  电量 ${item.soc}%  ${item.type}",
                color = ColorConfigPage.textTitleSecondly, fontSize = 10.sp
            )
            Text("${item.latitude}, ${item.longitude} (${item.coordType})", color = ColorConfigPage.textTitleSecondly, fontSize = 10.sp)
        }
    }
}
