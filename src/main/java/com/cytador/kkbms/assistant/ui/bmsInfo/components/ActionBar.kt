/*
 * Builds the top bar of the BMS info screen: a back button on the left, the device label with a
 * link-status pill in the middle, and a settings button on the right. ActionBar takes its data
 * from a NavigationBarStrings instance and hands its MutableState fields down to the private
 * composables. Reading `.value` inside those composables makes them recompose when the states
 * change. The bar also writes its own measured height back into that same object. The buttons only
 * change routes and global flags; they don't touch the passed states.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.bmsInfo.NavigationBarStrings
import com.cytador.kkbms.assistant.ui.theme.colorBackground
import com.cytador.kkbms.assistant.ui.theme.colorGradient1
import com.cytador.kkbms.assistant.ui.theme.colorGradient2
import com.cytador.kkbms.assistant.ui.theme.colorGradient3
import com.cytador.kkbms.assistant.ui.theme.colorTextPrimaryVariant
import com.cytador.kkbms.assistant.ui.theme.colorTextSecondaryVariant

@Composable
fun ActionBar(
    modifier: Modifier = Modifier,
    nav: NavigationBarStrings
) {

    // onGloballyPositioned runs after each layout pass and stores the row's height in pixels into
    // nav.height, so other code can read how tall the bar is. SpaceBetween pins the first and last
    // children to the edges and leaves the status column between them.
    Row(
        modifier = modifier
            .onGloballyPositioned { mav ->
                nav.height.value = mav.size.height
            }
            .background(color = colorBackground)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        ControlButton()

        DeviceLinkStatus(
            deviceConnectionStatus = nav.deviceConnectionStatus,
            deviceSN = nav.deviceSN,
            colorBatteryStatusTableDriver = nav.colorBatteryStatusTableDriver
        )

        ProfileButton()
    }
}

/**
 * The order inside onClick is navigate first, then IpcMain.stopBms(). Both calls happen in the
 * same click, so leaving the BMS view always goes with that stop call.
 */
@Composable
private fun ControlButton(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    Surface(
        onClick = {
            AppPageRoute.ShowHome()
            IpcMain.stopBms()
        },
        shape = CircleShape,
        color = Color.White,
        modifier = modifier.size(48.dp),
    ) {
        // In a 48dp circle with 12dp padding, the icon is drawn in the remaining 24dp square at
        // 60% opacity.
        Image(
            painter = painterResource(R.drawable.ic_settings),
            alpha = .6f,
            modifier = Modifier.fillMaxSize().padding(12.dp),
            contentScale = ContentScale.FillBounds,
            contentDescription = "",
        )
        // the placeholder icon is the settings button's, so the button says what it does
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("返回") }
    }
}

/**
 * ProfileButton uses the same 48dp circular style as ControlButton, but it leads to the
 * configuration page instead of home.
 */
@Composable
private fun ProfileButton(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Both flags are set before ShowConfigPage() is called, so they already hold true when the
    // route change happens. Nothing in this file resets them.
    Surface(
        onClick = {
            BmsInfoMainConfig.lockDeviceCache.set(true)
            Config.userInSettings.set(true)
            AppPageRoute.ShowConfigPage()
        },
        shape = CircleShape,
        color = Color.White,
        modifier = modifier.size(48.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.ic_settings),
            alpha = .6f,
            modifier = Modifier.fillMaxSize().padding(12.dp),
            contentScale = ContentScale.FillBounds,
            contentDescription = "",
        )
    }
}

/**
 * DeviceLinkStatus takes the states themselves rather than plain values. Reading them here keeps
 * recomposition limited to this column and its ProgressBar.
 */
@Composable
private fun DeviceLinkStatus(
    modifier: Modifier = Modifier,
    deviceConnectionStatus: MutableState<String>,
    deviceSN: MutableState<String>,
    colorBatteryStatusTableDriver: MutableState<Color>
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The whole row is the tap target, so tapping either the icon or the label opens driver
        // selection.
        Row(
            modifier = Modifier.clickable(onClick = {
                AppPageRoute.ShowDriverSelect()
            }),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // offset moves where the icon is drawn without changing its measured size. Because the
            // text gets the same -10dp shift, the 8dp spacing between them stays the same on
            // screen.
            Image(
                painter = painterResource(R.drawable.ic_select_bt),
                contentScale = ContentScale.FillHeight,
                alpha = 0.5f,
                modifier = Modifier
                    .height(8.dp)
                    .padding(top = 2.dp)
                    .offset(x = (-10).dp),
                contentDescription = null,
            )

            // Prefer the last 8 characters of the cached device name, fall back to the serial number
            Text(
                text = if (BmsInfoMainConfig.deviceName.isNotEmpty()) {
                    "${BmsInfoMainConfig.deviceName.takeLast(8)}"
                } else {
                    "${deviceSN.value}"
                },
                color = colorTextPrimaryVariant,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.offset(x = (-10).dp)
            )
        }

        ProgressBar(
            deviceConnectionStatus = deviceConnectionStatus,
            colorBatteryStatusTableDriver = colorBatteryStatusTableDriver
        )
    }
}

/**
 * ProgressBar draws no progress. It draws a rounded gradient pill holding the connection-status
 * text and a colored dot.
 */
@Composable
private fun ProgressBar(
    modifier: Modifier = Modifier,
    deviceConnectionStatus: MutableState<String>,
    colorBatteryStatusTableDriver: MutableState<Color>
) {
    // With stops at 0, 0.25 and 1, the first quarter of the width blends colorGradient1 into
    // colorGradient2. The remaining three quarters blend colorGradient2 into colorGradient3.
    // Padding is applied after the background, so the gradient covers the padded area too.
    Box(
        modifier = modifier
            .background(
                brush = Brush.linearGradient(
                    colorStops = arrayOf(
                        0f to colorGradient1,
                        0.25f to colorGradient2,
                        1f to colorGradient3,
                    )
                ),
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 10.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "${deviceConnectionStatus.value}",
                color = colorTextSecondaryVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The dot's color comes from colorBatteryStatusTableDriver, so whoever owns that state
            // controls the status signal. The 5dp start padding keeps the dot apart from the
            // status text.
            Text(
                text = "●",
                color = colorBatteryStatusTableDriver.value,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 5.dp),
            )
        }
    }
}
