package com.cytador.kkbms.assistant.ui.EasyFloat

import com.cytador.kkbms.assistant.initConfigGlobals
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainGlobal
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.elvishew.xlog.XLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {
    @Test
    fun batteryWindowShowsSocOnTheWindowManagerAndGoesOnHide() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        XLog.init()
        initConfigGlobals(context, "FloatingWindowTest")
        bConfig.isNativeFloatingWindow = true
        bConfig.keepAlive.floatingBatteryIndicatorKA = true
        bConfig.keepAlive.floatingisShowCurrentKA = false
        bConfig.keepAlive.floatingAutoHideTime = 30 // 30 min and more: always shown while connected
        BmsInfoMainConfig.bmsBtWork.set(true)
        BmsInfoMainConfig.batteryStatus.soc = 57u
        MainGlobal.bEasyFloat = EasyFloatUtil(context)

        LiveEvent.setSocFloatingWindowVisibility(true)
        val window = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views.single()
        assertEquals("57", window.findViewById<TextView>(R.id.textSimpleSocCircle)!!.text.toString())
        assertEquals(View.VISIBLE, window.visibility)
        assertTrue(BmsInfoMainConfig.bmsFloatWinWork.get())
        BmsInfoMainConfig.batteryStatus.soc = 58u
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        MainGlobal.bEasyFloat.postUIHeartbeat() // the link watchdog's heartbeat
        assertEquals("58", window.findViewById<TextView>(R.id.textSimpleSocCircle)!!.text.toString())

        LiveEvent.setSocFloatingWindowVisibility(false)
        assertEquals(View.GONE, window.visibility)
        assertFalse(BmsInfoMainConfig.bmsFloatWinWork.get())
    }
}
