package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.mContextFilesDir
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.Dialog.ShowBtnListDialog
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.positioning.ShowPositioningSubPageElement
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveBtnItem
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitchItem
import com.cytador.kkbms.assistant.ui.config.element.SingleTitle
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.util.FsUtil
import com.cytador.kkbms.assistant.util.KKServerUtil
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.isValidMacAddress
import com.cytador.kkbms.assistant.util.launchInIOThread
import java.io.File


object ShowBatInfoPageElement {

    @Composable
    fun informationList(strings: BmsInfoStrings){
        val context = LocalContext.current
        Column(
            modifier = Modifier.fillMaxWidth(0.85f).padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                modifier = Modifier.fillMaxWidth(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                SingleTitle("更多信息", "一些不常用的数据和功能的分组")
            }
            Spacer(Modifier.height(20.dp))
            HorizontalDivider(
                thickness = 1.dp,
                color = Color(0xBEC4C4C4)
            )
            Spacer(Modifier.height(20.dp))
            DescriptiveSwitchItem(DescriptiveBtnItem("--", "数据显示配置","电池容量/额定电压等数据识别错误纠正", R.drawable.ic_solar_file_smile_linear)
            ) {
                // The data config page needs a valid MAC; otherwise only a toast is shown.
                if (!BmsInfoMainConfig.macAddress.isValidMacAddress()){
                    Toast.makeText(context, "设备MAC地址无效...", Toast.LENGTH_SHORT).show()
                } else {
                    strings.showDataConfigPage.value = true
                }
            }
            Spacer(Modifier.height(10.dp))
            // These items appear only when debug mode is on.
            if (bConfig._debug.isDebug) {
                DescriptiveSwitchItem(DescriptiveBtnItem("--", "立刻定位","立即定位并记录相关地址", R.drawable.ic_solar_file_smile_linear)
                ) {
                    IpcMain.appCommand.startPositioning(true)
                }
                Spacer(Modifier.height(10.dp))
                // The distance in the title is read when the item is composed, so it shows the
                // setting current at that time.
                DescriptiveSwitchItem(DescriptiveBtnItem("--", "删除${bConfig.locateInclusionSpacing}米内的定位", "删除与上次定位产生时候直径X米范围内的定位", R.drawable.ic_solar_file_smile_linear)
                ) {
                    BmsInfoMainConfig.run{
                        val retSpacing = bConfig.locateInclusionSpacing
                        // The spacing is read once so the database delete and the in-memory filter
                        // use the same distance.
                        val retLocDb = bPowerDbHelper.locationEvent.removeDistanceScope(retSpacing)
                        if (retLocDb){
                            // The in-memory history is trimmed only after the database delete
                            // reports success, so both keep the same entries; the lock guards the
                            // shared list against concurrent edits.
                            synchronized(lastLocationHistory) {
                                lastLocationHistory.removeAll { it.distance <= retSpacing }
                            }
                        }
                        Toaster.show(if (retLocDb) "删除成功" else "删除失败")
                    }
                }
                Spacer(Modifier.height(10.dp))
                DescriptiveSwitchItem(
                    DescriptiveBtnItem(
                        "--",
                        "批量逆地理",
                        "批量逆地理此功能可能会导致token消耗过多",
                        R.drawable.ic_solar_file_smile_linear
                    )
                ) {
                    BmsInfoMainConfig.run {
                        // The whole loop holds the history lock, so the list cannot change while
                        // it is walked. Only entries with an empty name are reverse-geocoded,
                        // which keeps repeat taps from resending named ones.
                        synchronized(lastLocationHistory) {
                            for (loc in lastLocationHistory) {
                                if (loc.name.isEmpty()) {
                                    ShowPositioningSubPageElement.coordinateReverse(strings, loc)
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))

                // The initial value comes from the debug flag only on first composition; later
                // flag changes do not reopen the dialog.
                val btnDialogShow =  remember { mutableStateOf(bConfig._debug._DEBUG_SHOW_THERMAL_FUNCTION) }
                if (btnDialogShow.value) {
                    val selectedBtn =  remember { mutableStateOf("选择您的热功能") }
                    val btnList =  remember { mutableStateOf(listOf(
                        "拉黑查询" ,
                        "token查询" ,
                        "queryMachine" ,
                        "queryUpdate" ,
                        "PING",
                        "查询最快服务器",
                    )) }
                    // Recognised commands leave the flag set, so the dialog stays open for further
                    // queries.
                    ShowBtnListDialog(null, btnList, selectedBtn, null){ it, dismiss, itemCheck ->
                        var bCallOk = true
                        when (it) {
                            "拉黑查询"->{
                                KKServerUtil.queryNetBreakIdentifier { itemInfo, type ->
                                    Log.d("getNetBreakIdentifier", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "token查询"->{
                                KKServerUtil.queryNetToken { itemInfo, type ->
                                    Log.d("getNetBreakIdentifier", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "queryMachine"->{
                                KKServerUtil.queryMachine { itemInfo, type ->
                                    Log.d("queryMachine", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "queryUpdate"->{
                                KKServerUtil.queryUpdate { itemInfo, type ->
                                    Log.d("queryUpdate", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "PING"->{
                                KKServerUtil.queryPing { itemInfo, type ->
                                    Log.d("queryPing", "informationList: ${itemInfo}, ${type}")
                                }
                            }
                            "查询最快服务器" -> {
                                launchInIOThread {
                                }
                            }
                            else->{
                                bCallOk = false
                            }
                        }
                        // Unknown entries just close the dialog
                        if (!bCallOk) {
                            updateIfChanged(btnDialogShow, false)
                        }
                    }
                }
                DescriptiveSwitchItem(DescriptiveBtnItem("--", "热功能","执行代码调试的热功能", R.drawable.ic_solar_file_smile_linear)
                ) {
                    btnDialogShow.value = true
                }
                Spacer(Modifier.height(10.dp))
            }
            // Read/write redirection is offered only for RS485-based devices.
            if (BmsInfoMainConfig.device.isDeviceBasedRS485) {
                DescriptiveSwitchItem(DescriptiveBtnItem("--", "读写重定向","你可以在这里设置助手读写接口(UUID)", R.drawable.ic_outline_switch_access_shortcut)
                ) {
                    // The cache lock is set before navigating, so it is already true when the
                    // sniff page starts.
                    BmsInfoMainConfig.lockDeviceCache.set(true)
                    AppPageRoute.ShowBmsConnect("sub_cont_rs485_sniff", BmsInfoMainConfig.macAddress, BmsInfoMainConfig.deviceSN)
                }
                Spacer(Modifier.height(10.dp))
            }

            // dialogText defaults to the title. callBack receives the dialog result; the actions
            // below run only when it is true.
            data class dataItem(
                val title: String,
                val value: String,
                val callBack: (callBack:Boolean) -> Unit,
                val dialogText: String = title,
                val icon: Int = R.drawable.ic_test1
            )

            val items = listOf(
                dataItem("删除设备", "将会删除此设备的所有分析数据定位数据等...", { success ->
                    if (success) {
                        // The flag and Shake marker are set before leaving the page and removing
                        // the data.
                        Shake.set("BmsInfoMainConfig.removeDeviceData()")
                        bConfig.removeDeviceDataOnToken = true
                        AppPageRoute.ShowHome()
                        BmsInfoMainConfig.removeDeviceData(BmsInfoMainConfig.macAddress)
                    }
                }, icon = R.drawable.ic_shield_xmark),
                dataItem("清空定位", "将会删除此设备的所有定位数据...", { success ->
                    if (success) {
                        // With no device directory path, nothing is cleared, including the
                        // database rows and saved coordinates.
                        BmsInfoMainConfig.deviceDirPath()?.also { path->
                            val txtPath = File(mContextFilesDir, "$path/LocationDataList.json")
                            FsUtil.deleteFileOrDir(txtPath)
                            // The displayed history and its selection are cleared with the file,
                            // so the page cannot point at a deleted entry.
                            strings.positioningHistoryList.clear()
                            updateIfChanged(BmsInfoMainConfig.positioningHistorySelected,null)
                            // Both coordinate pairs are reset to 0.0f and the names to empty
                            // strings.
                            bConfig.position.also {
                                it.AMAPpositioningLatitude = 0.0f
                                it.AMAPpositioningLongitude= 0.0f
                                it.locationName= ""
                                it.locationAddress= ""
                                it.TXpositioningLatitude= 0.0f
                                it.TXpositioningLongitude= 0.0f
                            }
                            // The location id and count start again from zero, matching the
                            // emptied history.
                            BmsInfoMainConfig.device.run {
                                locationDataId = 0L
                                locationHistoryCount = 0
                            }
                            // Database rows are removed by the device's macAddressID, not by the
                            // raw MAC string.
                            bPowerDbHelper.locationEvent.removeAllLocationEvent(BmsInfoMainConfig.device.macAddressID)
                        }
                    }
                }, icon = R.drawable.ic_iconoir_time_zone)
            )

            items.forEach { item ->
                val btnDialogShow =  remember { mutableStateOf(false) }
                if (btnDialogShow.value) {
                    // The same text serves as both dialog title and body.
                    AlertDialogExample(
                        item.dialogText,
                        item.dialogText
                    ){
                        // The flag is cleared on either answer, so the dialog closes after confirm
                        // or cancel.
                        item.callBack(it)
                        updateIfChanged(btnDialogShow, false)
                    }
                }
                DescriptiveSwitchItem(DescriptiveBtnItem("--", item.title ,item.value, item.icon)
                ) {
                    updateIfChanged(btnDialogShow, true)
                }
                Spacer(Modifier.height(10.dp))
            }
            Spacer(Modifier.height(15.dp))
        }
    }
}
