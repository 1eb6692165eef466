package com.cytador.kkbms.assistant.ui.Dialog

import com.cytador.kkbms.assistant.initConfigGlobals
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.Shake
import com.elvishew.xlog.XLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LocalHttpServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule(order = 0)
    val registerActivity = object : TestWatcher() {
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            XLog.init()
            initConfigGlobals(context, "UpdateCheckTest")
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private fun version(code: Int, interval: Int) =
        """{"version":"V$code","versionCode":$code,"releaseDate":"2026-12-01","releaseNotes":["NOTE-$code"],"checkUpdateInterval":$interval,"downloadUrlList":["http://127.0.0.1/a.apk"]}""".toByteArray()

    // The check goes over a real socket; waitUntil would count the test's virtual clock.
    private fun waitReally(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            Thread.sleep(50)
            compose.waitForIdle()
        }
        assertTrue(condition())
    }

    @Test
    fun newerVersionOpensTheDialogAndAppliesItsIntervalEqualDoesNot() {
        LocalHttpServer().use { server ->
            bConfig._debug._DEBUG_UP_URL = server.url + "/version.json"
            bConfig.appVersionCode = 10
            server.serve("/version.json", version(11, 7))
            val round = mutableIntStateOf(1)
            compose.setContent { key(round.intValue) { AddAutoUpdateDetectUI() } }
            waitReally { compose.onAllNodesWithText("NOTE-11").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(7L, bConfig.checkUpdateInterval)

            server.serve("/version.json", version(10, 9))
            Shake.remove("APP::update::check::KEY")
            compose.runOnIdle { round.intValue = 2 }
            waitReally { bConfig.checkUpdateInterval == 9L }
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("NOTE-10").fetchSemanticsNodes().isEmpty())
            assertEquals(listOf("GET /version.json", "GET /version.json"), server.requests)
        }
    }
}
