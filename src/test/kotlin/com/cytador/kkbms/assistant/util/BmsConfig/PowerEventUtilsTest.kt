package com.cytador.kkbms.assistant.util.BmsConfig

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.ApplicationConfig
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainGlobal
import com.cytador.kkbms.assistant.SendNotificationInfo
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bKV
import com.tencent.mmkv.MMKV
import cody.bus.ElegantBus
import cody.bus.ObserverWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerEventUtilsTest {
    @Test
    fun chargeStartStopAndSocStepRules() {
        MMKV.initialize(ApplicationProvider.getApplicationContext<Context>())
        bKV = MMKV.mmkvWithID("test")
        MainGlobal.bConfig = ApplicationConfig()
        BmsInfoMainConfig.macAddress = "AA:BB:CC:0E:0F:10"
        val sent = mutableListOf<String>()
        ElegantBus.getDefault("SEND_NOTIFICATION_FOR_BMS_STARTS").observeForever(object : ObserverWrapper<SendNotificationInfo>() {
            override fun onChanged(event: SendNotificationInfo?) { sent += event!!.content }
        })
        bConfig.reminder.apply {
            chargerConnectionTrigger = true; chargedFullyChargedTrigger = true
            chargingReminder.notify = true; lowPowerReminder.notify = true; regularReminder.notify = true
        }
        val store = BmsInfoMainConfig.device.store

        // Charge start: above 0.5 A after a still spell; after 10 s of charging with no discharge
        // in the last 30 s it counts as real and is announced.
        PowerEventUtils.putCurrent(0f)
        PowerEventUtils.putCurrent(3f)
        assertEquals(1L, store.chargingQuantity)
        for (i in 0..100) if (store.realChargingQuantity == 0L) Thread.sleep(200)
        assertEquals(1L, store.realChargingQuantity)
        // Charge stop: a real charge of more than 55 readings becomes the longest real charge.
        repeat(60) { PowerEventUtils.putCurrent(3f) }
        PowerEventUtils.putCurrent(0.2f)
        val charge = PowerEventUtils.powerEventList.values.last { it.statusCode == POWEREVENT_CODE.CHARGE }
        assertTrue(charge.isRrealCharging && charge.loopCount == 61L)
        assertEquals(charge.durationTime, store.maximumRealChargingTime)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, sent.size)

        // SOC steps: urgent at the threshold or a multiple of the interval below it, regular at a
        // multiple of its step; each at most once per least interval.
        bConfig.urgentElectricityPercentage = 20; bConfig.urgentSocInterval = 5
        bConfig.regularMessagePushForElectricity = 10
        bConfig.urgentNotificationLeastIntervalTime = 60_000; bConfig.messagePushIntervalTime = 60_000
        val tracker = PowerEventUtils.SocTracker
        listOf(50, 0, 50, 20, 15, 40).forEach(tracker::putSoc)
        assertEquals(listOf(50, 20, 15, 40), tracker.socEventList.map { it.endSoc })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, sent.size)
        assertTrue(bConfig.urgentSocLastTime > 0 && bConfig.regularSocMessageLastTime > 0)
    }
}
