package com.cytador.kkbms.assistant

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import standin.BmsBoardStandIn

/** The start: MainActivity reaches the home list with both stand-in boards and opens one's battery page. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val standIns = object : TestWatcher() {
        override fun starting(description: Description) {
            BmsBoardStandIn.setup(ApplicationProvider.getApplicationContext())
            // the user's saved 数据刷新方式 (0.8 s); its default, 994680 ms, polls 8902 every 16.6 min
            com.tencent.mmkv.MMKV.initialize(ApplicationProvider.getApplicationContext())
            com.tencent.mmkv.MMKV.mmkvWithID("mmkv.default").encode("refreshIntervalTime", 800L)
        }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun pump(ms: Long, done: () -> Boolean) = pumpMainLooper(ms, 100, app.mainClock, done)

    private fun shown(text: String) = app.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeListOpensBatteryPageWithSoc() {
        app.mainClock.autoAdvance = false
        pump(2000) { false }
        IpcMain.startScan() // as the scan button does
        pump(10000) { shown(BmsBoardStandIn.TOWER_NAME) && shown(BmsBoardStandIn.RS485_NAME) }
        app.onNodeWithText(BmsBoardStandIn.TOWER_NAME).performClick()
        pump(20000) { shown("电量信息") && shown("76") }
        app.onNodeWithText("76").assertExists() // the board's live SOC on the page's card
        assertEquals(BmsBoardStandIn.TOWER_NAME, BmsInfoMainConfig.deviceName)
        assertEquals(76, BmsInfoMainConfig.batteryStatus.soc.toInt())
    }
}
