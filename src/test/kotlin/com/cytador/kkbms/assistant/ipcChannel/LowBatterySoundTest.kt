package com.cytador.kkbms.assistant.ipcChannel

import com.cytador.kkbms.assistant.initConfigGlobals
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainGlobal
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.BmsStore.DeviceConfig
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.elvishew.xlog.XLog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LowBatterySoundTest {
    @Test
    fun soc12PlaysTheFifteenPercentClip() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        XLog.init()
        initConfigGlobals(context, "LowBatterySoundTest")
        MainGlobal.bDriveIndexHelper = DriveBindIndexHelper()
        bConfig.reminder.isLowBatteryPlaybackAudio = true
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        LiveEvent(activity).initIpcLiveEvent()
        val played = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> played.add(shadow) }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)) // connected for more than 10 s
        BmsInfoMainConfig.playLowBattery_15.set(false)

        DeviceConfig("AA:BB:CC:DD:EE:12").soc = 12
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(R.raw.low_battery_b15), played.map { it.sourceResId })
        assertEquals(ShadowMediaPlayer.State.STARTED, played.single().state)
    }
}
