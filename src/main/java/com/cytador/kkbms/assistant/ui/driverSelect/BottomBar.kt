/*
 * Draws the home screen's bottom bar in one of two modes, chosen by whether the shared
 * mHomeStrings.userSelectedDeviceCard collection has any entries. With a selection, the items of
 * strings.bottomBarSelectedList act as cancel, select-all and remove buttons, and remove leads
 * through a confirmation dialog to deleting each chosen device's data on an IO coroutine. Without
 * a selection, strings.bottomBarIconList is drawn as tabs whose highlight follows
 * strings.bottomBarSelectIconId, and a tap may start a Bluetooth scan.
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage.ShowBatInfoPageElement
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.cytador.kkbms.assistant.util.launchInIOThread
import kotlinx.coroutines.delay

/**
 * 底部导航栏
 * */
@Suppress("FunctionName")
@Composable
fun ShowHomeBottomBar(strings: SelectedBtMainStrings = SelectedBtMainStrings()) {
    // Padding comes before background, so the navigation-bar inset below stays unpainted and the
    // white 70 dp bar sits above it.
    Row(
        modifier = Modifier
            .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
            .background(Color(0xFFFFFFFF))
            .height(70.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty selection shows the tab bar; any selected card switches to the action bar.
        if(mHomeStrings.userSelectedDeviceCard.isNotEmpty()){
            // This flag is remembered inside the branch, so leaving selection mode discards it and
            // a later selection starts with the dialog closed.
            val isShowRemoveDeviceData = remember { mutableStateOf(false) }
            if(isShowRemoveDeviceData.value) {
                // The items to delete come from each card's selected flag, not from
                // userSelectedDeviceCard; with two of three cards flagged, the header below reads
                // "(2个)".
                val mDeviceSettingsConfigRemoveItems =
                    mHomeStrings.historyBtCardItemList.filter { it.selected.value }
                val stringBuilder = StringBuilder()
                stringBuilder.append("将删除以下设备(${mDeviceSettingsConfigRemoveItems.size}个)：\n")
                stringBuilder.append(
                    mDeviceSettingsConfigRemoveItems.map { "${it.name.ifEmpty { "N/A" }} " +
                            "(${it.bleName.ifEmpty { "N/A" }}) " }.joinToString("\n"))

                // The callback closes the dialog before anything else, so cancelling and
                // confirming both hide it and only a true answer starts deletion.
                ShowBatInfoPageElement.AlertDialogExample(
                    dialogTitle = "是否删除选定设备",
                    dialogText = stringBuilder.toString(),
                    callBack = { it: Boolean ->
                        isShowRemoveDeviceData.value = false
                        if (it) {
                            // Deletion runs on the IO coroutine so the per-device delays do not
                            // block the UI thread.
                            launchInIOThread {
                                // The loop walks the list captured when the dialog was composed,
                                // not a fresh read of the selected flags.
                                for (configItem: DriveBindIndexHelper.OpenDriveBind in mDeviceSettingsConfigRemoveItems) {
                                    Toaster.show(
                                        "正在删除 ${configItem.name.ifEmpty { "N/A" }} " +
                                                "(${configItem.bleName.ifEmpty { "N/A" }})")
                                    // Device data is removed by MAC address, one device per pass.
                                    BmsInfoMainConfig.removeDeviceData(configItem.macAddress)
                                    // Each device adds a 2800 ms pause, so three devices take
                                    // about 8.4 s before the final toast appears.
                                    delay(2800)
                                }
                                Toaster.show("删除成功 需要重开助手生效")
                                // Both flags are set only after every listed device has been
                                // removed.
                                mHomeStrings.isShowRemoveDeviceDataForcedReApp.value = true
                                mHomeStrings.isShowRemoveDeviceData.value = true
                            }
                        }
                    })
            }

            // Every button gets weight 1f, so the buttons share the bar width equally.
            strings.bottomBarSelectedList.forEach { iten ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                when (iten.id) {
                                    "Cancel" -> {
                                        // Cancel clears the MAC collection and every card flag,
                                        // which empties the selection and returns the bar to tab
                                        // mode on the next composition.
                                        mHomeStrings.userSelectedDeviceCard.clear()
                                        mHomeStrings.historyBtCardItemList.forEach {
                                            it.selected.value = false
                                        }
                                    }
                                    "SelectAll" -> {
                                        // SelectAll flags every card in the history list and adds
                                        // its MAC address to the selection.
                                        mHomeStrings.historyBtCardItemList.forEach {
                                            it.selected.value = true
                                            mHomeStrings.userSelectedDeviceCard.add(it.macAddress)
                                        }
                                    }
                                    "Remove" -> {
                                        // Remove only opens the dialog; nothing is deleted until
                                        // the user confirms.
                                        isShowRemoveDeviceData.value = true
                                    }
                                }
                            }),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painter = painterResource(id = iten.icon),
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                        tint = Color(0xFF659BE1)
                    )
                    Text(
                        text = iten.text,
                        modifier = Modifier.padding(top = 5.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF659BE1)
                    )
                }
            }
        }else {
            // On each composition the tab whose id matches bottomBarSelectIconId gets isSelected
            // set to true; the drawing below reads bottomBarSelectIconId directly rather than
            // isSelected.
            strings.bottomBarIconList
                .filter { it.id == strings.bottomBarSelectIconId.value }
                .forEach { it.isSelected.value = true }

            // A tap records the tab id first, so the highlight changes even when no scan is
            // started.
            strings.bottomBarIconList.forEach { iten ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                strings.bottomBarSelectIconId.value = iten.id
                                if (BmsInfoMainConfig.bleDeviceLIst.isEmpty()) {
                                    // A scan starts only when BmsInfoMainConfig.bleDeviceLIst is
                                    // empty; an id other than near_connect or driver_select does
                                    // nothing here.
                                    when (iten.id) {
                                        "near_connect" -> {
                                            // For near_connect, a configured discovery timeout of
                                            // 10000 ms or less causes
                                            // bluetoothDiscoveryTimeoutOnce to be set to 50000 ms;
                                            // 8000 leads to this, while 15000 leaves it untouched.
                                            if (bConfig.bluetoothDiscoveryTimeout <= 10000L) {
                                                bConfig.bluetoothDiscoveryTimeoutOnce.set(50000L)
                                            }
                                            StartScanningWork()
                                        }

                                        "driver_select" -> {
                                            // driver_select starts a scan without changing any
                                            // timeout.
                                            StartScanningWork()
                                        }
                                    }
                                }
                            }),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // The current tab uses its filled icon with a blue tint, and the other tabs
                    // use the plain icon in grey.
                    Icon(
                        painter = painterResource(
                            id = if (strings.bottomBarSelectIconId.value == iten.id)
                                iten.iconFill else iten.icon
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                        tint = if (strings.bottomBarSelectIconId.value == iten.id) {
                            Color(0xFF659BE1)
                        } else {
                            Color(0xFFA5A5A5)
                        }
                    )
                    // The label colour follows the same rule as the icon, so icon and text always
                    // highlight together.
                    Text(
                        text = iten.text,
                        modifier = Modifier.padding(top = 5.dp),
                        color = if (strings.bottomBarSelectIconId.value == iten.id) {
                            Color(0xFF659BE1)
                        } else {
                            Color(0xFFA5A5A5)
                        },
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
