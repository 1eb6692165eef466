/*
 * Compose page for finding a nearby battery over Bluetooth or NFC. While the shared flag
 * BmsInfoMainConfig.isScanningUiWorkIng is set, the top image pulses and a signal-threshold
 * selector replaces the start button. A coroutine loop polls mHomeStrings.bleDeviceLIst every 1.2
 * s and filters the devices by that threshold and by ShowConnectDevicesDialog's address list. It
 * then ranks them and hands up to five to ShowConnectDevicesDialog, opening the dialog for the
 * strongest one while scanning runs. Setting LockDialogShow stops the loop from touching the
 * dialog.
 */
package com.cytador.kkbms.assistant.ui.driverSelect.page

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.getBConfig
import com.cytador.kkbms.assistant.ui.Dialog.ShowConnectDevicesDialog
import com.cytador.kkbms.assistant.ui.config.RefreshMethod
import com.cytador.kkbms.assistant.ui.config.element.SingleChoiceSegmentedButton
import com.cytador.kkbms.assistant.ui.config.element.SingleTabButton
import com.cytador.kkbms.assistant.ui.driverSelect.StartScanningWork
import com.cytador.kkbms.assistant.ui.driverSelect.StopScanningWork
import com.cytador.kkbms.assistant.ui.driverSelect.mHomeStrings
import com.cytador.kkbms.assistant.ui.element.SubNote
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.macToLong
import kotlinx.coroutines.delay

