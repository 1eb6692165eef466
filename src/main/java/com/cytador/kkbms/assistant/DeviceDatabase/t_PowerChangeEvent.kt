/*
 * Defines the powerChangeList SQLite table and converts between its rows, BMS power change items
 * and ContentValues. A BmsPowerChangeItem becomes a t_PowerChangeEvent through create(event, mac,
 * macID). create(event) then turns it into ContentValues for an insert, and create(cursor)
 * rebuilds it from a query row. The MAC address is stored as an integer and turned back into text
 * on read. CREATE_SQL_COMMAND has to run before the statements in IDX_LIST, because each index
 * names the table.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

import android.content.ContentValues
import android.database.Cursor
import com.cytador.kkbms.assistant.util.TowerBms.BmsPowerChangeItem
import com.cytador.kkbms.assistant.util.longToMac
import com.cytador.kkbms.assistant.util.macToLong
import com.cytador.kkbms.assistant.util.round

class t_PowerChangeEvent(
    val macAddress: String,
    val capacity: Double,
    val charging: Boolean,
    val current: Double,
    val id: Int,
    val interval: Int,
    val soc: Int,
    val tCellHigh: Int,
    val tCellLow: Int,
    val tEnv: Int,
    val tMos: Int,
    val time: Long,
    val voltage: Double,
    val macAddressID: Long = macToLong(macAddress)?:0
) {
    companion object {
        const val TABLE_NAME: String = "powerChangeList"

        const val COLUMN_ID = "id"
        const val COLUMN_MAC = "macAddress"
        const val COLUMN_TYPE_TAG = "typeTag"
        const val COLUMN_TIME = "time"
        const val COLUMN_CHARGING = "charging"
        const val COLUMN_SOC = "soc"
        const val COLUMN_VOLTAGE = "voltage"
        const val COLUMN_CAPACITY = "capacity"
        const val COLUMN_CURRENT = "current"
        const val COLUMN_T_ENV = "tEnv"
        const val COLUMN_T_MOS = "tMos"
        const val COLUMN_T_CELL_HIGH = "tCellHigh"
        const val COLUMN_T_CELL_LOW = "tCellLow"
        const val COLUMN_INTERVAL = "interval"

        /**
         * typeTag is the only nullable column, and no mapping in this class writes or reads it.
         */
        val CREATE_SQL_COMMAND: String = """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_MAC INTEGER NOT NULL,
                $COLUMN_CAPACITY REAL NOT NULL,
                $COLUMN_CHARGING INTEGER NOT NULL,
                $COLUMN_CURRENT REAL NOT NULL,
                $COLUMN_INTERVAL INTEGER NOT NULL,
                $COLUMN_SOC INTEGER NOT NULL,
                $COLUMN_T_CELL_HIGH INTEGER NOT NULL,
                $COLUMN_T_CELL_LOW INTEGER NOT NULL,
                $COLUMN_T_ENV INTEGER NOT NULL,
                $COLUMN_T_MOS INTEGER NOT NULL,
                $COLUMN_TIME INTEGER NOT NULL,
                $COLUMN_VOLTAGE REAL NOT NULL,
                $COLUMN_TYPE_TAG TEXT
            );
        """.trimIndent()

        /**
         * Reads a row produced by a query on this table. getColumnIndexOrThrow throws
         * IllegalArgumentException if any named column is missing from the projection, so the
         * query must select every column.
         */
        fun  create(cursor: Cursor): t_PowerChangeEvent {

            // the MAC address is stored as a number
            val mac = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_MAC))
            val item = t_PowerChangeEvent(
                macAddress = longToMac(mac)?:"",
                capacity =    cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_CAPACITY)),
                charging =    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CHARGING)) != 0,
                current =    cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_CURRENT)),
                id=    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                interval =    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INTERVAL)),
                soc =    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SOC)),
                tCellHigh =    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_T_CELL_HIGH)),
                tCellLow =    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_T_CELL_LOW)),
                tEnv =    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_T_ENV)),
                tMos =    cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_T_MOS)),
                time=    cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME)),
                voltage =    cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_VOLTAGE)),
                macAddressID=mac)

            return item
        }

        /**
         * Builds an event that has not been stored yet. The id is -1 because the AUTOINCREMENT
         * primary key is only assigned on insert.
         */
        fun create(
            event: BmsPowerChangeItem,
            macAddress:String,
            macAddressID:Long
            ): t_PowerChangeEvent {
            return t_PowerChangeEvent(
                macAddress,
                event.capacity,
                event.charging,
                event.current,
                -1,
                event.interval,
                event.soc,
                event.tCellHigh,
                event.tCellLow,
                event.tEnv,
                event.tMos.toInt().and(0xFF),// unsigned byte value
                event.time,
                event.voltage,
                macAddressID)
        }

        /**
         * COLUMN_ID is left out so SQLite assigns it, and COLUMN_TYPE_TAG is left out so it stays
         * NULL.
         */
        fun create(event: t_PowerChangeEvent): ContentValues {
            val values = ContentValues().apply {
                // The MAC is converted from its text again here. The event's macAddressID field is
                // not used.
                put(COLUMN_MAC, macToLong(event.macAddress))
                // Only capacity and current pass through round. Voltage is stored as given.
                put(COLUMN_CAPACITY, round(event.capacity))
                put(COLUMN_CHARGING,  if (event.charging) 1 else 0)
                put(COLUMN_CURRENT, round(event.current))
                put(COLUMN_INTERVAL, event.interval)
                put(COLUMN_SOC, event.soc)
                put(COLUMN_T_CELL_HIGH, event.tCellHigh)
                put(COLUMN_T_CELL_LOW, event.tCellLow)
                put(COLUMN_T_ENV, event.tEnv)
                put(COLUMN_T_MOS, event.tMos)
                put(COLUMN_TIME, event.time)
                put(COLUMN_VOLTAGE, event.voltage)
            }
            return values
        }

        /**
         * Indexes on MAC, tag and time. The descending time index serves queries that order by
         * time from newest to oldest.
         */
        val IDX_LIST =  listOf(
            "CREATE INDEX IF NOT EXISTS idx_${TABLE_NAME}_mac ON $TABLE_NAME($COLUMN_MAC);",
            "CREATE INDEX IF NOT EXISTS idx_${TABLE_NAME}_tag ON $TABLE_NAME($COLUMN_TYPE_TAG);",
            "CREATE INDEX IF NOT EXISTS idx_${TABLE_NAME}_time ON $TABLE_NAME($COLUMN_TIME DESC );"
    )
    }
}
