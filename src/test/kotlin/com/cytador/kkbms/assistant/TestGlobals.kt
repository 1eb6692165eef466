package com.cytador.kkbms.assistant

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.MainTestClock
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.DeviceDatabase.DeviceDatabaseHelper
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.cytador.kkbms.assistant.util.initXLog
import com.tencent.mmkv.MMKV
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import standin.BmsBoardStandIn

/** The first globals that `MainEventListener.initAllService` sets up: MMKV, `bKV` under [kvId], `bConfig`. */
fun initConfigGlobals(context: Context, kvId: String) {
    MMKV.initialize(context)
    bKV = MMKV.mmkvWithID(kvId)
    MainGlobal.bConfig = ApplicationConfig()
}

/** Those, then the log, the files dir, the power database and the device index, in its order. */
fun initStoreGlobals(context: Context, kvId: String) {
    initConfigGlobals(context, kvId)
    initXLog(context.filesDir)
    mContextFilesDir = context.filesDir
    bPowerDbHelper = DeviceDatabaseHelper(context)
    MainGlobal.bDriveIndexHelper = DriveBindIndexHelper()
}

/**
 * A returning user's start, as a rule before the activity's: the stand-in boards in range, the saved
 * 数据刷新方式 (0.8 s; its default, 994680 ms, polls 8902 every 16.6 min) and the saved agreement of
 * the first-run page (init_page); [also] saves what a test adds.
 */
fun returningUserStart(also: (Description, MMKV) -> Unit = { _, _ -> }): TestRule = object : TestWatcher() {
    override fun starting(description: Description) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        BmsBoardStandIn.setup(context)
        MMKV.initialize(context)
        val kv = MMKV.mmkvWithID("mmkv.default")
        kv.encode("refreshIntervalTime", 800L)
        kv.encode("isUserAgreedAgreement", true)
        also(description, kv)
    }
}

/** Whether a node with [text] is on screen. */
fun SemanticsNodeInteractionsProvider.shown(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Runs the main looper (and the compose [clock], if any) alongside the IO coroutines until [done] or [ms] pass. */
fun pumpMainLooper(ms: Long, step: Long = 50, clock: MainTestClock? = null, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
        clock?.advanceTimeBy(step)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        Thread.sleep(step)
    }
}

/** aapt merges no library manifest, so this rule registers ui-test-manifest's ComponentActivity. */
fun registerComponentActivity(): TestRule = object : TestWatcher() {
    override fun starting(description: Description) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}