@Composable
fun ShowNearConnectPage(modifier: Modifier = Modifier, paddings: PaddingValues) {
    val infiniteTransition = rememberInfiniteTransition()

    // Alpha runs from 0 to 1 linearly in 600 ms and then reverses, so one fade out and back takes
    // 1.2 s.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(600, easing = LinearEasing), repeatMode = RepeatMode.Reverse)
    )
    // Seeded from the saved nearBtConnectStrength, where 0 means no threshold was chosen. The
    // remember keeps the user's pick across recompositions.
    val btStrength = remember { mutableIntStateOf(getBConfig().nearBtConnectStrength) }

    val context: Context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .offset(y=(-20).dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_authentication_bms_load_0),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(0.6f)
            )
            // This image is drawn over the first one in the same Box. Only this layer blinks
            // during a scan, and it stays fully opaque otherwise.
            Image(
                painter = painterResource(id = R.drawable.ic_authentication_bms_load_1),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                     .alpha(if(BmsInfoMainConfig.isScanningUiWorkIng.value) alpha else 1f)
            )
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(start = 30.dp)
        ) {
            SubNote(
                title = "请将手机靠近 电池/NFC标签", listOfReasons = mapOf(
                    "蓝牙靠近：" to listOf(
                        "1.将手机靠近电池(标签)大于6秒",
                        "2.等待电池蓝牙出现",
                        "3.等待弹出提醒"
                    ), "NFC靠近" to listOf(
                        "1.将手机背面贴近NFC标签(KK写入的)",
                        "(您可以在电池信息的底部写入NFC信息)",
                        "2.等待弹出提醒"
                    )
                ), titleColor = ColorConfigPage.textFocus
            )

        }
        Spacer(Modifier.height(30.dp))
        // The lambda runs when the dialog reports a result. It releases the dialog and stops
        // scanning. When isChecked is true it sets LockDialogShow, and the loop below then skips
        // all dialog updates.
        ShowConnectDevicesDialog.ready { isChecked ->
            ShowConnectDevicesDialog.release()
            StopScanningWork()
            if (isChecked) ShowConnectDevicesDialog.LockDialogShow.set(true)
        }

        // The button is offered only while no scan runs. During a scan the threshold selector
        // takes its place.
        if (!BmsInfoMainConfig.isScanningUiWorkIng.value) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Button(
                    modifier = Modifier
                        .height(45.dp)
                        .fillMaxWidth(0.8f)
                        .padding(top = 5.dp),
                    onClick = {
                        if (getBConfig().bluetoothDiscoveryTimeout <= 10000L) {
                            // A configured discovery timeout of 10000 or less is topped up by
                            // storing 50000 in the one-shot timeout before the scan starts. A
                            // configured 20000 is left alone.
                            getBConfig().bluetoothDiscoveryTimeoutOnce.set(50000L)
                        }
                        StartScanningWork()
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors().copy(
                        containerColor = Color.Black,
                        contentColor = Color.White,
                        disabledContainerColor = ColorConfigPage.textTitleSecondly,
                        disabledContentColor = Color.White
                    )
                ) {
                    Text("开始搜索")
                }
                Spacer(Modifier.height(8.dp))
            }
        } else {
            // A stored 0 is shown as -50, the same default the polling filter uses.
            if (btStrength.intValue == 0) btStrength.intValue = -50
            SingleChoiceSegmentedButton(
                modifier.fillMaxWidth(0.85f), options = RefreshMethod.nearBtCardValueList.map {
                    // Each mapped option gets its own remembered state. The option with id 0 is
                    // dropped, and the id of the chosen option becomes the saved threshold.
                    SingleTabButton(
                        it.tag, it.rssi, remember { mutableStateOf(true) }
                    )
                }.filter { i -> i.id != 0 }, btStrength,
                onValueChange = { it ->
                    btStrength.intValue = it.id
                    getBConfig().nearBtConnectStrength = it.id
                }
            )
        }
        // The key UInt is a constant object, so the effect starts once when the page enters
        // composition and restarts only if the page leaves and comes back.
        LaunchedEffect(UInt) {
            delay(1200)
            while (true) {
                // While locked, the loop still wakes every tick but leaves the dialog untouched.
                if (!ShowConnectDevicesDialog.LockDialogShow.get()) {
                    // Rank KKT/KIIC and BMS devices first, keep five, then order those by signal strength
                    val tmpList = mHomeStrings.bleDeviceLIst.toList().filter {
                        // A device must be off the filter list and at or above the threshold. With
                        // a threshold of -60, a device at -55 is kept and one at -70 is dropped.
                        !ShowConnectDevicesDialog.bleFilterAddressList.contains(it.mac.macToLong()) && it.rssi.intValue >= (if (getBConfig().nearBtConnectStrength == 0) -50 else getBConfig().nearBtConnectStrength)
                    }.sortedBy {
                        // The key is the negated refresh time, so newer devices come first. The
                        // offsets then shift whole name groups. For example, a KKT device
                        // refreshed 20000 earlier than a plain device scores -T+20000-50000 =
                        // -T-30000, which beats the plain device's -T. Hidden devices are pushed
                        // back by 500000. The regex matches names that start with KKT or contain
                        // KIIC anywhere. After reversing, the first entry is the strongest of the
                        // five.
                        if (it.hide.value) -it.lastRefreshTime.get() + 500_000
                        else if (it.name.contains("^KKT|KIIC".toRegex())) -it.lastRefreshTime.get() + -50_000
                        else if (isBmsBtName(it.name)) -it.lastRefreshTime.get() + -10_000
                        else -it.lastRefreshTime.get()
                    }.take(5)
                        .sortedBy { it.rssi.intValue }.reversed()
                    if (tmpList.isNotEmpty()) {
                        // The dialog list is replaced only when something passes the filters. An
                        // empty tick keeps the previous list.
                        ShowConnectDevicesDialog.replace(tmpList)
                        // A new dialog opens only when none is showing and scanning is active.
                        if (!ShowConnectDevicesDialog.showConnectDevicesDialog.value && BmsInfoMainConfig.scanningWork.get()) {
                            tmpList.first().let {
                                // The Elvis operator binds before !in, so a MAC that cannot be
                                // converted is tested as 0L.
                                if (it.mac.macToLong() ?: 0L !in ShowConnectDevicesDialog.bleFilterAddressList) {
                                    // The device is set before the visibility flag, so the dialog
                                    // already has its device when it opens.
                                    ShowConnectDevicesDialog.nearConnectBleDevice.value = it
                                    ShowConnectDevicesDialog.showConnectDevicesDialog.value = true
                                }
                            }
                        }
                    }
                }
                // This wait sets the polling period. It is the same as the start delay and one
                // full pulse of the image.
                delay(1200)
            }
        }
    }
}
