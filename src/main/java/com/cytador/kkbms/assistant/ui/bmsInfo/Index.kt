/*
 * Drives the battery-management info screen and the background work tied to it. ShowBmsInfo checks
 * the stored MAC and unlocks any cached data, then calls bmsInfoPageLifecycleEventListener. It
 * then shows either the simple-mode page or a Scaffold whose body switches on the selected
 * bottom-bar id. The listener's lifecycle observer handles ON_START and ON_STOP: it resends the
 * start request, hides or shows the floating indicator, schedules ConnectionDifficultyCheck, and
 * arms or cancels a delayed refresh-rate reduction. Effect entry starts lazyLoadingPackets, and
 * disposal closes and clears the BmsInfoMainConfig singleton, which all of these functions share
 * with bConfig.
 */
package com.cytador.kkbms.assistant.ui.bmsInfo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.elvishew.xlog.XLog
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.DeviceDatabase.DeviceDatabaseHelper
import com.cytador.kkbms.assistant.MINUTE
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.Dialog.FreeShowFlagDialogText
import com.cytador.kkbms.assistant.ui.Dialog.ShowFreeVersionPage
import com.cytador.kkbms.assistant.ui.Dialog.ShowMultipleConnectErrorsAppDialog
import com.cytador.kkbms.assistant.ui.updateIfChanged
import com.cytador.kkbms.assistant.ui.updateIfChangedRemote
import com.cytador.kkbms.assistant.ui.bmsInfo.SimpleMode.SimpleModePage
import com.cytador.kkbms.assistant.ui.bmsInfo.components.ActionBar
import com.cytador.kkbms.assistant.ui.bmsInfo.components.ShowBmsInfoBottomBar
import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.SubDataCorrection
import com.cytador.kkbms.assistant.ui.bmsInfo.dataAnalysisPage.ShowDataAnalysisSubPage
import com.cytador.kkbms.assistant.ui.bmsInfo.main.BatteryErrorListCardMain
import com.cytador.kkbms.assistant.ui.bmsInfo.main.BatteryGeneralStatusMain
import com.cytador.kkbms.assistant.ui.bmsInfo.main.BatteryListCardMain
import com.cytador.kkbms.assistant.ui.bmsInfo.main.BatteryStatusTableData
import com.cytador.kkbms.assistant.ui.bmsInfo.main.BatteryStatusTableMain
import com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage.ShowBatInfoPage
import com.cytador.kkbms.assistant.ui.bmsInfo.positioning.ShowPositioningSubPage
import com.cytador.kkbms.assistant.ui.theme.colorBackground
import com.cytador.kkbms.assistant.ui.theme.colorSurface
import com.cytador.kkbms.assistant.util.FormatElapsed
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.TimerManager
import com.cytador.kkbms.assistant.util.diffMacAddress
import com.cytador.kkbms.assistant.util.isValidMacAddress
import com.cytador.kkbms.assistant.util.launchInIOThread
import com.cytador.kkbms.assistant.util.macMask
import kotlinx.coroutines.delay

/**
 * Called from every ON_START, so each return to the foreground schedules another independent
 * one-shot check; the dialog flag is raised only when all three thresholds hold at the moment the
 * timeout fires.
 */
fun ConnectionDifficultyCheck() {

    // Runs once, 15 s after each ON_START. The first threshold is in milliseconds: 30 * MINUTE =
    // 1,800,000, so the process must have been running for at least 30 minutes.
    TimerManager.setTimeout(15_000) {
        if (bConfig.processStartDuration >= 30 * MINUTE &&
            BmsInfoMainConfig.stagnantTime >= 60 &&
            BmsInfoMainConfig.connectDuration >= 600
        ) {

            // Devices flagged as not Bluetooth-based never raise the dialog flag, and a null
            // bmsInfoStrings skips it too, yet the log entry below is written in every case where
            // the thresholds pass.
            if (!BmsInfoMainConfig.device.isDeviceNotBasedBluetooth) {
                BmsInfoMainConfig.bmsInfoStrings?.showDifficultyConnecting?.let { livedata ->
                    livedata.updateIfChangedRemote(newValue = true)
                }
            }
            XLog.i(
                """
                |用户设备更新停滞
                |{
                |"processStartDuration":${bConfig.processStartDuration},
                |"stagnantTime":${BmsInfoMainConfig.stagnantTime},
                |"connectDuration":${BmsInfoMainConfig.connectDuration},
                |"name":"${BmsInfoMainConfig.snName()}",
                |"mac":"${BmsInfoMainConfig.macAddressMask()}"
                |}
                """.trimMargin()
            )
        }
    }
}

/**
 * Appends the device's location history in three pages, passing limit and offset to the query
 * exactly as listed: (5, 0), then (50, 5), then (-1, 50).
 */
