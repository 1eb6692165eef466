// A plain stand-in for two BMS boards (devices, not rebuilt). Under Robolectric it makes them
// visible to a BLE scan and answers over GATT through Robolectric's own Bluetooth shadows:
// ShadowBluetoothLeScanner.addScanResult (scan), ShadowBluetoothDevice's GATT connection
// interceptor (connect), ShadowBluetoothGatt's discoverable services, notification permits and
// RSSI; its readCharacteristic/writeCharacteristic call the characteristics below, and
// notifications go to the connection's callback. It sits below the FastBle, BleCore and Nordic
// code, which run for real above it. Robolectric is reached by reflection, since it is on the
// class path only in tests and in the start.
// - Tower board (BLE): service 8900, characteristics 8901-8909, 1800/2A00; frames built from the
//   board's state on each read; 17 x 0xFF written to 8901 authenticates.
// - XiaoHa board: a Tower board whose advertised and 2A00 name is `HBB<digits>…SOC<3 digits>`,
//   built from its SOC on each read.
// - RS485 board behind a BLE serial module: FFE0/FFE1; replies to the project's queries with
//   Modbus frames (CRC16/MODBUS) built from its state, sent as 20-byte notifications and kept as
//   the readable value; applies TB frames (checksum checked): MOS on/off, parameter registers, SN.
package standin

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.lang.reflect.Proxy
import java.util.UUID
import kotlin.math.roundToInt

object BmsBoardStandIn {
    const val TOWER_MAC = "C8:47:8C:10:89:02"
    const val TOWER_NAME = "BT48025A1B2C3D4E5F6G7H8"
    const val RS485_MAC = "C8:47:8C:20:48:51"
    const val RS485_NAME = "KKT48-20241201A4851"
    const val XIAOHA_MAC = "C8:47:8C:30:0A:48"
    fun xiaoHaName(soc: Int) = "HBB4820001KKSOC%03d".format(soc)

    /** State of one board; frames are built from it when asked. */
    class Board(val mac: String, val name: String) {
        var soc = 76
        var soh = 98
        var speed = 0
        var current = -3.25 // A, positive while charging
        val cells = MutableList(16) { 3270 + it * 2 } // mV
        var tMos = 31
        var tCellLow = 24
        var tCellHigh = 27
        var tEnv = 22
        var capacityAh = 25.0
        var fullCapacityAh = 25.6
        var dischargedAh = 12.3
        var chargeMos = true
        var dischargeMos = true
        var precharge = false
        var warning = 0
        val alarms = ByteArray(7) // 8905 bytes 1-7, bit 0 first
        val faults = ByteArray(7) // 8906
        val balancing = BooleanArray(16)
        // in the units of the project's builders: cell mV, half seconds, 0.01 A, quarter seconds
        val registers = IntArray(0x70).also {
            it[0x04] = 3650; it[0x05] = 3400; it[0x06] = 2
            it[0x0E] = 2500; it[0x0F] = 2900; it[0x10] = 64
            it[0x18] = 3000; it[0x1A] = 20; it[0x1D] = 6000; it[0x1F] = 40
            it[0x4C] = 85; it[0x4D] = 70; it[0x64] = 25600; it[0x65] = 25000
        }
        var sn = "KK48V25A00001"
        var rssi = -58
        var authenticated = false
        val received = mutableListOf<ByteArray>()
        internal var lastReply: ByteArray? = null
        internal val links = mutableListOf<BluetoothGatt>()

        val voltage: Double get() = cells.sum() / 1000.0
    }

    var tower = Board(TOWER_MAC, TOWER_NAME)
        private set
    var rs485 = Board(RS485_MAC, RS485_NAME)
        private set
    var xiaoHa = Board(XIAOHA_MAC, xiaoHaName(76))
        private set
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
    private val CCCD = uuid("2902")
    private val FFE1 = uuid("ffe1")

