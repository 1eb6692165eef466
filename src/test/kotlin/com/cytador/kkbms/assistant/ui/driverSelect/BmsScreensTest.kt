package com.cytador.kkbms.assistant.ui.driverSelect

import com.cytador.kkbms.assistant.initStoreGlobals
import com.cytador.kkbms.assistant.pumpMainLooper
import com.cytador.kkbms.assistant.registerComponentActivity
import android.app.Application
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
import com.cytador.kkbms.assistant.bConfig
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
}
