package com.cytador.kkbms.assistant.util.BmsConfig

import com.cytador.kkbms.assistant.initConfigGlobals
import com.cytador.kkbms.assistant.initStoreGlobals
import com.cytador.kkbms.assistant.pumpMainLooper
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cody.bus.ElegantBus
import cody.bus.ObserverWrapper
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainGlobal
import com.cytador.kkbms.assistant.SendNotificationInfo
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.mContextFilesDir
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.cytador.kkbms.assistant.util.Shake
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PowerEventUtilsTest {
    @Test
    fun chargeStartStopAndSocStepRules() {
        XLog.init(LogLevel.ALL)
        val context = ApplicationProvider.getApplicationContext<Context>()
        mContextFilesDir = context.filesDir
        initConfigGlobals(context, "test")
        MainGlobal.bDriveIndexHelper = DriveBindIndexHelper()
        BmsInfoMainConfig.macAddress = "AA:BB:CC:0E:0F:10"
        // read afresh: the device is bound on first use
        fun store() = BmsInfoMainConfig.device.store

        // Charge start: above 0.5 A after a still spell; after 10 s of charging with no discharge
        // in the last 30 s it counts as real. (A check or a discharge left by an earlier test go first.)
        while (Shake.has("POWER_EVENT::CHARGE::Authenticity::detection")) Thread.sleep(100)
        PowerEventUtils.putCurrent(0f)
        PowerEventUtils.powerEventList.clear()
        PowerEventUtils.putCurrent(3f)
        assertEquals(1L, store().chargingQuantity)
        for (i in 0..100) if (store().realChargingQuantity == 0L) Thread.sleep(200)
        assertEquals(1L, store().realChargingQuantity)
        // Charge stop: a real charge of more than 55 readings becomes the longest real charge.
        repeat(60) { PowerEventUtils.putCurrent(3f) }
        PowerEventUtils.putCurrent(0.2f)
        val charge = PowerEventUtils.powerEventList.values.last { it.statusCode == POWEREVENT_CODE.CHARGE }
        assertTrue(charge.isRrealCharging && charge.loopCount == 61L)
        assertEquals(charge.durationTime, store().maximumRealChargingTime)

        // SOC steps: urgent at a multiple of 5 up to 20 %, else regular at a multiple of 10 %;
        // each at most once a minute. A 0 after 35 % or more and an unchanged SOC are no step.
        bConfig.urgentElectricityPercentage = 20; bConfig.urgentSocInterval = 5
        bConfig.regularMessagePushForElectricity = 10
        bConfig.urgentNotificationLeastIntervalTime = 60_000; bConfig.messagePushIntervalTime = 60_000
        // as if connected long ago: SOC steps within 50 s of a connect are not judged
        BmsInfoMainConfig.device.lastConnectDeviceTime = 0
        val tracker = PowerEventUtils.SocTracker
        tracker.putSoc(51)
        tracker.socEventList.clear()
        val now = System.currentTimeMillis()
        bConfig.regularSocMessageLastTime = now - 120_000
        bConfig.urgentSocLastTime = now - 1_000
        listOf(50, 0, 50, 15).forEach(tracker::putSoc)
        assertEquals(listOf(50, 15), tracker.socEventList.map { it.endSoc })
        assertTrue(bConfig.regularSocMessageLastTime >= now)
        assertEquals(now - 1_000, bConfig.urgentSocLastTime)
        bConfig.urgentSocLastTime = now - 120_000
        bConfig.regularSocMessageLastTime = now - 1_000
        listOf(10, 30).forEach(tracker::putSoc)
        assertTrue(bConfig.urgentSocLastTime >= now)
        assertEquals(now - 1_000, bConfig.regularSocMessageLastTime)
    }

    @Test
    fun everyUnplugAfterChargingSendsTheDisconnectNotice() {
        initStoreGlobals(ApplicationProvider.getApplicationContext(), "test")
        BmsInfoMainConfig.macAddress = "AA:BB:CC:0E:0F:10"
        bConfig.reminder.chargerDisconnectTrigger = true
        bConfig.reminder.chargingReminder.notify = true
        val notices = mutableListOf<String>()
        ElegantBus.getDefault("SEND_NOTIFICATION_FOR_BMS_STARTS").observeForever(object : ObserverWrapper<Any>() {
            override fun onChanged(event: Any?) { (event as? SendNotificationInfo)?.let { notices += it.content } }
        })
        // the 8902 control status of two charges, each ended by unplugging the charger
        repeat(2) { (List(6) { "充电中" } + "空载状态").forEach(PowerEventUtils::putPowerStatus) }
        pumpMainLooper(2000) { notices.size >= 2 }
        assertEquals(2, notices.count { "充电器断开" in it })
    }
}
