package com.cytador.kkbms.assistant.util.BmsStore

import com.cytador.kkbms.assistant.initConfigGlobals
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceConfigTest {
    @Before
    fun setUp() {
        initConfigGlobals(ApplicationProvider.getApplicationContext<Context>(), "DeviceConfigTest")
        MainGlobal.bDriveIndexHelper = DriveBindIndexHelper()
    }

    @Test
    fun eachMacKeepsItsOwnValues() {
        val one = DeviceConfig("AA:BB:CC:DD:EE:01")
        val two = DeviceConfig("AA:BB:CC:DD:EE:02")
        one.ratedCapacity = 40
        one.store.chargingQuantity = 3
        one.basedRs485.writeSubUUID = "ff02"

        assertEquals(20, two.ratedCapacity)
        assertEquals(0L, two.store.chargingQuantity)
        assertEquals("", two.basedRs485.writeSubUUID)
        val again = DeviceConfig("AA:BB:CC:DD:EE:01")
        assertEquals(40, again.ratedCapacity)
        assertEquals(3L, again.store.chargingQuantity)
        assertEquals("ff02", again.basedRs485.writeSubUUID)
    }

    @Test
    fun lowBatterySocPicksTheClipForItsRange() {
        val device = DeviceConfig("AA:BB:CC:DD:EE:03")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)) // connected for more than 10 s
        BmsInfoMainConfig.playLowBattery_15.set(false)
        BmsInfoMainConfig.playLowBattery_30.set(false)

        device.soc = 16
        assertTrue(BmsInfoMainConfig.playLowBattery_30.get())
        assertFalse(BmsInfoMainConfig.playLowBattery_15.get())
        device.soc = 15
        assertTrue(BmsInfoMainConfig.playLowBattery_15.get())
        assertEquals(15, device.soc)
    }
}
