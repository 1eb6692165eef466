package com.cytador.kkbms.assistant

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.BmsBoardStandIn
import com.cytador.kkbms.assistant.ui.driverSelect.mHomeStrings
import java.io.File
import android.location.Location
import android.location.LocationManager

/**
 * The start: MainActivity under Robolectric with the stand-ins in place, walked as a person would;
 * a screenshot of each screen goes to target/start-screens/, its texts to the output.
 * Run by `mvn -B test -Dtest=AppStart` (left out of the plain `mvn test`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0)
    val standIns = returningUserStart()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private val dir = File("target/start-screens").apply { mkdirs() }
    private var n = 0

    private fun pump(ms: Long, done: () -> Boolean = { false }) = pumpMainLooper(ms, 100, app.mainClock, done)

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
                node.children.flatMap { texts(it) }

    private fun screen(name: String) {
        val file = File(dir, "%02d-%s.png".format(++n, name))
        val roots = app.onAllNodes(isRoot(), useUnmergedTree = true)
        // the top window (a dialog over the page) is the one captured
        val bitmap = roots.onLast().captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screen $name ($file) ===")
        roots.fetchSemanticsNodes().forEach { println(texts(it).filter { t -> t.isNotBlank() }.joinToString(" | ")) }
    }

    @Test
    fun start() {
        app.mainClock.autoAdvance = false // the clock moves in pump, as time passes
        pump(3000)
        screen("first")
        // the round button at the top right starts the scan
        val buttons = app.onAllNodes(hasClickAction())
        val bounds = buttons.fetchSemanticsNodes().map { it.boundsInRoot }
        buttons[bounds.indices.maxBy { bounds[it].left - bounds[it].top }].performClick()
        pump(8000) { mHomeStrings.bleDeviceLIst.size >= 2 }
        println("scanned: " + BmsInfoMainConfig.bleDeviceLIst.map { it.name } + mHomeStrings.bleDeviceLIst.map { it.name })
        screen("scan")
        app.onNodeWithText(BmsBoardStandIn.TOWER_NAME).performClick()
        pump(15000) { BmsInfoMainConfig.batteryStatus.soc.toInt() == 76 }
        BmsInfoMainConfig.batteryStatus.let { println("live data of ${BmsInfoMainConfig.deviceName}: SOC ${it.soc}% ${it.voltage} V ${it.current} A") }
        screen("board")
        for (tab in listOf("电量信息", "电池信息", "数据分析", "历史定位")) {
            app.onAllNodesWithText(tab).onFirst().performClick()
            pump(2000)
            screen(tab)
        }
        // Settings › 电量提醒: the charging reminder goes to the webhook of 消息通道, here the local stand-in
        val hook = standin.LocalHttpServer().apply { serve("/hook", "ok".toByteArray()) }
        bConfig.reminder.chargerConnectionTrigger = true
        bConfig.reminder.chargingReminder.webHOOK = true
        bConfig.webHook.webHookType = "POST"
        bConfig.webHook.webHookUrl = "${hook.url}/hook"
        // a charger plugged into the board; a charge counts as real once no discharge lies within 30 s
        BmsBoardStandIn.tower.current = 5.0
        pump(80000) { hook.requests.isNotEmpty() }
        println("alert sent to the stand-in webhook: ${hook.requests} ${hook.requestBodies}")
        hook.close()
        // a GPS fix, as the phone's receiver gives it
        val gps = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(LocationManager::class.java)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2304; longitude = 121.4737; time = System.currentTimeMillis() })
        pump(2000)
        screen("历史定位-GPS")
        // the round button at the top right of the board page opens the settings
        val top = app.onAllNodes(hasClickAction())
        val at = top.fetchSemanticsNodes().map { it.boundsInRoot }
        top[at.indices.maxBy { at[it].left - at[it].top }].performClick()
        pump(3000)
        screen("settings")
    }
}
