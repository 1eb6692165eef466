package com.cytador.kkbms.assistant.ui.driverSelect

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.clj.fastble.BleManager
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainActivity
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.pumpMainLooper
import com.cytador.kkbms.assistant.returningUserStart
import com.cytador.kkbms.assistant.shown
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BmsBoardStandIn

/** The home list from MainActivity, as StartTest starts it (a class of its own: earlier tests' scans and lists stay in the JVM). */
@RunWith(RobolectricTestRunner::class)
class HomeScanListTest {
    @get:Rule(order = 0)
    val standIns = returningUserStart()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun pump(ms: Long, done: () -> Boolean = { false }) = pumpMainLooper(ms, 100, app.mainClock, done)


    @Test
    fun scannedBoardsStayListedAndTheFilterNarrowsThem() {
        // six more devices in range: eight or more show the filter field
        val adapter = ApplicationProvider.getApplicationContext<Context>().getSystemService(BluetoothManager::class.java)!!.adapter
        repeat(6) {
            val device = adapter.getRemoteDevice("C8:47:8C:40:00:0$it")
            shadowOf(device).setName("Other-$it")
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -70, SystemClock.elapsedRealtimeNanos()))
        }
        app.mainClock.autoAdvance = false
        pump(2000)
        BleManager.getInstance().cancelScan() // the start-up scan, begun before these devices were in range
        IpcMain.startScan()
        pump(10000) { app.shown(BmsBoardStandIn.TOWER_NAME) && app.shown(BmsBoardStandIn.RS485_NAME) }
        pump(15000) { !BmsInfoMainConfig.scanningWork.get() } // the scan ends
        pump(2000)
        assertTrue(mHomeStrings.bleDeviceLIst.size == 9 && mHomeStrings.bleDeviceLIst.none { it.hide.value })
        assertTrue(app.shown(BmsBoardStandIn.TOWER_NAME) && app.shown(BmsBoardStandIn.RS485_NAME))
        app.onNode(hasSetTextAction()).performTextInput("KKT")
        pump(1000) { !app.shown(BmsBoardStandIn.TOWER_NAME) }
        assertTrue(app.shown(BmsBoardStandIn.RS485_NAME))
        assertFalse(app.shown(BmsBoardStandIn.TOWER_NAME))
    }
}
