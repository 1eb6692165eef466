package com.cytador.kkbms.assistant

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import android.provider.Settings
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import com.cytador.kkbms.assistant.ui.AppPageRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import standin.BmsBoardStandIn

/**
 * The start: MainActivity reaches the home list with both stand-in boards and opens one's battery page;
 * a saved auto-connect board is opened at the start; the floating-window switch follows the permission answer.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val standIns = returningUserStart { description, kv ->
        if (description.methodName.startsWith("autoConnect")) { // 电池信息 › 自动连接 saved for the Tower board
            kv.encode("autoConnectDeviceMacAddress", BmsBoardStandIn.TOWER_MAC)
            kv.encode("autoConnectDeviceSNname", BmsBoardStandIn.TOWER_NAME)
        }
        bContextAllServiceInitComplete.set(false) // each test a new start
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun pump(ms: Long, done: () -> Boolean) = pumpMainLooper(ms, 100, app.mainClock, done)


    @Test
    fun homeListOpensBatteryPageWithSoc() {
        app.mainClock.autoAdvance = false
        pump(2000) { false }
        IpcMain.startScan() // as the scan button does
        pump(10000) { app.shown(BmsBoardStandIn.TOWER_NAME) && app.shown(BmsBoardStandIn.RS485_NAME) }
        app.onNodeWithText(BmsBoardStandIn.TOWER_NAME).performClick()
        pump(20000) { app.shown("电量信息") && app.shown("76") }
        app.onNodeWithText("76").assertExists() // the board's live SOC on the page's card
        assertEquals(BmsBoardStandIn.TOWER_NAME, BmsInfoMainConfig.deviceName)
        assertEquals(76, BmsInfoMainConfig.batteryStatus.soc.toInt())
    }

    @Test
    fun autoConnectDeviceOpensItsBatteryPageAtStart() {
        app.mainClock.autoAdvance = false
        pump(20000) { app.shown("电量信息") && app.shown("76") }
        assertEquals("bms_info_page", AppPageRoute.pageName)
        assertEquals(BmsBoardStandIn.TOWER_MAC, BmsInfoMainConfig.macAddress)
        app.onNodeWithText("76").assertExists()
    }

    @Test
    fun floatingWindowSwitchGoesBackOffWhenTheOverlayIsRefused() {
        app.mainClock.autoAdvance = false
        pump(2000) { false }
        app.runOnUiThread { AppPageRoute.ShowConfigPage() } // 设置, its first tab 即时更新
        pump(3000) { app.shown("显示电量悬浮球") }
        val switch = app.onNode(isToggleable() and hasAnySibling(hasText("显示电量悬浮球")))
        app.mainClock.autoAdvance = true // the scroll runs on clock frames
        switch.performScrollTo()
        app.mainClock.autoAdvance = false
        switch.performClick()
        pump(1000) { false }
        // the overlay permission's screen opens; left unanswered (not granted), the switch goes back off
        val started = generateSequence { shadowOf(app.activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION })
        switch.assertIsOff()
    }
}
