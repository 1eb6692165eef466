package com.cytador.kkbms.assistant.util

import java.math.RoundingMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import com.cytador.kkbms.assistant.util.TowerBms.calculateFullCapacity
import org.junit.Test

class UtilKtTest {
    @Test
    fun macAddressesConvertCompareAndMask() {
        assertEquals(0xAABBCCDDEEFFL, macToLong("aa:bb:cc:dd:ee:ff"))
        assertNull(macToLong("AA:BB:CC:DD:EE"))
        assertNull(macToLong("AA-BB-CC-DD-EE-FF"))
        assertEquals("00:1A:00:00:00:01", longToMac(0x1A00000001L))
        assertEquals("AA:BB:CC:DD:EE:FF", longToMac(macToLong("AA:BB:CC:DD:EE:FF")!!))
        assertTrue(diffMacAddress("AA:BB:CC:DD:EE:FF", "aa:bb:cc:dd:ee:ff"))
        assertFalse(diffMacAddress("AA:BB:CC:DD:EE:FF", "AA:BB:CC:DD:EE:FE"))
        assertFalse(diffMacAddress(null as String?, null as String?))
        assertFalse(diffMacAddress("NOT A MAC", "NOT A MAC"))
        assertTrue(diffMacAddress(0xAABBCCDDEEFFL, "AA:BB:CC:DD:EE:FF"))
        assertEquals("AA:BB:**:**:EE:FF", macMask("AA:BB:CC:DD:EE:FF"))
        assertEquals("", macMask(""))
    }

    @Test
    fun uuidsAreCheckedAndFormatted() {
        assertTrue("0000fff0-0000-1000-8000-00805f9b34fb".isValidUUID())
        assertFalse("0000FFF0-0000-1000-8000-00805F9B34F".isValidUUID())
        assertEquals("0000FFE1-0000-1000-8000-00805F9B34FB", formatValidUUID(" 0000ffe1-0000-1000-8000-00805f9b34fb "))
        assertEquals("", formatValidUUID("FFE1"))
    }

    @Test
    fun roundingIsDecimal() {
        assertEquals(1.01, 1.005.round(2), 0.0)
        assertEquals(2.35f, 2.345f.round(2), 0f)
        assertEquals(1.0, 1.99.round(0, RoundingMode.DOWN), 0.0)
        assertEquals(30.12346, round(30.123456, 5), 0.0)
        assertTrue(Double.NaN.round(2).isNaN())
    }

    @Test
    fun numbersAndEnergyFormat() {
        assertEquals("12.5", formatNumberString(12.50))
        assertEquals("3", formatNumberString(3.0f))
        assertEquals("-1.24", formatNumberString(-1.235))
        assertEquals(0.864, calculateEnergy(48.0, 20.0, 0.9), 1e-9)
        assertThrows(IllegalArgumentException::class.java) { calculateEnergy(48.0, -20.0) }
        assertEquals(40.0, calculateRealRatedValue(10f, 25)!!, 0.0)
        assertNull(calculateRealRatedValue(10f, 0))
        // the pack size nearest the computed full capacity, not an earlier one within 1.2 Ah
        assertEquals(listOf(14.0, 13.0, 66.0), listOf(14.0, 13.0, 66.0).map { calculateFullCapacity(50.0, it / 2) })
    }
}
