package com.cytador.kkbms.assistant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BmsBoardStandIn

@RunWith(RobolectricTestRunner::class)
class ApplicationConfigTest {
    @Before
    fun setUp() {
        initConfigGlobals(ApplicationProvider.getApplicationContext<Context>(), "ApplicationConfigTest")
    }

    @Test
    fun settingsWrittenThroughBConfigAreReadByAFreshConfig() {
        bConfig.isPrivacyMode = true
        bConfig.locateInclusionSpacing = 120
        bConfig.keepAlive.allowsBackgroundKA = true
        bConfig.reminder.lowPowerReminder.pushPlus = true
        bConfig._debug.level = "WARN"
        bConfig.isHistoryRecordArea = false

        val fresh = ApplicationConfig()
        assertTrue(fresh.isPrivacyMode)
        assertEquals(120, fresh.locateInclusionSpacing)
        assertTrue(fresh.keepAlive.allowsBackgroundKA)
        assertTrue(fresh.reminder.lowPowerReminder.pushPlus)
        assertFalse(fresh.reminder.regularReminder.pushPlus)
        assertEquals(android.util.Log.WARN, fresh._debug.level_2)
        // the red-frame switch has its own key: the buffer-area switch keeps its value
        assertFalse(fresh.isHistoryRecordArea)
        assertTrue(fresh.isHistoryBufferArea)
    }

    @Test
    fun heartbeatLeavesTheSignalLossCheckForTheDisappearInterval() {
        // the open device is out of range: the check would report signal loss and store the last-seen time
        BmsBoardStandIn.setup(ApplicationProvider.getApplicationContext())
        bConfig.macAddress = "C8:47:8C:99:99:99"
        val lastSeen = bConfig.lastDeviceBluetoothExistTime
        bConfig.sendDeviceHeartbeat()
        // the default interval is 240 s; the nearby scan alone would end within 5.5 s
        pumpMainLooper(7000) { bConfig.lastDeviceBluetoothExistTime != lastSeen }
        assertEquals(lastSeen, bConfig.lastDeviceBluetoothExistTime)
    }
}
