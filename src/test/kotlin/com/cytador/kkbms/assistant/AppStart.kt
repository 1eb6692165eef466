package com.cytador.kkbms.assistant

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.BmsBoardStandIn
import java.io.File
import java.time.Duration

/**
 * The start: MainActivity under Robolectric with the stand-ins in place, walked as a person would;
 * a screenshot of each screen goes to target/start-screens/, its texts to the output.
 * Run by `mvn -B test -Dtest=AppStart` (left out of the plain `mvn test`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0)
    val standIns = object : TestWatcher() {
        override fun starting(description: Description) = BmsBoardStandIn.setup(ApplicationProvider.getApplicationContext())
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private val dir = File("target/start-screens").apply { mkdirs() }
    private var n = 0

    private fun pump(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            app.runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            Thread.sleep(100)
        }
        app.waitForIdle()
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
                node.children.flatMap { texts(it) }

    private fun screen(name: String) {
        val file = File(dir, "%02d-%s.png".format(++n, name))
        val bitmap = app.onRoot().captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screen $name ($file) ===")
        println(texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.joinToString(" | "))
    }

    @Test
    fun start() {
        pump(3000)
        screen("first")
    }
}
