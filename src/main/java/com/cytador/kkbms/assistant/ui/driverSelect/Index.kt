/*
 * Home screen composables and the functions that start and stop Bluetooth scanning. ShowHome
 * composes the restart dialog and the lifecycle listener, then builds a Scaffold whose
 * nested-scroll hook starts a scan on a strong downward fling. The listener loads the history list
 * when the screen enters composition and clears the scan lists, filter and selection when it
 * leaves. While the screen is shown, a loop ticks every 800 ms to push scan results and refresh a
 * timestamp. The atomic scanningWork flag and the isScanningUiWorkIng UI state are set together
 * wherever scanning is started or stopped.
 */
package com.cytador.kkbms.assistant.ui.driverSelect

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bDeviceIndexHelper
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ui.Dialog.ShowBluetoothProblem
import com.cytador.kkbms.assistant.ui.Dialog.ShowConnectDevicesDialog
import com.cytador.kkbms.assistant.ui.Dialog.ShowReAppDialog
import com.cytador.kkbms.assistant.ui.theme.colorBackground
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.util.TimerManager
import kotlinx.coroutines.delay

@Composable
public fun ShowIsRemveDeviceDialogTest(){
    // The dialog is composed only while the token flag is set or the home state asks for it;
    // visibility itself comes from isShowRemoveDeviceDataForcedReApp.
    if(bConfig.isRemoveDeviceDataOnToken||(mHomeStrings.isShowRemoveDeviceData.value == true)){
        val isShowRemoveDeviceDataForcedReApp= mHomeStrings.isShowRemoveDeviceDataForcedReApp
        // remember keeps the title and message lines across recompositions instead of rebuilding
        // them each time.
        val logName= remember { mutableStateOf("重开APP以完成删除") }
        val logTextArry=remember { mutableStateListOf<String>("您刚刚删除了某个设备","由于蓝牙数据和蓝牙连接都是由系统管理的","会导致某些数据无法彻底删除,","现在想要重开APP以完成删除吗?") }
        // Clearing the token flag on confirm leaves only mHomeStrings.isShowRemoveDeviceData to
        // keep the dialog composed.
        ShowReAppDialog(openDialog = isShowRemoveDeviceDataForcedReApp, title = logName, textDialog = logTextArry, onConfirm = {isRestartApp->
            bConfig.isRemoveDeviceDataOnToken=false
            if(!isRestartApp){

                // The restart runs after a 500 ms delay through TimerManager rather than inside
                // the confirm callback.
                TimerManager.setTimeout(500L){
                    IpcMain.appCommand.restartApp()
                }
            }

        })
    }
}

@Composable
public fun HomePageLifecycleEventListener(){
    // Keyed on Unit, so setup runs once per entry into composition and onDispose runs once on
    // leaving.
    DisposableEffect(Unit) {
        mHomeStrings.initHistoryBtCardListOnce()
        // Clear then addAll replaces the history list with bDeviceIndexHelper's entries, so
        // repeated visits never stack duplicates.
        mHomeStrings.historyBtCardItemList.clear()
        mHomeStrings.historyBtCardItemList.addAll(bDeviceIndexHelper.getAll())
        // Resets the selection, scan lists, filter text and scanning UI flag so the next visit
        // starts empty.
        onDispose {
            BmsInfoMainConfig.selectedBtMainStrings=null
            Log.d("DisposableEffect","onDispose")
            BmsInfoMainConfig.bleDeviceLIst.clear()
            mHomeStrings.bleDeviceLIst.clear()
            mHomeStrings.bleDeviceListBuff.clear()
            mHomeStrings.filterName.value=""
            BmsInfoMainConfig.isScanningUiWorkIng.value=false
            ShowConnectDevicesDialog.release()

        }
    }

    LaunchedEffect(UInt) {
        BmsInfoMainConfig.bmsBtDisconnectNormal.set(false)
        Log.d("LaunchedEffect","LaunchedEffect")
        var timesCount=0
        // Example: the first tick sees 1, which is odd, so the timestamp skips; the next tick sees
        // 2 and updates. The timestamp refreshes every second tick, about every 1.6 s.
        timesCount++
        delay(800)
        while (true){
            // Results are pushed only while the atomic flag reports scanning; the UI flag is
            // synced from it first.
            if(BmsInfoMainConfig.scanningWork.get()){
                updateIfChanged(BmsInfoMainConfig.isScanningUiWorkIng,BmsInfoMainConfig.scanningWork.get())
                mHomeStrings.putBleDeviceLIst()
            }
            if(mHomeStrings.bottomBarSelectIconId.value=="history"){
                if(timesCount%2==0){
                    mHomeStrings.timestamp.value=System.currentTimeMillis()
                }
            }
            timesCount++
            delay(800)
        }
    }

}



@Composable
fun ShowHome(modifier: Modifier= Modifier) {
    ShowIsRemveDeviceDialogTest()//处理弹窗及其其他占用框的问题
    HomePageLifecycleEventListener()
    val nestedScrollConnection= remember {
        object : NestedScrollConnection {
            override suspend fun onPostFling(
                consumed: Velocity,
                available: Velocity
            ): Velocity {
                // Flings on any tab other than driver_select are ignored.
                if(mHomeStrings.bottomBarSelectIconId.value!="driver_select"){
                    return Velocity.Zero
                }
                // Example: a leftover downward velocity of 200 is above 130, so a scan starts
                // unless one is already running.
                if(available.y>130){
                    if(!BmsInfoMainConfig.scanningWork.get()){
                        BmsInfoMainConfig.scanningWork.set(true)
                        IpcMain.startScan()
                    }

                }

                // Returning zero consumes none of the leftover fling velocity.
                return Velocity.Zero
            }

        }
    }
    ShowBluetoothProblem.ready()
    Scaffold (
        topBar = ComposableSingletonsIndexKt.topBar,
        bottomBar = ComposableSingletonsIndexKt.bottomBar,
        modifier = Modifier
            .fillMaxSize()
            .background(colorBackground)
            .systemBarsPadding()
            .nestedScroll(nestedScrollConnection),
        containerColor=colorBackground,
        content = {pd ->
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(top = 30.dp)) {
                // Each tab's content (ComposableSingletonsIndexKt3)
                ComposableSingletonsIndexKt.content(pd)
            }


        }
    )

}




fun StartScanningWork(){
    ShowConnectDevicesDialog.release()
    // Toggles: if the UI flag reads true, scanning is stopped, and if it reads false, scanning is
    // started. The value must be non-null here.
    val isScanningFlag = !BmsInfoMainConfig.isScanningUiWorkIng.value!!
    BmsInfoMainConfig.isScanningUiWorkIng.value= isScanningFlag
    BmsInfoMainConfig.scanningWork.set(isScanningFlag)
    if(isScanningFlag){
        IpcMain.startScan()
    }else{
        IpcMain.stopScan()
    }
}
/**
 * Unlike StartScanningWork, this always stops the scan and forces both flags to false.
 */
fun StopScanningWork(){
    ShowConnectDevicesDialog.release()
    BmsInfoMainConfig.isScanningUiWorkIng.value= false
    BmsInfoMainConfig.scanningWork.set(false)
    IpcMain.stopScan()

}
