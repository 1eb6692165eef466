package com.cytador.kkbms.assistant.util.Hash

import org.junit.Assert.assertEquals
import org.junit.Test

class CRC64Test {
    @Test
    fun crc64IsEcma182Reflected() {
        // CRC-64/XZ check value; 9 bytes run one 8-byte block and one single byte.
        assertEquals(0x995DC9BBDF1939FAUL.toLong(), CRC64.getCrc64("123456789"))
        assertEquals(0L, CRC64.getCrc64(ByteArray(0)))
        // A previous result continues the sum over the next part.
        val data = "KKBMS 485 frame bytes".encodeToByteArray()
        assertEquals(CRC64.getCrc64(data), CRC64.update(data, 5, data.size - 5, CRC64.update(data, 0, 5, 0)))
    }
}