fun lazyLoadingPackets() {

    launchInIOThread {

        // limit ~ offset
        // 0 ~ 5         0
        // 5 ~ 50        5
        // 50 ~ ∞        50

        fun getLimitOffset(): List<Pair<Int, Int>> {
            return listOf(
                Pair(5, 0),
                Pair(50, 5),
                Pair(-1, 50)
            )
        }

        // The device id is captured once; after every delay it is compared again, and a switch to
        // another device abandons all remaining pages so rows from two devices are not mixed.
        val p = BmsInfoMainConfig.macAddressID
        for (i in getLimitOffset()) {
            // The wait comes before every page, including the first, so the first rows appear no
            // earlier than 3 s after the effect starts and the last page no earlier than 9 s.
            delay(3000)

            if (p != BmsInfoMainConfig.macAddressID) {
                return@launchInIOThread
            }

            val history = bPowerDbHelper.locationEvent.queryHistoryLocationEvent(
                macAddress = BmsInfoMainConfig.device.macAddressID,
                limit = i.first,
                offSet = i.second
            )
            // Rows are appended rather than replaced, so the list grows in query order across the
            // three pages.
            BmsInfoMainConfig.lastLocationHistory.addAll(history)
            // A default is set only while nothing is selected, so a selection already made
            // survives later pages; the default is the first row of the first page.
            if (BmsInfoMainConfig.positioningHistorySelected.value == null) {
                BmsInfoMainConfig.positioningHistorySelected.updateIfChanged(
                    BmsInfoMainConfig.lastLocationHistory.firstOrNull()
                )
            }
            // The count tracks the rows loaded so far, so it rises after each page rather than
            // reporting a total up front.
            BmsInfoMainConfig.device.locationHistoryCount =
                BmsInfoMainConfig.lastLocationHistory.size
        }
    }
}

/**
 * Keyed on Unit, the effect runs once per entry into composition; a later change to the lifecycle
 * owner or to strings is not picked up until the page leaves and re-enters composition.
 */
@Composable
fun bmsInfoPageLifecycleEventListener(
    strings: BmsInfoStrings
) {

    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(Unit) {

        // Runs before the observer is added, so its preparation is already in place when the
        // immediate ON_START callback arrives for an owner that has already started.
        BmsInfoMainConfig.connectPreprocessingDisposableEffect(strings)

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Each foreground entry resends the start request, pushes the strings, schedules
                // the stagnation check and copies the current refresh-time text into the status
                // strings.
                Lifecycle.Event.ON_START -> {
                    BmsInfoMainConfig.SEND_BT_BMS_START()
                    strings.putAll()
                    ConnectionDifficultyCheck()
                    strings.status.refreshTimeStr.updateIfChanged(BmsInfoMainConfig.bTRefreshTimeStr)
                    //处理悬浮窗
                    if (!bConfig.isNativeFloatingWindow) {
                        // With the non-native floating window and the keep-alive indicator
                        // enabled, the floating indicator is hidden while this page is visible,
                        // and ON_STOP shows it again.
                        if (bConfig.keepAlive.floatingBatteryIndicatorKA) {
                            //隐藏主悬浮窗
                            BmsInfoMainConfig.floatWinStrings.isShow.updateIfChangedRemote(false)
                            LiveEvent.setSocFloatingWindowVisibility(false)
                        }
                    }

                    // Removes the pending reduction registered at ON_STOP, using the same key
                    // built from deviceSN, and clears the flag; if deviceSN changed between stop
                    // and start, the keys differ and nothing is removed.
                    if (bConfig.isNotActionInDownclocking) {
                        Shake.remove("isNotActionInDownclocking" + "::" + BmsInfoMainConfig.deviceSN + "!!")
                        BmsInfoMainConfig.isRefreshActiveLevelReduced.set(false)
                    }

                    XLog.i("[PAGE] :: SHOW_BMS_PAGE ::ON_START::")
                }

                Lifecycle.Event.ON_STOP -> {
                    XLog.i("[PAGE] :: SHOW_BMS_PAGE ::ON_STOP::")
                    //处理悬浮窗
                    if (!bConfig.isNativeFloatingWindow) {
                        // The indicator is shown again only when the floating window reports
                        // normal operation and the user is not in settings.
                        if (BmsInfoMainConfig.isFloatingWindowWorkingNormally() && !Config.userInSettings.get()) {
                            //显示主悬浮窗
                            BmsInfoMainConfig.floatWinStrings.isShow.updateIfChangedRemote(true)
                            LiveEvent.setSocFloatingWindowVisibility(true)
                        }
                    }
                    if (bConfig.isNotActionInDownclocking) {
                        // The address at stop time is captured so that the delayed callback can
                        // compare it with the address current when it fires.
                        val nowMac = BmsInfoMainConfig.macAddress

                        // Minutes are converted to milliseconds, so a count of 5 gives 60000 * 5 =
                        // 300,000; the key matches the one ON_START removes.
                        Shake.isset(
                            "isNotActionInDownclocking" + "::" + BmsInfoMainConfig.deviceSN + "!!",
                            60000 * bConfig.refActLvlSlowDownMinuteCount
                        ) {
                            val isUserDisconnectNormal =
                                BmsInfoMainConfig.bmsBtDisconnectNormal.get() //用户手动断开

                            if (!isUserDisconnectNormal) { //表示是设备自动断开
                                // The reduced refresh level is set only for a disconnect that was
                                // not made by the user and only when diffMacAddress returns true
                                // for the current and captured addresses.
                                if (diffMacAddress(BmsInfoMainConfig.macAddress, nowMac)) {
                                    BmsInfoMainConfig.isRefreshActiveLevelReduced.set(true)
                                    XLog.i("[PAGE] :: isNotActionInDownclocking -> ${BmsInfoMainConfig.macAddress.macMask()}  isUserDisconnectNormal(${isUserDisconnectNormal}) ::")
                                }
                            }
                        }
                    }

                }

                else -> {
                }
            }
        }
        // The lifecycle object is kept so that onDispose removes the observer from the same
        // instance it was added to.
        val lifecycle = lifecycleOwner.lifecycle
        lifecycle.addObserver(observer)

        // History loading starts once per effect entry, after the observer is registered, and runs
        // on its own IO coroutine.
        lazyLoadingPackets()

        // The observer is removed before close and clear, so no lifecycle callback runs against
        // the singleton after it has been emptied.
        onDispose {
            lifecycle.removeObserver(observer)

            BmsInfoMainConfig.close()
            BmsInfoMainConfig.clear()
            LiveEvent.sendNotificationSoc()
            // Hides the floating indicator on the way out when keep-alive is enabled, after the
            // notification update has been sent.
            if (bConfig.keepAlive.floatingBatteryIndicatorKA) {
                BmsInfoMainConfig.floatWinStrings.isShow.updateIfChangedRemote(false)
            }
            XLog.i("[PAGE] :: SHOW_BMS_PAGE ::ON_DISPOSE::")
        }
    }

    //LaunchedEffect关联CoroutineScope，别名：协程环境
    //在Compose被Dispose后会退出
    LaunchedEffect(Unit) {

        launchInIOThread {
        }
    }

}

