package com.cytador.kkbms.assistant

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.cytador.kkbms.assistant.ui.AppPageRoute
import com.cytador.kkbms.assistant.util.TimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A first start (nothing saved): the first-run page (init_page) and what its cards and buttons do. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @get:Rule(order = 0)
    val freshStart = object : TestWatcher() {
        override fun starting(description: Description) = bContextAllServiceInitComplete.set(false)
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun pump(ms: Long, done: () -> Boolean) = pumpMainLooper(ms, 100, app.mainClock, done)

    private fun tap(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    private fun asked() = shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList()

    @Test
    fun freshStartOpensTheFirstRunPage() {
        pump(3000) { app.onAllNodes(hasText("基础权限授权")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("init_page", AppPageRoute.pageName)
    }

    @Test
    fun cardsAskAgreementIsSavedTrialAndRegistrationAreRefused() {
        pump(3000) { false }
        tap("定位")
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked() && bConfig.isUserInitAuthorizeGPS)
        tap("蓝牙")
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in asked() && bConfig.isUserInitBluetooth)
        tap("确认并同意")
        assertTrue(bConfig.userAgreedAgreement)
        // 仅试用 (a 4-digit repeated code goes there): no time server answers (127.0.0.1), so the trial is refused
        bConfig.isAppNetwork = true
        TimeUtil.ntpWorldHost = "127.0.0.1"
        app.onNode(hasSetTextAction()).performTextReplacement("0000")
        tap("选择提交注册码")
        pump(1600) { false } // the submit's own throttle
        assertTrue(ShadowToast.showedToast("6K+V55So54mI56aB5q2i56a757q/5L2/55So")) // hidden text, left undecoded
        assertEquals(0L, bConfig.trialStartTime)
        // an online code: the licence server is out of reach, so it is refused and nothing registers
        app.onNode(hasSetTextAction()).performTextReplacement("1234")
        tap("选择提交注册码")
        val failed = "6L+e5o6l5pyN5Yqh5Zmo5aSx6LSl77yM5b2T5YmNIOWPt+autS/ov4fmnJ8g5r+A5rS756CB5LiN5pSv5oyB56a757q/5r+A5rS7"
        pump(10000) { ShadowToast.showedToast(failed) }
        assertTrue(ShadowToast.showedToast(failed))
        assertFalse(bConfig.registrationUser)
    }
}
