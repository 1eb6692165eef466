package com.cytador.kkbms.assistant.ui.driverSelect

import com.cytador.kkbms.assistant.initStoreGlobals
import com.cytador.kkbms.assistant.pumpMainLooper
import com.cytador.kkbms.assistant.registerComponentActivity
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage.ShowBatInfoPageElement
import com.cytador.kkbms.assistant.ui.bmsInfo.positioning.ShowPositioningSubPage
import standin.LocalHttpServer
import org.junit.Assert.assertFalse
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainGlobal
import com.cytador.kkbms.assistant.bBluetoothUtil
import com.cytador.kkbms.assistant.bDeviceIndexHelper
import com.cytador.kkbms.assistant.bleDataManagerCallBack
import com.cytador.kkbms.assistant.ui.AppNavigation
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.NAV_CONTROLLER
import com.cytador.kkbms.assistant.ui.EasyFloat.EasyFloatUtil
import com.cytador.kkbms.assistant.ui.bmsInfo.ShowBmsInfo
import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.SubDataCorrection
import com.cytador.kkbms.assistant.util.BmsStore.DeviceConfig
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.cytador.kkbms.assistant.util.ConnectCore.BleDataManager
import com.cytador.kkbms.assistant.util.ConnectCore.Rs485DeviceTask
import com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage.BmsInfoSubPageDataConfig
import com.bhm.ble.BleManager
import androidx.compose.runtime.mutableStateOf
import org.robolectric.shadows.ShadowToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BmsBoardStandIn

