package com.cytador.kkbms.assistant.ui.driverSelect

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.clj.fastble.BleManager
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainActivity
import com.cytador.kkbms.assistant.pumpMainLooper
import com.cytador.kkbms.assistant.returningUserStart
import com.cytador.kkbms.assistant.shown
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.ui.bmsInfo.contBmsPage.bmsConnectionStrings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.BmsBoardStandIn

/** The home screen from MainActivity, as StartTest starts it: the MAC dialog, the buttons' words. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule(order = 0)
    val standIns = returningUserStart()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun pump(ms: Long, done: () -> Boolean = { false }) = pumpMainLooper(ms, 100, app.mainClock, done)


    /** A clickable node that shows [word], with a height and width on screen. */
    private fun button(word: String) = app.onNode(hasText(word) and hasClickAction()).assertIsDisplayed()

    /** Home on its scan tab with no scan running: an earlier test in this JVM may have left another tab, or a scan whose end was posted on its looper. */
    private fun home() {
        app.mainClock.autoAdvance = false
        pump(2000)
        BleManager.getInstance().cancelScan()
        mHomeStrings.bottomBarSelectIconId.value = "driver_select"
        pump(2000) { !BmsInfoMainConfig.scanningWork.get() && !BmsInfoMainConfig.isScanningUiWorkIng.value }
    }

    @Test
    fun macDialogConfirmsOrNamesTheFault() {
        home()
        fun confirm(mac: String) {
            button("菜单").performClick()
            pump(500)
            app.onNodeWithText("蓝牙MAC直连").performClick()
            pump(500)
            if (mac.isNotEmpty()) app.onNode(hasSetTextAction()).performTextInput(mac)
            button("确认").performClick()
            pump(500)
        }
        confirm("")
        assertEquals("MAC地址为空", ShadowToast.getTextOfLatestToast())
        confirm("C8478C1089")
        assertEquals("C8:47:8C:10:89不符合MAC规范", ShadowToast.getTextOfLatestToast())
        confirm(BmsBoardStandIn.TOWER_MAC)
        pump(10000) { BmsInfoMainConfig.deviceName == BmsBoardStandIn.TOWER_NAME }
        assertEquals("bms_info_page", AppPageRoute.thePage())
        assertEquals(BmsBoardStandIn.TOWER_NAME, BmsInfoMainConfig.deviceName)
    }

    @Test
    fun blankButtonsCarryTheirWords() {
        home()
        button("菜单")
        app.onNodeWithText("靠近连接").performClick()
        StopScanningWork() // the tab starts a scan; its start button shows when none runs
        pump(1000) { app.shown("开始搜索") }
        button("开始搜索")
        // the battery page's back button, then the history card that the visit leaves
        BmsInfoMainConfig.openDeviceBmsWork(BmsBoardStandIn.TOWER_MAC, BmsBoardStandIn.TOWER_NAME, -58)
        pump(5000) { app.shown("返回") }
        button("返回").performClick()
        pump(2000)
        app.onNodeWithText("历史记录").performClick()
        pump(3000) { app.shown("打开") }
        button("打开")
        // the protocol page with its sniff and data-correction sub-pages
        AppPageRoute.ShowBmsConnect("sub_cont_rs485_sniff", BmsBoardStandIn.RS485_MAC, BmsBoardStandIn.RS485_NAME)
        pump(3000) { app.shown("确认") }
        button("返回")
        button("确认")
        bmsConnectionStrings!!.showPageId.value = "sub_user_data_correction"
        pump(2000) { app.shown("完成") }
        button("完成")
    }
}
