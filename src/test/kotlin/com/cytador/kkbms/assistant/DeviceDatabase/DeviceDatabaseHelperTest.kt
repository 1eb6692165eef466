package com.cytador.kkbms.assistant.DeviceDatabase

import com.cytador.kkbms.assistant.initConfigGlobals
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.LocationData
import com.cytador.kkbms.assistant.MainGlobal
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.mContextFilesDir
import com.cytador.kkbms.assistant.util.BmsStore.DriveBindIndexHelper
import com.cytador.kkbms.assistant.util.TowerBms.BmsPowerChangeItem
import com.cytador.kkbms.assistant.util.macToLong
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceDatabaseHelperTest {
    private val mac = "AA:BB:CC:01:02:03"
    private val macID = macToLong(mac)!!

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        XLog.init(LogLevel.ALL)
        initConfigGlobals(context, "test")
        mContextFilesDir = context.filesDir
        MainGlobal.bDriveIndexHelper = DriveBindIndexHelper()
        bPowerDbHelper = DeviceDatabaseHelper(context)
    }

    @Test
    fun powerChangesStoredAndReadBackAsWindowStats() {
        val now = System.currentTimeMillis()
        val items = listOf(1.5, 2.5, -4.0).mapIndexed { i, current ->
            BmsPowerChangeItem(60, now - 60_000L * (i + 1), current > 0, 52.3, 20.0, 30u, 25, 27, 24, current, 1000, i.toLong())
        }
        // BmsStoreUtil stores the buffered items; the analysis page reads them back.
        bPowerDbHelper.powerAllChangeEvent.insertPowerChangeEvent(items, macID)
        val table = bPowerDbHelper.powerAllChangeEvent
        val charge = table.getTimeWindowStatsAdaptive(macAddress = macID, intervalSeconds = 3600, windowSizeSeconds = 600, type = "current", windowsCount = 6)
        assertEquals(2, charge.sumOf { it.recordCount })
        assertEquals(2.5, charge.maxOf { it.maxCurrent }, 1e-9)
        val discharge = table.getTimeWindowStatsAdaptive(macID, 3600, 600, "current-d")
        assertEquals(-4.0, discharge.single { it.recordCount == 1 }.minCurrent, 1e-9)
        // another device's history is empty
        assertTrue(table.getTimeWindowStatsAdaptive(macID + 1, 3600, 600).all { it.recordCount == 0 })
    }

    @Test
    fun locationEventStoredListedRenamedDeleted() {
        val events = bPowerDbHelper.locationEvent
        val fix = LocationData(22.54321, 114.05432, type = "amap", batchId = 7L, distance = 120.0)
        events.insertOrReplaceDevice(t_LocationEvent.create(fix, mac))
        events.insertOrReplaceDevice(t_LocationEvent.create(fix.copy(batchId = 8L), "AA:BB:CC:01:02:04"))

        val listed = events.queryHistoryLocationEvent(macAddress = macID)
        assertEquals(listOf(7L), listed.map { it.batchId })
        assertEquals(mac, listed[0].macAddress)

        assertEquals(1, events.updateName(7L, "amap", "公司", "深圳市南山区"))
        val renamed = events.queryHistoryLocationEvent(macID).single()
        assertEquals("公司" to "深圳市南山区", renamed.name to renamed.address)

        assertTrue(events.removeLocationEvent(macID, 7L))
        assertTrue(events.queryHistoryLocationEvent(macID).isEmpty())
        assertEquals(1, events.getAllLocationEvent().size)
    }

    @Test
    fun removeDeviceDataLeavesNoRowOrFileOfThatMac() {
        val other = "AA:BB:CC:01:02:04"
        val fix = LocationData(22.54321, 114.05432, type = "amap", batchId = 7L, distance = 120.0)
        listOf(mac, other).forEach {
            bPowerDbHelper.deviceEntity.insertOrReplaceDevice(t_DeviceEntity.create(it, "BMS")!!)
            bPowerDbHelper.locationEvent.insertOrReplaceDevice(t_LocationEvent.create(fix, it))
        }
        val dir = File(mContextFilesDir, BmsInfoMainConfig.deviceDirPath(mac)!!).apply { mkdirs() }
        File(dir, "bmsInfo.json").writeText("{}")
        // the open device is the other one
        BmsInfoMainConfig.macAddress = other

        BmsInfoMainConfig.removeDeviceData(mac)
        assertEquals(listOf(other), bPowerDbHelper.deviceEntity.getAllDevices(false).map { it.macAddress })
        assertEquals(listOf(other), bPowerDbHelper.locationEvent.getAllLocationEvent().map { it.macAddress })
        assertFalse(dir.exists())
    }
}
