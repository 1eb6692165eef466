package com.cytador.kkbms.assistant.ui.driverSelect.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.ui.driverSelect.components.selectedBtCard
import com.cytador.kkbms.assistant.ui.driverSelect.mHomeStrings
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage

/**
 * 历史记录: one card per device bound before (mHomeStrings.historyBtCardItemList). A long press selects
 * a card; the bottom bar then offers select all and delete.
 */
@Composable
fun ShowHistoryPage(modifier: Modifier = Modifier, paddings: PaddingValues) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(paddings)
            .padding(10.dp, 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (mHomeStrings.historyBtCardItemList.isEmpty()) {
            Text("暂无连接记录", color = ColorConfigPage.textTitleSecondly)
        }
        for (item in mHomeStrings.historyBtCardItemList) {
            selectedBtCard(item)
        }
    }
}

/** The "home" tab (only reached through the debug start tab): the same device history. */
@Composable
fun ShowHomePage(modifier: Modifier = Modifier, paddings: PaddingValues) = ShowHistoryPage(modifier, paddings)