/**
 * The default arguments are sub-objects of the same strings instance, so by default the status,
 * card and nav views all share the state of that one object.
 */
@Composable
fun ShowBmsInfo(
    strings: BmsInfoStrings = BmsInfoStrings(),
    status: BatteryMainStatusStrings = strings.status,
    statusCard: BatteryStatusCardStrings = strings.statusCard,
    nav: NavigationBarStrings = strings.nav
) {

    // With an invalid address the function navigates home and returns before any effect is
    // registered, so no observer is added and no history is loaded.
    if (!BmsInfoMainConfig.macAddress.isValidMacAddress()) {
        Toaster.show("设备地址已被回收，返回首页")
        AppPageRoute.ShowHome()
        return
    }

    // getAndSet(false) consumes the lock flag exactly once; clear wipes the whole config, so the
    // SN and MAC are saved first and restored afterwards.
    if (BmsInfoMainConfig.lockDeviceCache.getAndSet(false)) {
        val sn = BmsInfoMainConfig.deviceSN
        val mac = BmsInfoMainConfig.macAddress
        BmsInfoMainConfig.clear()
        BmsInfoMainConfig.macAddress = mac
        BmsInfoMainConfig.deviceSN = sn
        XLog.d("上锁的数据已解锁")
    }

    // The table is cleared and rebuilt on every recomposition, which keeps rows from piling up as
    // duplicates.
    statusCard.batteryStatusTableItemList.clear()
    statusCard.batteryStatusTableItemList.addAll(BatteryStatusTableData(statusCard))
    strings.macAddress.updateIfChanged(BmsInfoMainConfig.macAddress)

    val context = LocalContext.current

    // Registered before the mode branch, so both the simple page and the full page get the same
    // lifecycle handling.
    bmsInfoPageLifecycleEventListener(strings)



    // The return skips the Scaffold and also the free-version and connection-difficulty dialogs at
    // the end of this function.
    if (bConfig.iswhetherEnableXiaohaMode) {
        if (BmsInfoMainConfig.device.isDeviceBasedXiaoHa) {
            SimpleModePage.Show(
                strings = strings,
                status = status,
                statusCard = statusCard,
                nav = nav
            )
            return
        }
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
        ,
        topBar = {
            ActionBar(
                modifier = Modifier
                    .then(
                        Modifier
                            .background(colorBackground)
                            .fillMaxWidth()
                            .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding())
                    )
                    .then(Modifier.padding(horizontal = 10.dp, vertical = 10.dp)),
                nav = (nav)
            )
        },
        bottomBar = {
            ShowBmsInfoBottomBar(
                strings = strings
            )
        },
        containerColor =  colorBackground

    ) { paddings ->
        val contentModifier = Modifier
            .fillMaxSize()
            .padding(paddings)
            .padding(horizontal = 10.dp, vertical = 10.dp)
        // verticalScroll sits between the outer and inner padding, so the inner 10 dp margin
        // scrolls with the content while the Scaffold insets stay fixed.
        val scrollContentModifier = Modifier
            .fillMaxSize()
            .padding(paddings)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 10.dp)

        // The data-correction view replaces all tab content; return@Scaffold leaves only the
        // content lambda, so the dialogs below are still evaluated.
        if (strings.showDataConfigPage.value) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddings)
                    .background(colorSurface)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SubDataCorrection.ShowSubDataCorrection(
                    macAddress = BmsInfoMainConfig.macAddress,
                    useCurrentDevice = true
                )
            }
            return@Scaffold
        }

        // The positioning tab never updates enabledScrollState, so it keeps whichever scroll mode
        // the previously shown tab set.
        Column(
            modifier = if (strings.enabledScrollState.value) scrollContentModifier else contentModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The current selection is stored on every composition of the body, so the last tab
            // shown is the one recorded.
            strings.putLastBottomBarSelect((strings.bottomBarSelectIconId.value))
            when (strings.bottomBarSelectIconId.value) {


                "foundation_information" -> {    //电池基础信息

                    // Any change here is written during composition and takes effect on the next
                    // recomposition, when the Column picks the scrolling modifier.
                    strings.enabledScrollState.updateIfChanged(true)

                    // 基本信息

                    BatteryGeneralStatusMain(
                        strings = strings,
                        status = status
                    )
                    BatteryStatusTableMain(
                        items = strings.statusCard.batteryStatusTableItemList
                    )


                    Spacer(modifier = Modifier.height(25.dp))

                    // The error card appears only when there are exceptions, and it is placed
                    // above the cell list.
                    if (strings.batExceptionList.isNotEmpty()) {//有错误先显示错误
                        BatteryErrorListCardMain(
                            strings = strings
                        )
                        Spacer(modifier = Modifier.height(25.dp))
                    }



                    // 电芯状态表Card
                    BatteryListCardMain(
                        strings = strings
                    )

                    Spacer(modifier = Modifier.height(25.dp))

                    // A second cell list, filtered to cells that are balancing, is added only when
                    // at least one cell is balancing.
                    if (strings.batEquilibriumList.isNotEmpty()) {//有均衡开启就显示
                        BatteryListCardMain(
                            strings = strings,
                            icon = R.drawable.ic_capacity,
                            title = "电池均衡列表",
                            isFilterEquilibrium = true
                        )
                        Spacer(modifier = Modifier.height(25.dp))
                    }

                    // Leaving the positioning tab for this one, analytics or battery details
                    // removes the positioning-selection key.
                    Shake.remove("UserSelected::positioningHistorySelected")

                }

                "analytics" -> {                               //数据分析

                    strings.enabledScrollState.updateIfChanged(true)

                    Shake.remove("UserSelected::positioningHistorySelected")

                    ShowDataAnalysisSubPage(
                        strings = strings
                    )
                }

                "changeRecording" ->{
                    strings.enabledScrollState.updateIfChanged(true)

                }
                "positioning" -> {                                   //定位详情页面

                    ShowPositioningSubPage(
                        strings = strings
                    )

                }

                "bat_information" -> {  //电池的详情信息
                    strings.enabledScrollState.updateIfChanged(true)

                    ShowBatInfoPage(
                        strings = strings
                    )

                    Shake.remove("UserSelected::positioningHistorySelected")
                }
            }
        }
    }

    // Shown when there is no registration code and isWithinThreeDaysOf(lastShowFreeFlagTime, 1000)
    // returns false; confirming with true stamps the current time, which the next check then
    // reads.
    if (bConfig.registrationCode.isEmpty() && !FormatElapsed.isWithinThreeDaysOf(bConfig.lastShowFreeFlagTime, 1000)) {
        ShowFreeVersionPage(
            title = "请稍等几秒(一天仅一次)",
            countdown = 15,
            textDialog = FreeShowFlagDialogText.freeHome,
            onConfirm = {
                if (it) {
                    bConfig.lastShowFreeFlagTime = System.currentTimeMillis()
                }
            }
        )
    }

    // The flag is the one ConnectionDifficultyCheck can raise through
    // BmsInfoMainConfig.bmsInfoStrings; the dialog stays on screen for as long as the flag remains
    // true.
    if (strings.showDifficultyConnecting.value) {
        ShowMultipleConnectErrorsAppDialog()
    }

}
