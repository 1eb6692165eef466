package com.cytador.kkbms.assistant

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import cody.bus.ElegantBus
import com.cytador.kkbms.assistant.ipcChannel.BT_COMMAND_CODE
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.service.ForegroundService
import com.cytador.kkbms.assistant.util.Shake
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartUpAndEventsTest {

    /** An activity carrying the event interface, as MainActivity does, without the app's screens. */
    class HostActivity : ComponentActivity(), EventListenerBusMessageEvent {
        override val mContext: ComponentActivity get() = this
        override val dispose by lazy { MainEventListener(this) }
        override lateinit var nfcAdapter: NfcAdapter
        override var pendingIntent: PendingIntent? = null
        override var filters: Array<IntentFilter>? = null
        override var techListsArray: Array<Array<String>>? = null
        override val handler = Handler(Looper.getMainLooper())
        override val checkRunnable = Runnable { }

        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            dispose.initAllService()
        }
    }

    class Commands {
        val list = mutableListOf<BT_COMMAND_CODE>()
        @Subscribe fun on(code: BT_COMMAND_CODE) { list.add(code) }
    }

    private lateinit var host: HostActivity
    private val commands = Commands()

    @Before
    fun startUp() {
        // What the manifest's androidx-startup provider does on a device.
        AppInitializer.getInstance(ApplicationProvider.getApplicationContext())
            .initializeComponent(WorkManagerInitializer::class.java)
        bContextAllServiceInitComplete.set(false)
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        EventBus.getDefault().register(commands)
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(commands)

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun initAllServiceAssignsTheGlobalsAndLiveEventDelivers() {
        assertNotNull(bKV)
        assertEquals(host.filesDir, mContextFilesDir)
        assertNotNull(mNotificationUtil)
        assertNotNull(bPowerDbHelper)
        assertNotNull(bLocationHelper)
        assertTrue(MainGlobal.isInitConfigOK && MainGlobal.isInitDriveIndexHelperOK && MainGlobal.isInitEasyFloatOK)

        val url = "http://127.0.0.1/manual"
        LiveEvent.sendOpenUrl(url)
        idle()
        val started = generateSequence { shadowOf(host).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.data == Uri.parse(url) })
    }

    @Test
    fun ipcCommandsReachTheHandlersThroughEventBusAndTheActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        IpcMain.startScan()
        assertTrue(BmsInfoMainConfig.scanningWork.get() && BmsInfoMainConfig.isScanningUiWorkIng.value)
        IpcMain.stopScan()
        assertTrue(!BmsInfoMainConfig.scanningWork.get() && !BmsInfoMainConfig.isScanningUiWorkIng.value)
        // The first positioning request asks the providers (AMap's builds its client options);
        // one within positioningLeastInterval does not.
        Shake.remove("SEND_APP_COMMAND.START_POSITIONING")
        mLocationOption = null
        IpcMain.appCommand.startPositioning()
        assertNotNull(mLocationOption)
        mLocationOption = null
        IpcMain.appCommand.startPositioning()
        assertNull(mLocationOption)
        activity.destroy()
    }

    @Test
    fun foregroundServiceShowsNotification5003AndFollowsSocPosts() {
        val service = Robolectric.buildService(ForegroundService::class.java, Intent().setAction(ACTION_START))
            .create().startCommand(0, 1).get()
        assertEquals(FRONT_NOTIFY_ID, shadowOf(service).lastForegroundNotificationId)

        ElegantBus.getDefault("power::soc::change").post(SendNotificationInfo(57, "充电中"))
        idle()
        val manager = host.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun text() = shadowOf(manager).getNotification(FRONT_NOTIFY_ID).extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()
        assertEquals("当前电量 【 57 】  ( 充电中 )", text())

        // A SOC step from the board names the new SOC (as if connected long ago: steps within 50 s are not judged).
        BmsInfoMainConfig.macAddress = "AA:BB:CC:0E:0F:11"
        BmsInfoMainConfig.device.lastConnectDeviceTime = 0
        BmsInfoMainConfig.putSoc(76)
        BmsInfoMainConfig.putSoc(75)
        idle()
        assertTrue(text(), text().startsWith("当前电量 【 75 】"))
    }

    @Test
    fun failedStateRetriesUpToFailedRetriesNumberAndNoFurther() {
        bConfig.failedRetriesNumber = 3
        bConfig.reconnectionIntervalTime = 100L
        Config.appForeground.set(true)
        BmsInfoMainConfig.bmsBtDisconnectNormal.set(false)
        BmsInfoMainConfig.consecutiveFailuresLen.set(0)

        repeat(5) {
            host.onMessageEvent(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_TIMEOUT)
            idle(200)
        }
        // Three failures in a row: two restarts, the third stops for good.
        assertEquals(2, commands.list.count { it == BT_COMMAND_CODE.BT_BMS_START })
        assertTrue(BmsInfoMainConfig.bmsBtDisconnectNormal.get())

        // A state that does not loop ends the count; with 0 retries nothing restarts.
        host.onMessageEvent(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECTED)
        assertEquals(0, BmsInfoMainConfig.consecutiveFailuresLen.get())
        bConfig.failedRetriesNumber = 0
        BmsInfoMainConfig.bmsBtDisconnectNormal.set(false)
        commands.list.clear()
        host.onMessageEvent(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_CONNECT_TIMEOUT)
        idle(200)
        assertEquals(0, commands.list.count { it == BT_COMMAND_CODE.BT_BMS_START })
    }
}
