package com.cytador.kkbms.assistant.util

import com.cytador.kkbms.assistant.util.CellVoltageProtectionCommandBuilder as Cell
import com.cytador.kkbms.assistant.util.CurrentProtectionCommandBuilder as Current
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CommandBuilderTest {
    private fun ByteArray.u(i: Int) = this[i].toInt() and 0xFF

    @Test
    fun checksumIsTheComplementOfBytesOneToSizeMinusFour() {
        // 30.0 Ah in 0.01 Ah is 0x0BB8; the frame then matches its preset bytes and checksum FE 3E.
        val full = byteArrayOf(0xEF.toByte(), 1, 0x90.toByte(), 7, 0, 0x64, 0, 1, 2, 0x0B, 0xB8.toByte(), 0xFE.toByte(), 0x3E, 0x16)
        assertArrayEquals(full, BmsBusModelCommandTB.buildCellCapacityConfirm(30.0))
        // The header byte and the end byte stay out of the sum; a zero sum writes 00 00.
        val zero = byteArrayOf(0xEF.toByte(), 0, 0, 9, 9, 0x16)
        assertArrayEquals(byteArrayOf(0xEF.toByte(), 0, 0, 0, 0, 0x16), BmsBusModelCommandTB.computeChecksum(zero))
        val frame = Cell.buildCellOverVoltageThresholdCommand(4200)
        val sum = (1 until frame.size - 3).sumOf { frame.u(it) }
        assertEquals(0x10000 - sum, frame.u(11) shl 8 or frame.u(12))
    }

    @Test
    fun eachBuilderWritesItsRegisterAndScaledValue() {
        // register (byte 5) and value (bytes 9..10, high byte first) per builder
        val frames = listOf(
            Triple(Cell.buildCellUnderVoltageThresholdCommand(3650), 0x0E, 3650),
            Triple(Cell.buildCellUnderVoltageRecoverCommand(3300), 0x0F, 3300),
            Triple(Cell.buildCellUnderVoltageDurationCommand(3), 0x10, 6), // half seconds
            Triple(Cell.buildCellOverVoltageRecoverCommand(4100), 0x05, 4100),
            Triple(Cell.buildCellOverVoltageDurationCommand(2), 0x06, 4),
            Triple(Current.buildChargeOverCurrentThresholdCommand(12.345), 0x18, 1234), // 0.01 A, truncated
            Triple(Current.buildChargeOverCurrentDurationCommandTB(5), 0x1A, 20), // quarter seconds
            Triple(Current.buildDischargeOverCurrentThresholdCommandTB(60f), 0x1D, 6000),
            Triple(Current.buildDischargeOverCurrentDurationCommandTB(1), 0x1F, 4),
            Triple(MosTemperatureCommandBuilder.buildMosOverTemperatureCommandTB(80)!!, 0x4C, 3531), // 0.1 K
            Triple(MosTemperatureCommandBuilder.buildMosRecoverTemperatureCommandTB(-20)!!, 0x4D, 2531),
            Triple(BmsBusModelCommandTB.buildReliCellCapacityConfirm(50.0), 0x65, 5000),
        )
        frames.forEach { (frame, register, value) ->
            assertEquals(register, frame.u(5))
            assertEquals(value, frame.u(9) shl 8 or frame.u(10))
            assertEquals(0, ((1 until frame.size - 3).sumOf { frame.u(it) } + (frame.u(11) shl 8 or frame.u(12))) and 0xFFFF)
        }
    }

    @Test
    fun itemsRefuseValuesOutOfRange() {
        assertNull(BmsBusModelCommandTB.markMosOverTempCommand(136))
        assertNull(BmsBusModelCommandTB.markCellCapacity(500.1))
        assertNull(BmsBusModelCommandTB.markSetDeviceSN("1234"))
        assertNull(Current.markCurrentComdTB(25, 1.0))
        assertEquals(0x4C, BmsBusModelCommandTB.markMosOverTempCommand(-50)!!.data.u(5))
    }

    @Test
    fun shortDeviceIdLeavesNothingOfThePresetId() {
        // the 32-byte id field (bytes 9..40) holds the new id, then zeros
        val frame = BmsBusModelCommandTB.markSetDeviceSN("KK001")!!.data
        assertEquals("KK001" + "\u0000".repeat(27), String(frame, 9, 32, Charsets.US_ASCII))
    }

    @Test
    fun capacityIsRoundedToHundredthsOfAnAmpHour() {
        // 8.2 * 100 is 819.999…: both capacity frames carry 820
        listOf(BmsBusModelCommandTB.markCellCapacity(8.2)!!, BmsBusModelCommandTB.markReliCellCapacity(8.2)!!)
            .forEach { assertEquals(820, it.data.u(9) shl 8 or it.data.u(10)) }
    }
}
