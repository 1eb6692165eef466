/*
 * Holds one Bluetooth signal reading (time, duration, RSSI, MAC address) and its SQLite schema.
 * The companion gives the table and column names, plus the CREATE TABLE and CREATE INDEX
 * statements that a database setup step runs.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

// Bluetooth signal records
data class t_BluetoothSignal(
    val id: Long,
    val time: Long,
    val durationTime: Long,
    val rssi: Int,
    val macAddress: String
) {

    companion object {
        const val TABLE = "bluetoothSignalList"

        const val C_ID = "id"
        const val C_TIME = "time"
        const val C_DURATION_TIME = "durationTime"
        const val C_MAC_ADDRESS = "macAddress"
        const val C_RSSI = "rssi"

        //CREATE_SQL_COMMAND
        val CREATE_SQL_COMMAND: String = """CREATE TABLE IF NOT EXISTS $TABLE (
$C_ID INTEGER PRIMARY KEY AUTOINCREMENT,
$C_TIME	INTEGER,
$C_DURATION_TIME	INTEGER,
$C_MAC_ADDRESS	INTEGER NOT NULL,
$C_RSSI	INTEGER
);"""

        /**
         * The indexes are ordered by newest time first and by MAC address, so both can be run
         * again with no error because of IF NOT EXISTS.
         */
        val IDX_LIST = listOf(
            // time DESC
            """CREATE INDEX IF NOT EXISTS idx_${TABLE}_time ON $TABLE($C_TIME DESC );""",
            // macAddress
            """CREATE INDEX IF NOT EXISTS idx_${TABLE}_mac ON $TABLE($C_MAC_ADDRESS);""",

        )

    }
}
