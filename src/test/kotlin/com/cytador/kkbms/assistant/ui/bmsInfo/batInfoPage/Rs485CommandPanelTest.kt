package com.cytador.kkbms.assistant.ui.bmsInfo.batInfoPage

import com.cytador.kkbms.assistant.initStoreGlobals
import com.cytador.kkbms.assistant.pumpMainLooper
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bBluetoothUtil
import com.cytador.kkbms.assistant.bBmsRs485BleManager
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.ConnectCore.Rs485BleManager
import com.cytador.kkbms.assistant.util.ConnectCore.connectBleFromRs485
import com.cytador.kkbms.assistant.util.BmsBusModelCommandTB
import com.cytador.kkbms.assistant.util.CellVoltageProtectionCommandBuilder as Cell
import com.cytador.kkbms.assistant.util.TowerBmsBusModelItem
import com.cytador.kkbms.assistant.util.launchInMainThread
import com.cytador.kkbms.assistant.ui.NAV_CONTROLLER
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BmsBoardStandIn

@RunWith(RobolectricTestRunner::class)
class Rs485CommandPanelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val board get() = BmsBoardStandIn.rs485

    @Before
    fun setUp() {
        initStoreGlobals(app, "cmd-test")
        NAV_CONTROLLER = null // no screens here; an earlier test's activity may have left its own
        BmsInfoMainConfig.clear()
        BmsBoardStandIn.setup(app)
        bBluetoothUtil.init(app, null, null)
        BmsInfoMainConfig.openDeviceBmsWork(board.mac, board.name, board.rssi, false)
    }

    @After
    fun tearDown() {
        bBmsRs485BleManager?.stop()
        bBmsRs485BleManager = null
        BmsInfoMainConfig.clear()
    }

    private fun pump(ms: Long, done: () -> Boolean) = pumpMainLooper(ms, done = done)

    /** The catalog's 充电开关 off and clear-warning commands and the parameter writes, sent by the code past the licence gate over the Nordic link. */
    @Test
    fun mosOffReachesTheBoard() {
        // the board as binding recorded it (the probe's FFE0/FFE1), then what the start does for it
        // (BT_BMS_START_FORM_RS485 with isDeviceModelForNFR)
        val ffe0 = "0000ffe0-0000-1000-8000-00805f9b34fb"
        BmsInfoMainConfig.device.setAsRs485Bms(ffe0, ffe0)
        bBmsRs485BleManager = Rs485BleManager(app, board.mac)
        connectBleFromRs485(app, board.mac)
        pump(20000) { BmsInfoMainConfig.deviceSN == board.sn }
        val off = TowerBmsBusModelItem.getBtn("TB", "充电开关", false)!!
        assertEquals("charging-mos-off", off.id)
        var result: Error? = Error("no reply")
        ShowBatInfoPageElement.sendRs485Command(off) { result = it }
        pump(8000) { !board.chargeMos && result == null }
        assertEquals(null, result)
        assertFalse(board.chargeMos)
        assertTrue(board.dischargeMos)
        // 解除一级告警: its checksum holds, so the board takes it and its warnings clear
        board.alarms[0] = 0x04
        ShowBatInfoPageElement.sendRs485Command(TowerBmsBusModelItem.getBtnById("TB", "clear-warning")!!)
        pump(8000) { board.alarms.all { it == 0.toByte() } }
        assertEquals(0, board.alarms[0].toInt())
        // the frames the protection-delay and capacity buttons send, past their level-3 gate too
        val writes = mapOf(
            Cell.markVoltageComdTB(Cell.CellVoltageCommandType.OVER_VOLTAGE_DURATION, 3)!! to (0x06 to 6),
            Cell.markVoltageComdTB(Cell.CellVoltageCommandType.UNDER_VOLTAGE_DURATION, 5)!! to (0x10 to 10),
            BmsBusModelCommandTB.markCellCapacity(30.0)!! to (0x64 to 3000),
            BmsBusModelCommandTB.markReliCellCapacity(50.0)!! to (0x65 to 5000),
        )
        writes.keys.forEach { launchInMainThread { Rs485CommandAction(it, null) } }
        pump(8000) { writes.values.all { (register, value) -> board.registers[register] == value } }
        writes.values.forEach { (register, value) -> assertEquals(value, board.registers[register]) }
    }

    @Test
    fun gateRefuses() {
        // no licence: the panel's check refuses and nothing reaches the board
        val off = TowerBmsBusModelItem.getBtn("TB", "充电开关", false)!!
        assertTrue(bConfig.isRs485ComdPermissionRevoked())
        assertFalse(BmsInfoSubPageDataConfig.isNext(off, "TB"))
        BmsInfoSubPageDataConfig.sendAnyComd(off, "TB")
        pump(500) { false }
        assertTrue(board.chargeMos)
        // a level-3 command without the risk box ticked is refused
        val shutdown = TowerBmsBusModelItem.getBtnById("TB", "shutdown")!!
        var result: Error? = null
        ShowBatInfoPageElement.sendRs485Command(shutdown) { result = it }
        assertEquals("此命令需要权限风险指令执行授权", result?.message)
    }

    @Test
    fun sensitiveCommandNeedsTenMinutesOfRealCharging() {
        // a name that is no KKT name of its MAC, risk-authorised, 5 real charges but none over 5 s
        BmsInfoMainConfig.device.apply {
            bleName = "BMS-485"
            basedRs485.isUserSubmissionAuth = true
            store.realChargingQuantity = 5
            store.maximumRealChargingTime = 5000
        }
        var result: Error? = null
        ShowBatInfoPageElement.sendRs485Command(TowerBmsBusModelItem.getBtnById("TB", "shutdown")!!) { result = it }
        assertEquals("此设备未发现10分钟以上的充电记录 拒绝提供敏感修改", result?.message)
    }
}
