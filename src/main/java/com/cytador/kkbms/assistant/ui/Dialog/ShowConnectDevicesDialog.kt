/*
 * Keeps the observable state for a Compose dialog that offers one nearby BLE device to open, and
 * draws that dialog. `nearConnectBleDevice` is the device on screen. A list and a set, kept in
 * step, buffer the candidate devices: the list gives the order the arrows step through, and the
 * set prevents duplicates. The host composes `ready` on each recomposition, which shows the dialog
 * only while the show flag is set, the lock is clear and a device is selected. The add, replace,
 * remove, empty and select functions and `showNFCReader` change the buffer and selection from
 * outside, and `release` resets every field.
 */
package com.cytador.kkbms.assistant.ui.Dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ui.config.element.MarkupDescription
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.driverSelect.BleDeviceCopy
import com.cytador.kkbms.assistant.ui.theme.ColorConfigPage
import com.cytador.kkbms.assistant.util.TowerBms.towerBatteryCapacitySpec
import com.cytador.kkbms.assistant.util.diffMacAddress
import com.cytador.kkbms.assistant.util.macToLong
import java.util.concurrent.atomic.AtomicBoolean

object ShowConnectDevicesDialog {
    /**
     * The device the dialog shows; while it is null `ready` draws nothing, so clearing it hides
     * the dialog even if the show flag stays true.
     */
    val nearConnectBleDevice = mutableStateOf<BleDeviceCopy?>(null)
    /**
     * Ordered candidate devices used for the left/right arrows; changed only together with the set
     * below, so it never holds the same device twice.
     */
    val nearConnectBleDeviceBuffList = SnapshotStateList<BleDeviceCopy>()
    /**
     * Membership gate for the list above, using `BleDeviceCopy` equality; `addDevice` appends to
     * the list only when this set accepted the device.
     */
    val nearConnectBleDeviceBuffSet = SnapshotStateSet<BleDeviceCopy>()
    /**
     * MACs converted by `macToLong` and collected by the "exclude" link; a MAC that fails to
     * convert is recorded as 0L. Emptied by `release`.
     */
    val bleFilterAddressList = mutableSetOf<Long>()
    /**
     * While true, `ready` renders nothing regardless of the show flag; `showNFCReader` and
     * `release` clear it.
     */
    val LockDialogShow = AtomicBoolean(false)
    val showConnectDevicesDialog = mutableStateOf(false)
    /**
     * Main card body. The callback receives true when the user excludes the device and false just
     * before the device is opened.
     */
    @Composable
    private fun UI_Elment_ContentMain(function: (Boolean) -> Unit) {
        val nearConnectDevice = nearConnectBleDevice.value
        // With more than one buffered device the details get 25dp side padding, leaving room for
        // the arrow icons that `UI_Element_ToggleButton` lays over the same card.
        val showBtnPadding = if(nearConnectBleDeviceBuffList.size>1) 25.dp else 0.dp
        Column(Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 10.dp) ,
            Arrangement.Center, Alignment.CenterHorizontally
        ) {

            Image(
                painterResource(R.drawable.ic_entypo_battery), null,
                Modifier.height(100.dp).weight(0.15f)
            )

            val _CurrentDeviceName = nearConnectDevice?.name?: "未知设备"
            val _CurrentDeviceMac = nearConnectDevice?.mac?:"无效设备"
            // An RSSI of 0 stands for "no reading" and is labelled as unknown further down.
            val _CurrentDeviceRSSI = nearConnectDevice?.rssi?.intValue?:0
            // A non-null spec is listed and joined with ", " in parentheses, so a spec holding 1
            // and 2 yields "(1, 2)"; a null spec gives an empty suffix.
            val nameScope = towerBatteryCapacitySpec(_CurrentDeviceName)
                ?.toList()?.run {
                    "(${joinToString(transform = { "$it" })})"
                }.run{ this?:"" }
            // Only the last 15 characters of the name are shown, so a 20-character name loses its
            // first five.
            Text("${_CurrentDeviceName.takeLast(15)}${nameScope}",
                style = MaterialTheme.typography.titleMedium,
                fontSize = 16.sp, color = Color.Black,
                modifier = Modifier.weight(0.06f)
            )

            Column(
                Modifier.weight(0.15f).padding(start = showBtnPadding, end = showBtnPadding),
                Arrangement.Top, Alignment.Start
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 10.dp), Arrangement.Start,
                    Alignment.CenterVertically
                ) {
                    Icon(
                        painterResource(R.drawable.ic_mac), null,
                        Modifier.size(20.dp),tint = Color(0xFF2F2F2F)
                    )
                    Spacer(Modifier.width(8.dp))
                    // In privacy mode a non-empty debug MAC replaces the real one. Otherwise the
                    // regex keeps only the last five characters, turning "AA:BB:CC:DD:EE:FF" into
                    // "XX:XX:XX:EE:FF". Strings shorter than six characters do not match and are
                    // shown as they are.
                    Text(
                            if (bConfig.isPrivacyMode) bConfig._debug._DEBUG_SW_MAC.run { this.ifEmpty { Regex(".+?(.{5})$").replace(_CurrentDeviceMac, "XX:XX:XX:\$1") } }
                            else _CurrentDeviceMac,
                            color = Color(0xFF9F9F9F),
                            style = MaterialTheme.typography.labelMedium
                        )
                    Spacer(Modifier.width(8.dp))
                    // The exclude link hides the dialog, reports true to the caller, remembers the
                    // MAC and drops the selection.
                    SingleTitle(null, description = {
                        MarkupDescription("{{排除此设备}}", tagCallBack = mapOf("排除此设备" to {
                            showConnectDevicesDialog.value = false
                            function(true)
                            bleFilterAddressList.add(macToLong(_CurrentDeviceMac)?:0L)
                            // Clearing the selection makes `ready` return early, so the dialog
                            // stays hidden even if the show flag is set again before a new device
                            // is chosen.
                            nearConnectBleDevice.value = null
                        }))
                    })
                }

