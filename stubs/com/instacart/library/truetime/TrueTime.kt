// Stand-in for TrueTime (com.instacart.library.truetime), which is not served: only the members
// this project calls, making a real SNTP query (UDP port 123) to the host it is given.
package com.instacart.library.truetime

import android.os.SystemClock
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date

class TrueTime private constructor() {
    private var ntpHost = "127.0.0.1"

    fun withNtpHost(host: String): TrueTime = apply { ntpHost = host }

    @Throws(IOException::class)
    fun initialize() {
        val time = SntpClient.requestTime(ntpHost)
        offset = time - SystemClock.elapsedRealtime()
    }

    companion object {
        private val instance = TrueTime()
        @Volatile private var offset: Long? = null

        fun build(): TrueTime = instance

        fun now(): Date = Date(SystemClock.elapsedRealtime() + (offset ?: throw IllegalStateException("TrueTime was not initialized successfully yet")))
    }
}

// One SNTP (RFC 4330) exchange: the server's transmit time plus half the round trip, in epoch ms.
object SntpClient {
    private const val NTP_PORT = 123
    private const val OFFSET_1900_TO_1970 = 2_208_988_800L

    @Throws(IOException::class)
    fun requestTime(host: String, timeoutMs: Int = 3000): Long = DatagramSocket().use { socket ->
        socket.soTimeout = timeoutMs
        val buffer = ByteArray(48).also { it[0] = 0x1B } // LI 0, version 3, mode 3 (client)
        val start = SystemClock.elapsedRealtime()
        socket.send(DatagramPacket(buffer, buffer.size, InetAddress.getByName(host), NTP_PORT))
        val response = DatagramPacket(buffer, buffer.size)
        socket.receive(response)
        val roundTrip = SystemClock.elapsedRealtime() - start
        if (response.length < 48 || buffer[0].toInt() and 0x7 != 4) throw IOException("no SNTP server answer from $host")
        fun word(at: Int) = (0..3).fold(0L) { v, i -> (v shl 8) or (buffer[at + i].toLong() and 0xFF) }
        val seconds = word(40)
        if (seconds == 0L) throw IOException("SNTP answer from $host has no time")
        (seconds - OFFSET_1900_TO_1970) * 1000 + word(44) * 1000 / 0x1_0000_0000L + roundTrip / 2
    }
}
