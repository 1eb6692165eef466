/*
 * Draws a full-width action bar on the theme background, with ProfileButton at the start, a bold
 * title in the middle and a round settings button at the end. SpaceBetween pushes the three apart.
 * The caller's isRefreshIng state goes straight through to ProfileButton, so both hold the same
 * state object.
 */
package com.cytador.kkbms.assistant.ui.driverSelect.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.theme.colorBackground
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariant

@Composable
private fun ControlButton(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // A fixed 48 dp white circle; a tap calls AppPageRoute.ShowConfigPage() with no arguments.
    Surface(onClick = { AppPageRoute.ShowConfigPage() }, modifier = modifier.size(48.dp), shape = CircleShape, color = Color.White) {
        Icon(
            painter = painterResource(R.drawable.ic_control_settings),
            modifier = Modifier.padding(8.dp).fillMaxSize(),
            contentDescription = stringResource(R.string.action_bar_rx_button_droid_config)
        )
    }
}

@Composable
fun ActionBarHistory(modifier: Modifier = Modifier, isRefreshIng:MutableState<Boolean>,title:String="连接设备历史") {
    // Alignment.Top lines up the top edges of the three children, so a taller child does not move
    // the title down.
    Row(modifier = modifier.background(colorBackground).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        ProfileButton(isRefreshIng=isRefreshIng)
        // The Column and the inner Row each hold a single child, so their 4 dp and 8 dp spacing
        // has no visible effect.
        Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = colorTextPrimaryVariant
                )
            }
        }
        // ControlButton is called without a modifier, so it keeps its default 48 dp size and white
        // circle.
        ControlButton()
    }
}
