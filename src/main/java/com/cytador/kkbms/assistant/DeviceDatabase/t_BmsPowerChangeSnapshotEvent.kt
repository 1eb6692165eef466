/*
 * Turns power-change events (charge and discharge spans with start and end current, capacity, SOC
 * and snapshot links) into rows of an SQLite table and back. A BmsPowerChangeEventItem from
 * BmsConfig becomes this record through the first create, tied to a MAC address row id. The second
 * create turns the record into ContentValues for insert, and the third rebuilds it from a Cursor
 * row. The column constants tie all three to the CREATE TABLE text, so renaming one changes the
 * schema and both mappings at once.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

import android.content.ContentValues
import android.database.Cursor

import com.cytador.kkbms.assistant.util.BmsConfig.BmsPowerChangeEventItem
import com.cytador.kkbms.assistant.util.BmsConfig.POWEREVENT_CODE
import com.cytador.kkbms.assistant.util.round

/**
 * bmsPowerChangeEventItemList   用來存放 電力變化事件的快照紀錄
 */
data class t_BmsPowerChangeSnapshotEvent(
    val id: Long,
    val time: Long,
    val endTime: Long,
    val durationTime: Long,
    val statusCode: POWEREVENT_CODE,
    val startCurrent: Float,
    val endCurrent: Float,
    val startCapacity: Float,
    val endCapacity: Float,
    val startSoc: Int,
    val endSoc: Int,
    val startSnapshotID: Long = 0,
    val endSnapshotID: Long = 0,
    val loopCount: Long = 0,
    val isRrealCharging: Boolean = false,
    val macAddressID: Long
) {

    /**
     * Column names must match between CREATE_SQL_COMMAND, the ContentValues keys and the Cursor
     * lookups, or reads throw at getColumnIndexOrThrow.
     */
    companion object {

        const val TABLE_NAME = "bmsPowerChangeEventItemList"

        const val COL_ID = "id"
        const val COL_TIME = "time"
        const val COL_END_TIME = "endTime"
        const val COL_DURATION = "durationTime"

        const val COL_STATUS = "statusCode"

        const val COL_START_CUR = "startCurrent"
        const val COL_END_CUR = "endCurrent"

        const val COL_START_CAP = "startCapacity"
        const val COL_END_CAP = "endCapacity"

        const val COL_START_SOC = "startSoc"
        const val COL_END_SOC = "endSoc"

        const val COL_START_SNAP = "startSnapshotID"
        const val COL_END_SNAP = "endSnapshotID"
        const val COL_LOOP = "loopCount"
        const val COL_REAL_CHG = "isRrealCharging"

        const val C_MAC_ADDRESS_ID = "macAddressID"

        // CREATE TABLE
        val CREATE_SQL_COMMAND: String = """CREATE TABLE IF NOT EXISTS $TABLE_NAME (
  $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
  $COL_TIME INTEGER,
  $COL_END_TIME INTEGER,
  $COL_DURATION INTEGER,
  $COL_STATUS TEXT,
  $COL_START_CUR REAL,
  $COL_END_CUR REAL,
  $COL_START_CAP REAL,
  $COL_END_CAP REAL,
  $COL_START_SOC INTEGER,
  $COL_END_SOC INTEGER,
  $COL_START_SNAP INTEGER,
  $COL_END_SNAP INTEGER,
  $COL_LOOP INTEGER,
  $COL_REAL_CHG INTEGER,
  $C_MAC_ADDRESS_ID INTEGER NOT NULL
);"""
        /**
         * These are separate statements, each run alone; they speed up lookups by newest start
         * time, newest end time and device, and IF NOT EXISTS lets them be run again.
         */
        val IDX_LIST = listOf(
            // time DESC
            """CREATE INDEX IF NOT EXISTS idx_${TABLE_NAME}_time ON $TABLE_NAME( $COL_TIME DESC )""",

            // endTime DESC
            """CREATE INDEX IF NOT EXISTS idx_${TABLE_NAME}_time_end ON $TABLE_NAME( $COL_END_TIME DESC )""",

            // MAC
            """CREATE INDEX IF NOT EXISTS idx_${TABLE_NAME}_mac ON $TABLE_NAME($C_MAC_ADDRESS_ID)""",
        )

        /**
         * Copies every field from the in-memory event and sets id to -1. The insert mapping below
         * never writes id, so SQLite's AUTOINCREMENT gives the real id. Current and capacity
         * values pass through round(2).
         */
        fun create(device: BmsPowerChangeEventItem, macAddress: Long): t_BmsPowerChangeSnapshotEvent {
            0.0.round()
            return t_BmsPowerChangeSnapshotEvent(
                id = -1L,
                time = device.time,
                endTime = device.endTime,
                durationTime = device.durationTime,
                statusCode = device.statusCode,
                startCurrent = device.startCurrent.round(2),
                endCurrent = device.endCurrent.round(2),
                startCapacity = device.startCapacity.round(2),
                endCapacity = device.endCapacity.round(2),
                startSoc = device.startSoc,
                endSoc = device.endSoc,
                startSnapshotID = device.startSnapshotID,
                endSnapshotID = device.endSnapshotID,
                loopCount = device.loopCount,
                isRrealCharging = device.isRrealCharging,
                macAddressID = macAddress
            )
        }

        /**
         * Leaves out COL_ID, so each insert gets a new id from AUTOINCREMENT even when the record
         * already has one. The float fields are passed through round(2) a second time before they
         * are stored.
         */
        fun create(device: t_BmsPowerChangeSnapshotEvent): ContentValues {
            return ContentValues().apply {
                put(C_MAC_ADDRESS_ID, device.macAddressID)
                put(COL_TIME, device.time)
                put(COL_END_TIME, device.endTime)
                put(COL_DURATION, device.durationTime)
                // The enum is stored by its name, not its ordinal, so reordering POWEREVENT_CODE
                // keeps old rows readable. Renaming a constant makes valueOf in the Cursor mapping
                // throw on rows saved under the old name.
                put(COL_STATUS, device.statusCode.name)
                put(COL_START_CUR, device.startCurrent.round(2))
                put(COL_END_CUR, device.endCurrent.round(2))
                put(COL_START_CAP, device.startCapacity.round(2))
                put(COL_END_CAP, device.endCapacity.round(2))
                put(COL_START_SOC, device.startSoc)
                put(COL_END_SOC, device.endSoc)

                put(COL_START_SNAP, device.startSnapshotID)
                put(COL_END_SNAP, device.endSnapshotID)
                put(COL_LOOP, device.loopCount)
                // SQLite has no boolean type, so true is stored as 1 and false as 0. On read, any
                // nonzero value counts as true.
                put(COL_REAL_CHG, if (device.isRrealCharging) 1 else 0)

            }
        }

        /**
         * Reads the row at the cursor's current position, finding each column by name. A missing
         * column throws IllegalArgumentException, and a status text that matches no enum name also
         * throws. The caller must move the cursor to a row first.
         */
        fun create(cursor: Cursor): t_BmsPowerChangeSnapshotEvent {
            return t_BmsPowerChangeSnapshotEvent(
                id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)),
                time = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIME)),
                endTime = cursor.getLong(cursor.getColumnIndexOrThrow(COL_END_TIME)),
                durationTime = cursor.getLong(cursor.getColumnIndexOrThrow(COL_DURATION)),
                statusCode = POWEREVENT_CODE.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COL_STATUS))),
                startCurrent = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_START_CUR)),
                endCurrent = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_END_CUR)),
                startCapacity = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_START_CAP)),
                endCapacity = cursor.getFloat(cursor.getColumnIndexOrThrow(COL_END_CAP)),
                startSoc = cursor.getInt(cursor.getColumnIndexOrThrow(COL_START_SOC)),
                endSoc = cursor.getInt(cursor.getColumnIndexOrThrow(COL_END_SOC)),
                startSnapshotID = cursor.getLong(cursor.getColumnIndexOrThrow(COL_START_SNAP)),
                endSnapshotID = cursor.getLong(cursor.getColumnIndexOrThrow(COL_END_SNAP)),
                loopCount = cursor.getLong(cursor.getColumnIndexOrThrow(COL_LOOP)),
                isRrealCharging = cursor.getInt(cursor.getColumnIndexOrThrow(COL_REAL_CHG)) != 0,
                macAddressID = cursor.getLong(cursor.getColumnIndexOrThrow(C_MAC_ADDRESS_ID)),

            )
        }

    }
}