                Row(
                    Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically
                ) {
                    Icon(
                        painterResource(R.drawable.ic_signal2), null,
                        Modifier.size(20.dp),tint = Color(0xFF2F2F2F)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Readings of 1000 or more hide the numeric value and show only the label
                    // below.
                    if (_CurrentDeviceRSSI < 1000) {
                        Text(
                            "$_CurrentDeviceRSSI DB ",
                            color = Color(0xFF6689C6),
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    Spacer(Modifier.width(3.dp))
                    // The order of these cases matters. Values of 100 or more are caught first as
                    // out of range. 0 must be checked before ">= -50", or it would read as very
                    // strong. For example, -60 falls to "良好" and -90 to "较远".
                    val signalText = when {
                        (_CurrentDeviceRSSI >= 100) -> "不在范围内"
                        (_CurrentDeviceRSSI == 0) -> "未知"
                        (_CurrentDeviceRSSI >= -50) -> "很强"
                        (_CurrentDeviceRSSI >= -70) -> "良好"
                        (_CurrentDeviceRSSI >= -85) -> "一般"
                        else -> "较远"
                    }
                    Text(
                        signalText,
                        color = Color(0xFF6689C6),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            // The click lambda is remembered against the callback and the device fields, so a
            // newly selected device gets a fresh lambda. It reports false first, then opens the
            // raw MAC, not the masked text shown above.
            Button(onClick = remember(function,_CurrentDeviceMac,_CurrentDeviceName,_CurrentDeviceRSSI) {{
                function(false)
                BmsInfoMainConfig.openDeviceBmsWork(_CurrentDeviceMac, _CurrentDeviceName, _CurrentDeviceRSSI)
            }}, Modifier.fillMaxHeight(0.2f).height(55.dp)
                .fillMaxWidth(0.65f).defaultMinSize(minHeight = 50.dp).
                padding( top = 15.dp, bottom = 15.dp).weight(0.15f),
                colors = ButtonDefaults.buttonColors().copy(
                    containerColor = Color.Black,
                    contentColor = Color.White,
                    disabledContainerColor = ColorConfigPage.textTitleSecondly,
                    disabledContentColor = Color.White
                ),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("打 开 Open")
            }
        }
    }


    /**
     * Draws a left and a right arrow across the whole card for stepping through the buffer. Each
     * arrow is tinted with the focus colour when it can move and the secondary colour at an end,
     * both at half alpha.
     */
    @Composable
    private fun UI_Element_ToggleButton(){
        nearConnectBleDeviceBuffList.run {
            // With zero or one buffered device there is nothing to step through.
            if(size<=1) return
            val nearConnectMac = nearConnectBleDeviceBuffList.first().mac
            val nearConnectDevice = this@ShowConnectDevicesDialog.nearConnectBleDevice.value
            val priorCondition = nearConnectMac==nearConnectDevice?.mac

            val nearConnectMacLast = nearConnectBleDeviceBuffList.last().mac
            val nextCondition = nearConnectMacLast==nearConnectDevice?.mac

            // Both ends match only when the first and last entries share the selected MAC, as with
            // a single entry, so no arrows are drawn.
            if(priorCondition && nextCondition) return
            val priorBtnColor = if(!priorCondition) ColorConfigPage.textFocus else ColorConfigPage.textTitleSecondly
            val nextBtnColor = if(!nextCondition) ColorConfigPage.textFocus else ColorConfigPage.textTitleSecondly
            /*左移*/
            Box(Modifier.fillMaxWidth().fillMaxHeight().padding(start = 10.dp),
                contentAlignment = Alignment.CenterStart){
                Icon(painterResource(R.drawable.ic_next_smooth_left), null,
                    modifier = Modifier.width(15.dp).clickable(interactionSource = remember{ MutableInteractionSource() },indication = null){
                        if(!priorCondition){
                            // The position is found by equality in the list. A selection at index
                            // 2 moves to 1. A selection missing from the list gives -2, which
                            // fails the range check and is ignored.
                            val index = nearConnectBleDeviceBuffList.indexOf(nearConnectBleDevice.value)-1
                            if(index in 0..nearConnectBleDeviceBuffList.size){
                                nearConnectBleDevice.value = nearConnectBleDeviceBuffList.getOrNull(index)
                            }
                        }
                    },
                    tint = priorBtnColor.copy(alpha = 0.5f)
                )
            }

            /*右移*/
            Box(Modifier.fillMaxWidth().fillMaxHeight().padding(end = 10.dp),
                contentAlignment = Alignment.CenterEnd){
                Icon(painterResource(R.drawable.ic_next_smooth_right), null,
                    modifier = Modifier.width(15.dp).clickable(interactionSource = remember{ MutableInteractionSource() }, indication = null){
                        if(!nextCondition){
                            // A selection at index 1 moves to 2. A selection missing from the list
                            // gives -1 + 1 = 0, which selects the first entry.
                            val index = nearConnectBleDeviceBuffList.indexOf(nearConnectBleDevice.value)+1
                            if(index in 0..nearConnectBleDeviceBuffList.size){
                                nearConnectBleDevice.value = nearConnectBleDeviceBuffList.getOrNull(index)
                            }
                        }
                    },
                    tint = nextBtnColor.copy(alpha = 0.5f)
                )
            }
        }
    }

    /**
     * Close icon in the top-end corner; it hides the dialog before reporting true, like the other
     * dismiss paths.
     */
    @Composable
    private fun UI_Element_Close(onConfirm:(Boolean)->Unit){
        Box(Modifier.fillMaxWidth().fillMaxHeight().padding(top = 15.dp, end = 15.dp)
            ,contentAlignment = Alignment.TopEnd
        ) {
            Image(painterResource(R.drawable.ic_close), null, Modifier.size(25.dp)
                .clickable(interactionSource = remember{ MutableInteractionSource() }, indication = null, onClick = remember(onConfirm) {{
                    showConnectDevicesDialog.value = false
                    onConfirm(true)
                }}))
        }
    }
    /**
     * Entry point, composed by the host. The dismiss request and a tap on the backdrop both hide
     * the dialog and call the callback with true. A tap on the card does neither, because the
     * card's own empty click handler takes it first.
     */
    @Composable
    fun ready(function: (Boolean) -> Unit = {}) {
        if (showConnectDevicesDialog.value && LockDialogShow.get().run { !this }) {
            if(nearConnectBleDevice.value == null) return
            Dialog(onDismissRequest = remember(function) {{
                showConnectDevicesDialog.value = false
                function(true)
            }}, content = {
                Box(Modifier.clickable(interactionSource = remember{ MutableInteractionSource() },indication = null, onClick = remember(function) {{
                    showConnectDevicesDialog.value = false
                    function(true)
                }}).fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The card widens slightly once two or more devices are buffered, matching the
                    // extra padding used for the arrows.
                    Surface(Modifier
                        .fillMaxWidth(if(nearConnectBleDeviceBuffList.size>=2) 0.95f else 0.9f)
                        .height(260.dp)
                        .clickable(interactionSource = remember{ MutableInteractionSource() },indication = null, onClick = {})
                        .clip(RoundedCornerShape(20.dp)),color = Color.White
                    ) {
                        // The three layers share the card's area. The close icon and the arrows
                        // are sized to fill it and are aligned inside their own boxes.
                        UI_Element_Close(function)
                        UI_Element_ToggleButton()
                        UI_Elment_ContentMain(function)
                    }
                }
            })
        }
    }

    /**
     * Resets every field to its initial state; `runCatching` swallows any exception thrown along
     * the way.
     */
    fun release(){
        runCatching {
            LockDialogShow.set(false)
            nearConnectBleDevice.value = null
            showConnectDevicesDialog.value = false
            nearConnectBleDeviceBuffSet.clear()
            nearConnectBleDeviceBuffList.clear()
            bleFilterAddressList.clear()
        }
    }

    /**
     * Insertion order is kept, and a device already in the set is ignored.
     */
    fun addDevice(device: BleDeviceCopy) {
        if (nearConnectBleDeviceBuffSet.add(device)) {
            nearConnectBleDeviceBuffList.add(device)
        }
    }
    fun addDevice(deviceList: List<BleDeviceCopy>) {
        for (device in deviceList) {
            addDevice(device)
        }
    }


    /**
     * Merges in new devices, then drops buffered ones missing from `deviceList` unless they are
     * the current selection. For example, [A, B] with B selected and `replace([C])` ends as [B,
     * C]. Failures are swallowed by `runCatching`.
     */
    fun replace(deviceList: List<BleDeviceCopy>){
        runCatching {
            for (device in deviceList) {
                if (!nearConnectBleDeviceBuffSet.contains(device)) addDevice(device)
            }
            // iterate over a copy, since removeDevice modifies the list
            nearConnectBleDeviceBuffList.toList().forEach { listDevice ->
                if (listDevice != this.nearConnectBleDevice.value
                    && !deviceList.contains(listDevice)
                ) removeDevice(listDevice)
            }
        }
    }

    /**
     * Removes the device from both collections so they stay in step.
     */
    fun removeDevice(device: BleDeviceCopy) {
        nearConnectBleDeviceBuffSet.remove(device)
        nearConnectBleDeviceBuffList.remove(device)
    }

    /**
     * Empties the buffer but keeps the current selection, if any, as its only entry.
     */
    fun emptyUnprotected() {
        val nearConnectDevice = this.nearConnectBleDevice.value
        if (nearConnectDevice == null) {
            nearConnectBleDeviceBuffSet.clear()
            nearConnectBleDeviceBuffList.clear()
            return
        }
        nearConnectBleDeviceBuffSet.clear()
        nearConnectBleDeviceBuffList.clear()
        addDevice(nearConnectDevice)
    }

    /**
     * Returns true at the first buffered device for which `diffMacAddress` returns true against
     * `mac`.
     */
    fun has(mac: String): Boolean {
        for(device in nearConnectBleDeviceBuffSet){
            if(diffMacAddress(device.mac,mac)){
                return true
            }
        }
        return false
    }
    /**
     * The loop does not stop at a match, so the last matching device in set order wins; with no
     * match the selection is left unchanged.
     */
    fun setMain(mac: String){
        for (device in nearConnectBleDeviceBuffSet) {
            if (diffMacAddress(device.mac, mac)) {
                this.nearConnectBleDevice.value = device
            }
        }
    }

    /**
     * Clears the lock, makes sure a device for `mac` is buffered by adding one built with
     * `BleDeviceCopy.mark` if needed, selects it and raises the show flag, so the next `ready`
     * composition shows it.
     */
    fun showNFCReader(mac: String,name:String){
        LockDialogShow.set(false)
        if (has(mac)) setMain(mac)
        else {
            addDevice(BleDeviceCopy.mark(mac, name))
            setMain(mac)
        }
        showConnectDevicesDialog.value = true
    }
}
