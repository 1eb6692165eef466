/*
 * Holds the Compose state for the device-selection screen: the bottom-bar tabs, the list of
 * scanned Bluetooth devices, the saved-history cards and the filter text. putBleDeviceLIst merges
 * scan results into bleDeviceLIst, using bleDeviceListBuff as a MAC-keyed index so each device is
 * added only once and later scans only update its RSSI and hidden flag. initHistoryBtCardListOnce
 * fills historyBtCardList from the stored device entities on a background thread. The init block
 * builds the two bottom-bar icon sets from the starting bottomBarSelectIconId.
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateSet

import com.clj.fastble.data.BleDevice
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.DeviceDatabase.t_DeviceEntity
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bDeviceIndexHelper
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.cytador.kkbms.assistant.util.launchInIOThread

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most fields are Compose state objects, so UI code reading them recomposes when they change;
 * bleDeviceListBuff is a plain map and triggers nothing.
 */
data class SelectedBtMainStrings(
    val isInitDataOk: MutableState<Boolean> = mutableStateOf(false),
    val isShowRemoveDeviceData: MutableState<Boolean> = mutableStateOf(false),
    val isShowRemoveDeviceDataForcedReApp: MutableState<Boolean> = mutableStateOf(false),




    val bleDeviceLIst: SnapshotStateList<BleDeviceCopy> = mutableStateListOf(),
    val bleDeviceListBuff: MutableMap<String, BleDeviceCopy> = mutableMapOf(),
    val historyBtCardList: SnapshotStateList<SelectedBtCard> = SnapshotStateList(),

    val filterName: MutableState<String> = mutableStateOf(""),

    val bottomBarSelectIconId: MutableState<String> = mutableStateOf(
        run {
            /**
             * A non-empty debug sub-name overrides the start tab; otherwise the app opens on
             * "driver_select" when the user history is empty and on "history" when it has entries.
             */
            bConfig._debug._DEBUG_SUB_NAME.ifEmpty {
                if (BmsInfoMainConfig.userHistoryDeviceList.value.isEmpty()) {
                    "driver_select"
                } else "history"
            }
        }
    ),
    val bottomBarIconList: SnapshotStateList<BottomBarIconItem> = SnapshotStateList(),
    val bottomBarSelectedList: SnapshotStateList<BottomBarIconItem> = SnapshotStateList(),
    val timestamp: MutableState<Long> = mutableLongStateOf(0L),

    val historyBtCardItemList: SnapshotStateList<DriveBindIndexHelper.OpenDriveBind> = SnapshotStateList(),
    val userSelectedDeviceCard: SnapshotStateSet<String> = SnapshotStateSet()


) {

    // Sets the filter text at once from the calling thread.
    fun addFilterName(name: String) {
        this.filterName.value = name
        // 切回主线程再次写入 filterName
        CoroutineScope(Dispatchers.IO).launch {
            // A coroutine started on the IO dispatcher switches to Main and writes the same name
            // again, so the final write always happens on the main thread.
            withContext(Dispatchers.Main) {
                filterName.value = name
            }
        }
    }

    // Merges scan results into the displayed list, keyed by MAC address.
    fun putBleDeviceLIst() {

        // The plain bleDeviceLIst read below is resolved inside this run block; newly marked
        // copies are added to this object's list through the labelled this.
        BmsInfoMainConfig.run {
            val currentTimestamp = System.currentTimeMillis()
            bleDeviceLIst.forEach { dev: BleDevice ->
                if (!bleDeviceListBuff.containsKey(dev.mac)) {
                    // A MAC not seen before gets a BleDeviceCopy, which is stored in the buffer
                    // and shown, so a repeated address never adds a second entry.
                    val bleDevT = BleDeviceCopy.Companion.mark(dev)
                    bleDeviceListBuff[bleDevT.mac] = bleDevT
                    this@SelectedBtMainStrings.bleDeviceLIst.add(bleDevT)
                } else {
                    val bleDevT = bleDeviceListBuff[dev.mac]
                    // Throttles updates: a device refreshed less than 1500 ms ago is skipped. For
                    // example, a copy refreshed 900 ms ago keeps its old RSSI.
                    if (bleDevT == null || currentTimestamp - bleDevT.lastRefreshTime.get() < 1500) return@forEach

                    val pRssi = updateIfChanged(bleDevT.rssi, dev.rssi)
                    // The refresh time and the index helper's RSSI change only when
                    // updateIfChanged reports that the RSSI value changed.
                    if (pRssi) {
                        bleDevT.let {
                            it.lastRefreshTime.set(currentTimestamp)
                        }
                        bDeviceIndexHelper.setRssi(dev.mac, dev.rssi)
                    }

                    // A timeout of zero or less turns off hiding.
                    if (bConfig.bluetoothDiscoveryTimeoutHide > 0) {
                        //正负timeOut ms内,为正常设备
                        val now = System.currentTimeMillis()
                        val t1 = now - bConfig.bluetoothDiscoveryTimeoutHide
                        val t2 = now + bConfig.bluetoothDiscoveryTimeoutHide
                        // The device is hidden when its last refresh time is outside now ±
                        // timeout. With a 5000 ms timeout, a refresh 6000 ms ago falls before t1,
                        // so hide becomes true.
                        updateIfChanged(
                            bleDevT.hide,
                            !(t1 <= bleDevT.lastRefreshTime.get() && bleDevT.lastRefreshTime.get() <= t2)
                        )

                    }
                }
            }
        }
    }

    // Returns at once when cards already exist, so repeated calls don't rebuild the list.
    fun initHistoryBtCardListOnce() {
        if (historyBtCardList.isNotEmpty()) return
        launchInIOThread {
            // The ready flag is set before the cards are loaded.
            isInitDataOk.value = true
            if (historyBtCardList.isEmpty()) {
                val t: MutableList<t_DeviceEntity> = mutableListOf()
                // The stored entities are copied into a local list before iterating; each one
                // becomes a card and is also registered through putDevice.
                t.addAll(BmsInfoMainConfig.deviceListFsStore)
                t.forEach {
                    val i: SelectedBtCard = SelectedBtCard.create(it);
                    it.putDevice()
                    historyBtCardList.add(i)
                }
            }
        }

    }

    // Each tab's selected flag is computed once from the starting id, so later changes to
    // bottomBarSelectIconId don't update these flags by themselves.
    init {
        // 底部栏图标,按当前选中的图标 id 设置选中状态
        bottomBarIconList.addAll(
            mutableListOf(
                *arrayOf(
                    BottomBarIconItem(
                        "发现设备",
                        "driver_select",
                        R.drawable.ic_ic_solar_plain_outline,
                        R.drawable.ic_material_symbols_near_me_rounded,
                        mutableStateOf(bottomBarSelectIconId.value == "driver_select")
                    ),
                    BottomBarIconItem(
                        "历史记录",
                        "history",
                        R.drawable.ic_fluent_chat_history24_regular,
                        R.drawable.ic_fluent_chat_history24_filled,
                        mutableStateOf(bottomBarSelectIconId.value == "history")
                    ),
                    BottomBarIconItem(
                        "靠近连接",
                        "near_connect",
                        R.drawable.ic_fast_processing_stroke,
                        R.drawable.ic_fast_processing_content,
                        mutableStateOf(bottomBarSelectIconId.value == "near_connect")
                    ),
                )
            )
        )
        // This local list shadows the field of the same name. The selection-mode actions use the
        // same icon for both states and start unselected.
        val bottomBarSelectedList = mutableListOf<BottomBarIconItem>(
            *arrayOf(
                BottomBarIconItem(
                    "全选",
                    "SelectAll",
                    R.drawable.ic_fluent_select_all_on16_regular,
                    R.drawable.ic_fluent_select_all_on16_regular,
                    mutableStateOf(false)
                ),
                BottomBarIconItem(
                    "取消",
                    "Cancel",
                    R.drawable.ic_si_cancel_photo_line,
                    R.drawable.ic_si_cancel_photo_line,
                    mutableStateOf(false)
                ),
                BottomBarIconItem(
                    "删除",
                    "Remove",
                    R.drawable.ic_shield_xmark,
                    R.drawable.ic_shield_xmark,
                    mutableStateOf(false)
                ),
            )
        )
        this.bottomBarSelectedList.addAll(bottomBarSelectedList)
    }
}