@RunWith(RobolectricTestRunner::class)
class BmsScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stops = mutableListOf<() -> Unit>()

    @get:Rule(order = 0)
    val registerActivity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Before
    fun setUp() {
        initStoreGlobals(app, "screens-test")
        bConfig.userAgreedAgreement = true // a returning user: AppNavigation starts at home
        MainGlobal.bEasyFloat = EasyFloatUtil(app)
        BmsInfoMainConfig.clear()
        NAV_CONTROLLER = null // left by an earlier test's activity
        BmsBoardStandIn.setup(app)
        bBluetoothUtil.init(app, null, null)
    }

    @After
    fun tearDown() = stops.forEach { it() }

    private fun pump(ms: Long, done: () -> Boolean) = pumpMainLooper(ms, clock = compose.mainClock, done = done)

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun deviceListShowsScannedBoardAndOpensBatteryPage() {
        mHomeStrings.bottomBarSelectIconId.value = "driver_select"
        compose.setContent { AppNavigation() }
        compose.runOnIdle { StartScanningWork(); bBluetoothUtil.startScan() }
        pump(8000) { shown(BmsBoardStandIn.TOWER_NAME) }
        compose.onNodeWithText(BmsBoardStandIn.TOWER_NAME).performClick()
        compose.waitForIdle()
        assertEquals("bms_info_page", AppPageRoute.thePage())
        assertEquals(BmsBoardStandIn.TOWER_MAC, BmsInfoMainConfig.macAddress)
    }

    @Test
    fun batteryPageShowsBoardSocAndCells() {
        val board = BmsBoardStandIn.tower
        board.cells.subList(12, board.cells.size).clear()
        BmsInfoMainConfig.openDeviceBmsWork(board.mac, board.name, board.rssi, false)
        val manager = BleDataManager().also { stops += { it.stop("test") } }
        manager.start(board.mac, board.name, callback = bleDataManagerCallBack())
        pump(15000) { BmsInfoMainConfig.batteryVoltageList.size == 12 && BmsInfoMainConfig.batteryStatus.soc.toInt() == 76 }
        compose.setContent { ShowBmsInfo() }
        pump(5000) { shown("76") && (shown("3.270") || shown("3270")) }
        assertTrue(shown("76"))
        assertTrue(shown("3.270") || shown("3270"))
        assertTrue(shown("3.292") || shown("3292")) // cell 12
    }

    @Test
    fun historyListsSelectsAndDeletesADevice() {
        val board = BmsBoardStandIn.rs485 // a MAC whose DeviceConfig no earlier test has cached
        mHomeStrings.bottomBarSelectIconId.value = "history"
        compose.setContent { AppNavigation() }
        // opening the battery page records the device; back home, the history tab lists it
        compose.runOnIdle { BmsInfoMainConfig.openDeviceBmsWork(board.mac, board.name, board.rssi) }
        pump(2000) { bDeviceIndexHelper.getAll().any { it.macAddress == board.mac } }
        compose.runOnIdle { AppPageRoute.ShowHome() }
        pump(3000) { shown(board.name.takeLast(30)) }
        compose.onNodeWithText(board.name.takeLast(30), substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("全选").performClick()
        assertTrue(mHomeStrings.historyBtCardItemList.all { it.selected.value })
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确认").performClick()
        pump(5000) { BmsInfoMainConfig.userHistoryDeviceKeysList.isEmpty() }
        assertEquals(emptyList<String>(), BmsInfoMainConfig.userHistoryDeviceKeysList)
        // the index drops it on the restart the page asks for ("需要重开助手生效")
        assertTrue(DriveBindIndexHelper().getAll().isEmpty())
    }

    private fun event(batchId: Long, name: String) = t_LocationEvent(address = "", batchId = batchId, coordType = "GCJ02",
        distance = 30.0, latitude = 39.9164, longitude = 116.41024, name = name, soc = 76, time = System.currentTimeMillis(),
        type = "GPS", macAddress = BmsBoardStandIn.TOWER_MAC, speed = 0f)

    /** The Tower board opened with two positions listed, and the positioning tab's strings on 历史记录. */
    private fun twoPositions(): BmsInfoStrings {
        BmsInfoMainConfig.openDeviceBmsWork(BmsBoardStandIn.TOWER_MAC, BmsBoardStandIn.TOWER_NAME, -60, false)
        BmsInfoMainConfig.lastLocationHistory.addAll(listOf(event(2, "甲地"), event(1, "乙地")))
        return BmsInfoStrings().apply { bottomPositioningSelectId.value = 1 }
    }

    /** 历史记录: a long press opens edit mode, where an entry's button deletes it; a tap selects an entry, and its card refreshes the empty address. */
    @Test
    fun historyEntriesDeleteSelectAndRefreshTheirAddress() {
        val strings = twoPositions()
        compose.setContent { ShowPositioningSubPage(strings) }
        compose.onNodeWithText("甲地").performTouchInput { longClick() }
        assertTrue(shown("您正处于编辑模式"))
        compose.onAllNodesWithText("删除记录").onFirst().performClick()
        assertEquals(listOf("乙地"), BmsInfoMainConfig.lastLocationHistory.map { it.name })
        assertFalse(shown("甲地"))
        compose.onNodeWithText("点击退出").performClick()
        compose.onNodeWithText("乙地").performClick()
        assertEquals(1L, BmsInfoMainConfig.positioningHistorySelected.value!!.batchId)

        LocalHttpServer().use { server ->
            server.serve("/v3/geocode/regeo", """{"status":"1","info":"OK","infocode":"10000","regeocode":{
                "formatted_address":"北京市东城区东华门街道天安门","addressComponent":{"country":"中国","province":"北京市",
                "city":[],"district":"东城区","township":"东华门街道","streetNumber":{"street":"东长安街","number":"1号"}}}}""".toByteArray())
            bConfig.reverseGeocodeUrl = server.url + "/v3/geocode/regeo"
            compose.onNodeWithText("点击刷新").performClick()
            pump(5000) { shown("北京市东城区东华门街道天安门") }
            assertTrue(shown("北京市东城区东华门街道天安门"))
        }
    }

    /** 清空定位 (battery page) empties the history listed on the positioning tab. */
    @Test
    fun clearingThePositionsEmptiesTheListedHistory() {
        val strings = twoPositions()
        compose.setContent { Column { ShowBatInfoPageElement.informationList(strings); ShowPositioningSubPage(strings) } }
        compose.onNodeWithText("清空定位").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("确认").performClick()
        assertFalse(shown("甲地") || shown("乙地"))
    }

    @Test
    fun dataCorrectionPageSavesRatedCapacityAndSeriesCount() {
        val mac = BmsBoardStandIn.TOWER_MAC
        compose.setContent { SubDataCorrection.ShowSubDataCorrection(mac) }
        // each card opens on its header; the page is taller than the screen, so by semantics action
        compose.onNodeWithText("额定容量:", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("120") // [0] is the device name
        compose.onNodeWithText("额定容量:", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("串联数量:", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("16")
        assertEquals(120, BmsInfoMainConfig.getDevice(mac).ratedCapacity)
        // stored in the device's DeviceConfig, read back by a new one
        val stored = DeviceConfig(mac)
        assertEquals(120, stored.ratedCapacity)
        assertEquals(16, stored.seriesJoinSize)
        assertTrue(stored.ratedHaveFromUsers)
    }

    @Test
    fun protectionDelayAndCapacityButtonsSend() {
        // each button hands its frame to the panel's send; unregistered, the licence check there refuses
        val mac = "C8:47:8C:50:00:20" // a device no other test keeps
        val routine = mutableStateOf(false)
        compose.setContent {
            if (routine.value) BmsInfoSubPageDataConfig.ShowSubDataCorrectionRoutine(mac)
            else BmsInfoSubPageDataConfig.ShowSubDataCorrectionVoltage(mac)
        }
        fun send(header: String, index: Int, value: String, button: String) {
            val card = compose.onAllNodes(hasClickAction() and hasText(header, substring = true))[index]
            card.performSemanticsAction(SemanticsActions.OnClick)
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(value)
            ShadowToast.reset()
            compose.onNodeWithText(button).performSemanticsAction(SemanticsActions.OnClick)
            pump(1000) { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("您当前没有权限修改此电池", ShadowToast.getTextOfLatestToast())
            card.performSemanticsAction(SemanticsActions.OnClick)
        }
        send("保护延时", 0, "3", "确认变更") // 单体过压保护延时
        send("保护延时", 1, "5", "确认变更") // 单体欠压保护延时
        compose.runOnIdle { routine.value = true }
        send("额定容量:", 0, "50", "设置额定容量")
    }

    @Test
    fun connectionSubPagesKeepTheDevice() {
        val board = BmsBoardStandIn.rs485
        compose.setContent { AppNavigation() }
        compose.runOnIdle { BmsInfoMainConfig.openDeviceBmsWork(board.mac, board.name, board.rssi) }
        pump(3000) { AppPageRoute.thePage() == "bms_info_page" }
        compose.runOnIdle { AppPageRoute.ShowBmsConnect("sub_cont_failed", board.mac, board.name) }
        pump(3000) { shown("断开当前连接") }
        assertEquals(board.mac, BmsInfoMainConfig.macAddress) // leaving bms_info_page kept it
        // a link the board still holds goes on 断开当前连接
        val task = Rs485DeviceTask(board.mac).also { stops += { it.stop("test") } }
        task.init()
        pump(10000) { BleManager.get().isConnected(board.mac) }
        assertTrue(BleManager.get().isConnected(board.mac))
        compose.onNodeWithText("断开当前连接").performClick()
        pump(5000) { !BleManager.get().isConnected(board.mac) }
        assertFalse(BleManager.get().isConnected(board.mac))
        // 跳过 opens the battery page of the same device
        compose.onNodeWithText("跳过").performClick()
        pump(3000) { AppPageRoute.thePage() == "bms_info_page" }
        assertEquals("bms_info_page", AppPageRoute.thePage())
        assertEquals(board.mac, BmsInfoMainConfig.macAddress)
    }
}