    /** Switches Bluetooth on, grants its permissions and puts both boards, in their first state, in range. */
    fun setup(context: Context) {
        tower = Board(TOWER_MAC, TOWER_NAME)
        rs485 = Board(RS485_MAC, RS485_NAME)
        xiaoHa = Board(XIAOHA_MAC, xiaoHaName(76))
        val app = context.applicationContext as Application
        shadow(app).call(
            "grantPermissions",
            arrayOf(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
            )
        )
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadow(adapter).call("setEnabled", true)
        for (board in listOf(tower, rs485, xiaoHa)) {
            val device = adapter.getRemoteDevice(board.mac)
            shadow(device).call("setName", board.name)
            shadow(device).call("setGattConnectionInterceptor", interceptor(board))
            @Suppress("DEPRECATION")
            shadow(adapter.bluetoothLeScanner).call(
                "addScanResult", ScanResult(device, null, board.rssi, SystemClock.elapsedRealtimeNanos())
            )
        }
    }

    private fun interceptor(board: Board): Any {
        val type = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice\$BluetoothGattConnectionInterceptor")
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "onNewGattConnection" -> onConnect(board, args[0] as BluetoothGatt)
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                else -> "GattConnectionInterceptor(${board.name})"
            }.takeUnless { it == Unit }
        }
    }

    private fun onConnect(board: Board, gatt: BluetoothGatt) {
        val s = shadow(gatt)
        val services = if (board === rs485) rs485Services() else towerServices(board)
        services.forEach { service ->
            s.call("addDiscoverableService", service)
            service.characteristics.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
                .forEach { s.call("allowCharacteristicNotification", it) }
        }
        s.call("setRssi", board.rssi)
        board.links.add(gatt)
        handler.post { s.call("notifyConnection", board.mac) }
    }

    private fun nameService(board: Board) = BluetoothGattService(uuid("1800"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(Char(uuid("2a00"), READ, { (if (board === xiaoHa) xiaoHaName(board.soc) else board.name).toByteArray() }))
    }

    private fun towerServices(b: Board): List<BluetoothGattService> {
        val service = BluetoothGattService(uuid("8900"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(Char(uuid("8901"), READ or WRITE, { byteArrayOf(if (b.authenticated) 1 else 0) }) {
            b.received += it
            if (it.size == 17 && it.all { x -> x == 0xFF.toByte() }) b.authenticated = true
        })
        val frames = mapOf<String, () -> ByteArray>(
            "8902" to { frame8902(b) }, "8903" to { cellPairs(b, 0) }, "8904" to { cellPairs(b, 10) },
            "8905" to { byteArrayOf(0) + b.alarms }, "8906" to { b.faults.copyOf() },
            "8907" to { ByteArray(20) { 0xFF.toByte() } }, "8908" to { frame8908(b) }, "8909" to { frame8909(b) },
        )
        frames.forEach { (id, build) -> service.addCharacteristic(Char(uuid(id), READ, build)) }
        return listOf(service, nameService(b))
    }

    private fun rs485Services(): List<BluetoothGattService> {
        val board = rs485
        val service = BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val c = Char(FFE1, READ or WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, { board.lastReply }) {
            board.received += it
            rs485Request(board, it)
        }
        c.addDescriptor(Descriptor(CCCD))
        service.addCharacteristic(c)
        return listOf(service, nameService(board))
    }

    private const val READ = BluetoothGattCharacteristic.PROPERTY_READ
    private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE

    private class Char(uuid: UUID, props: Int, val read: () -> ByteArray?, val write: (ByteArray) -> Unit = {}) :
        BluetoothGattCharacteristic(uuid, props, PERMISSION_READ or PERMISSION_WRITE) {
        override fun getValue(): ByteArray? = read()
        override fun setValue(value: ByteArray?): Boolean {
            value?.let { write(it.copyOf()) }
            return true
        }
    }

    private class Descriptor(uuid: UUID) : BluetoothGattDescriptor(uuid, PERMISSION_READ or PERMISSION_WRITE) {
        var enabled = false
        override fun setValue(value: ByteArray?): Boolean {
            enabled = value != null && value.isNotEmpty() && value[0].toInt() != 0
            return super.setValue(value)
        }
    }

    // ---- Tower frames ----
    private fun be16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())

    fun frame8902(b: Board): ByteArray {
        val control = when {
            b.current > 0.5 -> 1
            b.current < -0.5 -> 0
            else -> 4
        }
        return byteArrayOf(0) + be16((b.voltage * 100).roundToInt()) + be16((-b.current * 100).roundToInt()) +
                byteArrayOf(
                    b.soc.toByte(), b.soh.toByte(), b.speed.toByte(), control.toByte(), b.tMos.toByte(), b.tCellLow.toByte(),
                    b.tCellHigh.toByte(), b.tEnv.toByte(), (b.cells.max() - b.cells.min()).coerceAtMost(127).toByte(), b.warning.toByte()
                )
    }

    /** Ten cells from [from], two bytes each; absent cells are sent as 0xFF pairs. */
    fun cellPairs(b: Board, from: Int): ByteArray =
        (from until from + 10).map { b.cells.getOrNull(it)?.let(::be16) ?: byteArrayOf(-1, -1) }.reduce { a, x -> a + x }

    private fun frame8908(b: Board): ByteArray {
        fun bits(from: Int) = (0 until 8).sumOf { if (b.balancing.getOrElse(from + it) { false }) 1 shl it else 0 }.toByte()
        return byteArrayOf(0, bits(0), bits(8))
    }

    private fun frame8909(b: Board): ByteArray {
        val switches = (if (b.chargeMos) 1 else 0) or (if (b.dischargeMos) 2 else 0) or (if (b.precharge) 4 else 0)
        return be16((b.capacityAh * 100).roundToInt()) + byteArrayOf(switches.toByte(), 3) + be16(1000) + be16(5840) +
                be16(if (b.chargeMos) 0x55 else 0xAA) + ByteArray(6) + be16(0xAA) + be16(2000)
    }

    // ---- RS485 frames ----
    fun crc16Modbus(data: ByteArray, size: Int = data.size): Int {
        var crc = 0xFFFF
        for (i in 0 until size) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1 }
        }
        return crc
    }

    /** Appends the CRC16/MODBUS, low byte first. */
    fun withCrc(body: ByteArray): ByteArray {
        val crc = crc16Modbus(body)
        return body + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    private fun words(vararg values: Int) = values.map(::be16).reduce { a, x -> a + x }

    private fun cellWords(b: Board) = (0 until 20).map { be16(b.cells.getOrElse(it) { 0 }) }.reduce { a, x -> a + x }

    fun analogReply(b: Board): ByteArray {
        val amps = (b.current * 100).roundToInt()
        return withCrc(
            byteArrayOf(1, 3, 0x3A) + words(
                (b.voltage * 100).roundToInt(), b.cells.size, b.soc, (b.capacityAh * 100).roundToInt(),
                if (amps < 0) -amps else 0, amps and 0xFFFF, b.tEnv, b.tCellHigh, b.tMos
            ) + cellWords(b)
        )
    }

    fun analogC2Reply(b: Board): ByteArray = withCrc(
        byteArrayOf(1, 3, 0x3C) + words(
            (b.voltage * 100).roundToInt(), b.cells.size, b.soc, (b.capacityAh * 100).roundToInt(), b.soh,
            (b.current * 100).roundToInt() and 0xFFFF, b.tEnv, b.tCellLow, b.tMos
        ) + cellWords(b) + be16(b.tCellHigh)
    )

    private fun snReply(b: Board) = withCrc(byteArrayOf(1, 3, 0x1A) + b.sn.toByteArray().copyOf(26))

    private fun switchReply(b: Board) = withCrc(byteArrayOf(1, 1, 7) + b.alarms)

    /** Registers 2..57, two bytes each from byte 6, 120 bytes with the CRC. */
    private fun thresholdReply(b: Board) =
        withCrc(byteArrayOf(0xEF.toByte(), 1, 0x83.toByte(), 0x70, 0, 2) + (2 until 58).map { be16(b.registers[it]) }.reduce { a, x -> a + x })

    private fun capacityReply(b: Board) = withCrc(
        byteArrayOf(0xEF.toByte(), 1, 0xCA.toByte(), 8, 0) +
                java.nio.ByteBuffer.allocate(8).putInt((b.fullCapacityAh * 1000).roundToInt()).putInt((b.dischargedAh * 1000).roundToInt()).array() +
                byteArrayOf(0)
    )

    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    private fun rs485Request(b: Board, data: ByteArray) {
        val reply = when {
            data.contentEquals(hex("01 03 03 E8 00 0D 04 7F")) -> snReply(b)
            data.contentEquals(hex("01 03 00 00 00 1D 85 C3")) -> analogReply(b)
            data.contentEquals(hex("01 03 00 00 00 1E C5 C2")) -> analogC2Reply(b)
            data.contentEquals(hex("01 01 00 00 00 34 3D DD")) -> switchReply(b)
            data.contentEquals(hex("EF 01 83 04 00 02 00 3B FF 3B 16")) -> thresholdReply(b)
            data.contentEquals(hex("EF 01 CA 00 FF 35 16")) -> capacityReply(b)
            else -> {
                applyTb(b, data)
                null
            }
        } ?: return
        b.lastReply = reply
        handler.post { notify(b, reply) }
    }

    /** Applies a TB write frame `EF 01 cmd len data chkH chkL 16` whose checksum holds. */
    private fun applyTb(b: Board, f: ByteArray) {
        if (f.size < 7 || f[0] != 0xEF.toByte() || f.last() != 0x16.toByte()) return
        val sum = (1 until f.size - 3).sumOf { f[it].toInt() and 0xFF }
        val chk = ((f[f.size - 3].toInt() and 0xFF) shl 8) or (f[f.size - 2].toInt() and 0xFF)
        if ((0x10000 - (sum and 0xFFFF)) and 0xFFFF != chk) return
        fun u(i: Int) = f[i].toInt() and 0xFF
        when (u(2)) {
            0xA0 -> {
                if (u(4) == 0xF0) b.chargeMos = true else if (u(4) == 0x0F) b.chargeMos = false
                if (u(5) == 0xF0) b.dischargeMos = true else if (u(5) == 0x0F) b.dischargeMos = false
            }
            0x90 -> if (f.size >= 14 && u(5) < b.registers.size) b.registers[u(5)] = (u(9) shl 8) or u(10)
            0xBC -> if (f.size >= 44) b.sn = String(f, 9, 32, Charsets.US_ASCII).trim().trimEnd('\u0000')
            0x05 -> b.alarms.fill(0)
        }
    }

    /** Sends [frame] to every connection that enabled notifications, in 20-byte pieces. */
    fun notify(b: Board, frame: ByteArray, piece: Int = 20) {
        for (gatt in b.links.toList()) {
            val s = shadow(gatt)
            if (s.call("isClosed") == true || s.call("isConnected") != true) continue
            val c = gatt.getService(uuid("ffe0"))?.getCharacteristic(FFE1) ?: continue
            if ((c.getDescriptor(CCCD) as? Descriptor)?.enabled != true) continue
            val callback = s.call("getGattCallback") as BluetoothGattCallback
            frame.toList().chunked(piece).forEach { callback.onCharacteristicChanged(gatt, c, it.toByteArray()) }
        }
    }

    private fun shadow(o: Any): Any =
        Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Any::class.java).invoke(null, o)

    private fun Any.call(name: String, vararg args: Any?): Any? {
        var type: Class<*>? = javaClass
        while (type != null) {
            type.declaredMethods.firstOrNull { it.name == name && it.parameterCount == args.size }?.let {
                it.isAccessible = true
                return it.invoke(this, *args)
            }
            type = type.superclass
        }
        throw NoSuchMethodException(name)
    }
}
