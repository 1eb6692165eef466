/*
 * Renders the BMS connection screen, choosing which sub-page body and bottom bar to show from the
 * page id held in the shared bmsConnectionStrings object. ShowBmsConnect stores an optional
 * incoming id into that object and then switches on it. ActionBar reads the same object to decide
 * where the back button goes and what the skip label says. Both functions depend on that top-level
 * variable, so any code that changes showPageId changes what both of them show.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.util.Shake

/**
 * Top-level and nullable, so it persists across compositions and can be cleared elsewhere;
 * ShowBmsConnect recreates it when it finds null.
 */
var bmsConnectionStrings: ShowBmsConnectStrings? = ShowBmsConnectStrings()

@Composable
fun ShowBmsConnect(bmsConnectStringsId: String? = null) {
    if (bmsConnectionStrings == null) {
        bmsConnectionStrings = ShowBmsConnectStrings()
    }
    // The local copy is what the rest of this composition reads, instead of the top-level
    // variable.
    val strings = bmsConnectionStrings!!
    // A null argument keeps the current page. For example, calling with null while the page is
    // "sub_auth_token" leaves it at "sub_auth_token".
    strings.showPageId.value = bmsConnectStringsId ?: strings.showPageId.value
    val androidContext = LocalContext.current
    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        topBar = { ActionBar() },
        bottomBar = {
            when (strings.showPageId.value) {
                "sub_cont_rs485_sniff" -> SubRs485Sniff.ShowBottomBar()
                "sub_user_data_correction" -> SubDataCorrection.ShowBottomBar()
                "sub_auth_token" -> SubAuthToken.ShowBottomBar()
                "sub_cont_failed" -> SubContFailed.ShowBottomBar()
            }
        },
        containerColor = Color.White,
        content = { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp, vertical = 10.dp),
            ) {
                // The four ids match those in the bottom bar. Any other id renders an empty body
                // and no bottom bar.
                when (strings.showPageId.value) {
                    "sub_cont_rs485_sniff" -> SubRs485Sniff.ShowSubPageRs485Sniff()
                    "sub_user_data_correction" -> SubDataCorrection.ShowSubDataCorrection()
                    "sub_auth_token" -> SubAuthToken.ShowSubPageAuthToken()
                    "sub_cont_failed" -> SubContFailed.ShowSubPageContFailed()
                }
            }

        },
    )
}

@Composable
fun ActionBar(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        //返回键
        Surface(
            modifier = modifier
                .weight(0.2f)
                .size(48.dp),
            onClick = {
                if (bmsConnectionStrings?.showPageId?.value == "sub_cont_rs485_sniff") {
                    // On the sniff page, back returns home instead of to the previous page. It
                    // also stops the ghost Bluetooth link for the stored MAC address.
                    AppPageRoute.ShowHome()
                    BmsInfoMainConfig.stopGhostBt(BmsInfoMainConfig.macAddress)
                } else {
                    AppPageRoute.ShowBackPage()
                }
            },
            shape = CircleShape,
            color = Color.White,
            content = { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("返回") } }
        )
        // The weights 0.2 + 0.6 + 0.2 split the full row width, pushing the back and skip controls
        // to opposite edges.
        Spacer(modifier = Modifier.weight(0.6f))

        //跳过测试
        val modifier = Modifier.weight(0.2f)

        // A null page id falls back to "not", which shows "跳过". The correction and sniff pages get
        // blank text instead.
        val tips = when (bmsConnectionStrings?.showPageId?.value ?: "not") {
            "sub_user_data_correction" -> "   "
            "sub_cont_rs485_sniff" -> "   "
            else -> "跳过"
        }

        // Remembered so the same interaction source survives recomposition. Passing a null
        // indication on the next line draws no click ripple.
        val interactionSource = remember { MutableInteractionSource() }

        Text(tips, modifier.clickable(interactionSource, null, onClick = {
            if (Shake.isset("Skip and go to the BMS display page", 1500)) return@clickable
            SubRs485Sniff.rs485Device?.let {
                // The RS485 device is disconnected and then cleared, so later code finds no open
                // device. Next the skip flag is set, and only then does navigation to the BMS info
                // page happen.
                it.disConnect()
                SubRs485Sniff.rs485Device = null
            }
            BmsInfoMainConfig.device.isSkipBasedRS485Test = true
            AppPageRoute.ShowBmsInfo()
        }), textAlign = TextAlign.Center, style = TextStyle(color = Color(0xFF659BE1), fontSize = 15.sp))
    }
}
