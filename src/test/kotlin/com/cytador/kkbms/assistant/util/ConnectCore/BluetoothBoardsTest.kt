package com.cytador.kkbms.assistant.util.ConnectCore

import com.cytador.kkbms.assistant.initStoreGlobals
import com.cytador.kkbms.assistant.pumpMainLooper
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainGlobal
import com.cytador.kkbms.assistant.bBluetoothUtil
import com.cytador.kkbms.assistant.bBmsRs485BleManager
import com.cytador.kkbms.assistant.bleDataManagerCallBack
import com.cytador.kkbms.assistant.ipcChannel.STATE_CODE_BMS_DEVICE
import com.cytador.kkbms.assistant.ui.EasyFloat.EasyFloatUtil
import com.cytador.kkbms.assistant.ui.bmsInfo.dataAnalysisPage.DataAnalysisStrings
import com.cytador.kkbms.assistant.ui.bmsInfo.deviceInformationStrings
import com.cytador.kkbms.assistant.ui.driverSelect.page.isBmsBtName
import com.cytador.kkbms.assistant.util.BmsBusModelCommandTB
import com.cytador.kkbms.assistant.util.TowerBms.BmsStoreHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BmsBoardStandIn
import unnamed.TowerBms485TtlHelper

@RunWith(RobolectricTestRunner::class)
class BluetoothBoardsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stops = mutableListOf<() -> Unit>()

    @After
    fun tearDown() = stops.forEach { it() }

    @Before
    fun setUp() {
        // the globals initAllService sets up, in its order
        initStoreGlobals(app, "bt-test")
        MainGlobal.bEasyFloat = EasyFloatUtil(app)
        BmsInfoMainConfig.clear()
        // configs cached by an earlier test of this class keep its files dir; getDevice renews them
        listOf(BmsBoardStandIn.tower, BmsBoardStandIn.rs485).forEach { BmsInfoMainConfig.getDevice(it.mac) }
        BmsBoardStandIn.setup(app)
        bBluetoothUtil.init(app, null, null)
    }

    private fun pump(ms: Long, done: () -> Boolean) = pumpMainLooper(ms, done = done)

    @Test
    fun scanListsBothBoards() {
        bBluetoothUtil.startScan()
        pump(5000) { BmsInfoMainConfig.bleDeviceLIst.size >= 3 }
        val names = BmsInfoMainConfig.bleDeviceLIst.map { it.name }
        assertEquals(setOf(BmsBoardStandIn.TOWER_NAME, BmsBoardStandIn.RS485_NAME, BmsBoardStandIn.xiaoHa.name), names.toSet())
        assertTrue(isBmsBtName(BmsBoardStandIn.TOWER_NAME) && isBmsBtName(BmsBoardStandIn.RS485_NAME))
    }

    @Test
    fun towerBoardFillsLiveData() {
        val board = BmsBoardStandIn.tower
        board.cells.subList(12, board.cells.size).clear() // 8904 then sends 0xFF pairs after cell 12
        MainGlobal.bConfig.refreshIntervalTime = 800 // 数据刷新方式 0.8 s (its default is 994680 ms)
        BmsInfoMainConfig.openDeviceBmsWork(board.mac, board.name, board.rssi, false)
        val manager = BleDataManager().also { stops += { it.stop("test") } }
        manager.start(board.mac, board.name, callback = bleDataManagerCallBack())
        pump(15000) { BmsInfoMainConfig.batteryVoltageList.size == 12 && BmsInfoMainConfig.batteryStatus.soc.toInt() == 76 }
        assertTrue(board.authenticated)
        assertEquals(76, BmsInfoMainConfig.batteryStatus.soc.toInt())
        assertEquals(board.voltage, BmsInfoMainConfig.batteryStatus.voltage, 0.01)
        assertEquals(-3.25, BmsInfoMainConfig.batteryStatus.current, 0.01)
        assertEquals(board.cells, BmsInfoMainConfig.batteryVoltageList.toList())
        board.soc = 60 // the 8902 loop keeps reading
        pump(10000) { BmsInfoMainConfig.batteryStatus.soc.toInt() == 60 }
        assertEquals(60, BmsInfoMainConfig.batteryStatus.soc.toInt())
    }

    @Test
    fun rs485BoardFillsLiveDataAndTakesWrites() {
        val board = BmsBoardStandIn.rs485
        board.alarms[0] = 0x24 // switch bits 2 and 5 (coils LSB first): 充电过流, 充电高温保护
        BmsInfoMainConfig.openDeviceBmsWork(board.mac, board.name, board.rssi, false)
        val task = Rs485DeviceTask(board.mac).also { stops += { it.stop("test") } }
        task.init()
        // replies of 31 to 120 bytes arrive as 20-byte notifications and are joined again
        pump(20000) {
            BmsInfoMainConfig.batteryVoltageList.size == 16 && BmsInfoMainConfig.deviceSN == board.sn &&
                    BmsInfoMainConfig.device.cellDischargeCapacity > 0 && BmsInfoMainConfig.batteryExceptionList.isNotEmpty()
        }
        assertEquals(setOf("充电过流", "充电高温保护"), BmsInfoMainConfig.batteryExceptionList.toSet())
        assertEquals(76, BmsInfoMainConfig.batteryStatus.soc.toInt())
        assertEquals(board.voltage, BmsInfoMainConfig.batteryStatus.voltage, 0.01)
        assertEquals(-3.25, BmsInfoMainConfig.batteryStatus.current, 0.01)
        assertEquals(board.cells, BmsInfoMainConfig.batteryVoltageList.toList())
        assertEquals(board.dischargedAh, BmsInfoMainConfig.device.cellDischargeCapacity.toDouble(), 0.01)
        // a parameter write (MOS over-temperature 80 °C, register 0x4C in 0.1 K) reaches the board
        task.sendCommand(BmsBusModelCommandTB.markMosOverTempCommand(80)!!.data)
        pump(3000) { board.registers[0x4C] == 3531 }
        assertEquals(3531, board.registers[0x4C])
    }

    @Test
    fun rs485BoardThroughNordicLibrary() {
        val board = BmsBoardStandIn.rs485
        MainGlobal.bConfig.isDeviceModelForNFR = true
        BmsInfoMainConfig.openDeviceBmsWork(board.mac, board.name, board.rssi, false)
        // what EBE's BT_BMS_START_FORM_RS485 does on the nRF path
        bBmsRs485BleManager = Rs485BleManager(app, board.mac)
        stops += { bBmsRs485BleManager?.stop(); bBmsRs485BleManager = null }
        connectBleFromRs485(app, board.mac)
        // the thresholds are taken once the same frame came in more than three times
        pump(40000) { BmsInfoMainConfig.batteryVoltageList.size == 16 && BmsInfoMainConfig.device.singerThresholds.overCellVol != 0 }
        assertEquals(76, BmsInfoMainConfig.batteryStatus.soc.toInt())
        assertEquals(board.cells, BmsInfoMainConfig.batteryVoltageList.toList())
        // the C2 frame's capacity stays, and the battery counts as reporting one
        assertEquals(board.capacityAh, BmsInfoMainConfig.battery8909Status.capacity, 0.01)
        assertFalse(BmsInfoMainConfig.device.isBatteryNotCapacityInfo)
        // 数据分析's 欠压持续 row is the under-voltage delay (register 0x10, 64 half-seconds)
        val analysis = DataAnalysisStrings().batteryDataAnalyticsTableItemListRs485.single { it.title == "欠压持续" }
        assertEquals("32 S", analysis.updateValue!!(analysis))
        // a C3 frame carries no SOH: the C2 frame's stays
        BmsInfoMainConfig.putRs485Data(BmsBoardStandIn.analogReply(board))
        assertEquals(98, BmsInfoMainConfig.batteryStatus.soh.toInt())
        // what the 电池信息 page shows: the board's SN and thresholds (16 cells of 3650 / 2500 mV)
        val shown = deviceInformationStrings().also { it.UI.update(it) }
        assertEquals(board.sn, shown.deviceSN.value)
        assertEquals(listOf("58V", "40V", "30A", "60A"), shown.UI.run { listOf(overCellVol, underCellVol, chgOverCellCurrent, dsgOverCellCurrent) }.map { it.value })
    }

    @Test
    fun xiaoHaSocFromNameAnd2A00() {
        val board = BmsBoardStandIn.xiaoHa
        MainGlobal.bConfig.iswhetherEnableXiaohaMode = true
        BmsInfoMainConfig.openDeviceBmsWork(board.mac, board.name, board.rssi, false)
        assertEquals(76, BmsInfoMainConfig.batteryStatus.soc.toInt()) // from the advertised name
        board.soc = 58 // later SOC comes from the 2A00 name read every 2.9 s
        val manager = BleDataManager().also { stops += { it.stop("test") } }
        manager.start(board.mac, board.name, callback = bleDataManagerCallBack())
        pump(15000) { BmsInfoMainConfig.batteryStatus.soc.toInt() == 58 }
        assertEquals(58, BmsInfoMainConfig.batteryStatus.soc.toInt())
        assertTrue(BmsInfoMainConfig.batteryVoltageList.isEmpty()) // simple mode polls no 890x
    }

    @Test
    fun watchdogSignalGoneRule() {
        // a board still in range: reconnecting; a board gone from the scan: 信号消失
        BmsInfoMainConfig.detectionDeviceHeartbeat(BmsBoardStandIn.TOWER_MAC)
        pump(10000) { BmsInfoMainConfig.deviceStatusCode == STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_RECONNECTING }
        assertEquals(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_RECONNECTING, BmsInfoMainConfig.deviceStatusCode)
        BmsInfoMainConfig.detectionDeviceHeartbeat("C8:47:8C:99:99:99")
        pump(10000) { BmsInfoMainConfig.deviceStatusCode == STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_SIGNAL_DOES_NOT_EXIST }
        assertEquals(STATE_CODE_BMS_DEVICE.BMS_DEVICE_STATE_SIGNAL_DOES_NOT_EXIST, BmsInfoMainConfig.deviceStatusCode)
        assertEquals(1000, BmsInfoMainConfig.bluetoothRssi)
    }

    @Test
    fun frameRules() {
        val good = BmsBoardStandIn.analogReply(BmsBoardStandIn.rs485)
        assertEquals(76, TowerBms485TtlHelper.formatAnalog(good)!!.soc)
        // a frame whose CRC16/MODBUS does not match is refused
        val bad = good.copyOf().also { it[10] = (it[10] + 1).toByte() }
        assertNull(TowerBms485TtlHelper.formatAnalog(bad))
        // a small charging current (0.3 A) is taken as it is
        BmsBoardStandIn.rs485.current = 0.3
        assertEquals(0.3f, TowerBms485TtlHelper.formatAnalog(BmsBoardStandIn.analogReply(BmsBoardStandIn.rs485))!!.current, 0.001f)
        // cells whose high byte is 0xFF are skipped, the others keep their cell numbers
        assertEquals(
            mapOf(11 to 3300, 13 to 3310),
            BmsStoreHelper.parseBattery8904Data(byteArrayOf(0x0C, 0xE4.toByte(), -1, -1, 0x0C, 0xEE.toByte()))
        )
        // 8905 bytes 1-7: bit 2 of byte 1 is 充电过流, bit 4 of byte 2 is #1过充保护
        assertEquals(
            listOf("充电过流", "#1过充保护"),
            BmsStoreHelper.parseBattery8905Data(byteArrayOf(0, 0x04, 0x10, 0, 0, 0, 0, 0))
        )
    }

    @Test
    fun frame8906BytesOneToSixAreRowsZeroToFive() {
        // bit 0 of byte 1 is #21过放保护 (row 0), bit 6 of byte 5 is 环境高温保护 (row 4)
        assertEquals(
            listOf("#21过放保护", "环境高温保护"),
            BmsStoreHelper.parseBattery8906Data(byteArrayOf(0, 0x01, 0, 0, 0, 0x40, 0))
        )
    }
}
