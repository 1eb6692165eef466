package com.cytador.kkbms.assistant.ui.config

import com.cytador.kkbms.assistant.initConfigGlobals
import com.cytador.kkbms.assistant.registerComponentActivity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.cytador.kkbms.assistant.ui.config.SubPage.ShowPageDebug
import com.cytador.kkbms.assistant.ui.config.SubPage.XiaoPage
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import com.cytador.kkbms.assistant.util.FsUtil
import com.elvishew.xlog.XLog
import java.io.File
import org.robolectric.Robolectric
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.performScrollTo
import standin.LocalHttpServer
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.ApplicationConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.mContextFilesDir
import com.cytador.kkbms.assistant.util.initXLog
import com.cytador.kkbms.assistant.ui.config.SubPage.ShowActivationCodePage
import com.cytador.kkbms.assistant.ui.config.element.DescriptiveSwitch
import com.cytador.kkbms.assistant.ui.initPage.InitPage
import org.example.KKKeyUtils
import org.example.TypeNetKKey
import org.example.isNetKKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val registerActivity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Before
    fun setUp() {
        initConfigGlobals(app, "config-screens")
        mContextFilesDir = app.filesDir
        initXLog(app.filesDir)
    }

    @Test
    fun switchAndSliderChangeTheirSettingThroughTheScreen() {
        compose.setContent {
            Column {
                DescriptiveSwitch(ConfigPageStrings(), DescriptiveSwitchMainItem.KeepAlive())
                SliderStepsCardMainItem.RefreshMethodSecond().show()
            }
        }
        assertFalse(bConfig.keepAlive.allowsBackgroundKA)
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState))[0].performClick()
        assertTrue(bConfig.keepAlive.allowsBackgroundKA)
        // 6 stops over 0..6: the last stop is item 5, "30" seconds
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        assertEquals(30000L, bConfig.refreshIntervalTime)
        // both survive a new ApplicationConfig (a restart)
        val again = ApplicationConfig()
        assertTrue(again.keepAlive.allowsBackgroundKA)
        assertEquals(30000L, again.refreshIntervalTime)
    }

    /** 小哈电池's 额定容量 card: 自定义 stays picked (and shows its input) though the stored capacity is 30 Ah. */
    @Test
    fun pickedCardItemStaysSelectedWhenTheCardRecomposes() {
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { XiaoPage.show(ConfigPageStrings()) } }
        compose.onNodeWithText("30AH").performScrollTo().performClick()
        compose.onNodeWithText("自定义").performScrollTo().performClick()
        compose.onAllNodesWithText("自定义").assertCountEquals(2)
        compose.onAllNodesWithText("30AH").assertCountEquals(1)
    }

    @Test
    fun activationRefusesMalformedAndUnknownCodes() {
        compose.setContent { ShowActivationCodePage() }
        compose.runOnIdle { InitPage.inputRegistrationCode.value = "ABC-123" }
        compose.onNodeWithText("提交激活码").performClick()
        // the hidden message, left undecoded
        assertEquals("5o+Q5Lqk5LqG5LiA5Liq5peg5pWI55qE5r+A5rS756CB", ShadowToast.getTextOfLatestToast())
        assertFalse(InitPage.inputRegistrationCodeLock.value)
        // a code of the right shape that no key rule accepts is refused before any host is asked
        var answer: Pair<Boolean, TypeNetKKey>? = null
        isNetKKey("00000000-8030-0000-0000-000000000000") { r, _, t -> answer = r to t }
        assertEquals(false to TypeNetKKey.KeyNotValid, answer)
        assertEquals("", bConfig.registrationCode)
        assertFalse(bConfig.registrationUser)
    }

    @Test
    fun keyFormatAndChecksumRulesRefuseMadeUpStrings() {
        // shape: 8-4-4-4-12 hex/letters
        assertFalse(KKKeyUtils.iskkUUID(null))
        assertFalse(KKKeyUtils.iskkUUID("00000000-0000-0000-0000-00000000000"))
        assertTrue(KKKeyUtils.iskkUUID("00000000-8030-0000-0000-000000000000"))
        assertFalse(KKKeyUtils.isValidateKKKey(null))
        assertFalse(KKKeyUtils.isValidateKKKey("not-a-key"))
        // group 1 "00000000" sums to 8 (short sum: "8232210521"): group 2 must read 8?3?
        assertFalse(KKKeyUtils.isValidateKKKey("00000000-9030-0000-0000-000000000000"))
        assertFalse(KKKeyUtils.isValidateKKKey("00000000-8000-0000-0000-000000000000"))
        // checksum right (also for the long sum "184" of "AAAAAAAA"), but no identifier in group 5
        assertNull(KKKeyUtils.getIdentifierName("00000000-8030-0000-0000-000000000000"))
        assertFalse(KKKeyUtils.isValidateKKKey("00000000-8030-0000-0000-000000000000"))
        assertFalse(KKKeyUtils.isValidateKKKey("AAAAAAAA-1040-0000-0000-000000000000"))
        // an identifier (K-F-C-H at the places groups 3/4 name) with a wrong checksum is still refused
        val withIdentifier = "00000000-0000-0HV0-0G0Z-KFCH00000000"
        assertEquals("K-F-C-H", KKKeyUtils.getIdentifierName(withIdentifier))
        assertFalse(KKKeyUtils.isValidateKKKey(withIdentifier))
    }

    /** 消息通道: a tap on the middle of 发送测试推送 (its label chip) sends the test to the chosen channel. */
    @Test
    fun testPushButtonSendsWhenTappedOnItsLabel() {
        LocalHttpServer().use { server ->
            server.serve("/hook", "ok".toByteArray())
            bConfig.webHook.webHookUrl = "${server.url}/hook"
            bConfig.webHook.webHookType = "POST"
            val strings = ConfigPageStrings().apply { tabWebHookSelectedIndex.value = 2 }
            compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { pageMessageChannel(strings) } }
            compose.onNodeWithText("发送测试推送", substring = true).performScrollTo().performClick()
            val end = System.currentTimeMillis() + 5000
            while (server.requests.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
            assertEquals(listOf("POST /hook"), server.requests)
        }
    }

    /** Downloads collection of the media store (no media provider runs under Robolectric): one file per insert. */
    class Downloads : ContentProvider() {
        val files = mutableListOf<File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            files += File(context!!.cacheDir, values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME))
            return Uri.withAppendedPath(uri, "${files.size - 1}")
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[uri.lastPathSegment!!.toInt()], ParcelFileDescriptor.parseMode(mode))
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun debugPageExportsTheLogToDownloads() {
        val downloads = Robolectric.setupContentProvider(Downloads::class.java, "media")
        XLog.w("导出测试 第一行")
        XLog.w("导出测试 第二行")
        val end = System.currentTimeMillis() + 5000
        while (!FsUtil.readContextText("Console/log").contains("第二行") && System.currentTimeMillis() < end) Thread.sleep(50)
        compose.setContent { ShowPageDebug() }
        compose.onNodeWithText("导出日志到下载", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        val exported = downloads.files.single()
        assertTrue(exported.name.startsWith("KKBMS_DEBUG_"))
        val text = exported.readText()
        assertTrue(text.contains("导出测试 第一行") && text.contains("导出测试 第二行"))
    }
}
