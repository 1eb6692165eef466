/*
 * Converts a state-of-charge change event between three forms: the SocChangeEvent built elsewhere,
 * this row type, and ContentValues or Cursor rows of the powerSocEvent SQLite table. A
 * SocChangeEvent plus a numeric device key becomes a t_PowerSocEvent with placeholder id -1. That
 * object becomes ContentValues for insert, with the id left out so the database assigns it. A
 * Cursor row is read back into a t_PowerSocEvent carrying the real id. CREATE_SQL_COMMAND must run
 * before the IDX_LIST statements, since the indexes refer to the table.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

import android.content.ContentValues
import android.database.Cursor
import com.cytador.kkbms.assistant.util.BmsConfig.SocChangeEvent

/**
 * One stored SOC change span: the snapshot ids and the SOC and time at its start and end, its
 * duration, and the numeric device key it belongs to.
 */
data class t_PowerSocEvent(
    val id: Int,
    val loopCount: Int,
    /** 开始 快照id */
    val startSnapshotID: Long,
    val endSnapshotID: Long,
    val startSoc: Int,
    val endSoc: Int,
    val startTime: Long,
    val endTime: Long,
    val durationTime: Long,
    val macAddress: Long
) {
    companion object {
        const val TABLE_NAME = "powerSocEvent"

        // Column names
        const val COL_ID = "id"
        const val COL_LOOP = "loopCount"
        const val COL_START_SNAP = "startSnapshotID"
        const val COL_END_SNAP = "endSnapshotID"
        const val COL_START_SOC = "startSoc"
        const val COL_END_SOC = "endSoc"
        const val COL_START_TIME = "startTime"
        const val COL_END_TIME = "endTime"
        const val COL_DURATION = "durationTime"
        /**
         * The column name differs from the macAddress property; every mapping below goes through
         * this constant, so renaming it changes only the SQL column.
         */
        const val COL_MAC_ID = "macAddressID"

        // SQL for creating the table
        val CREATE_SQL_COMMAND: String =
                        "CREATE TABLE IF NOT EXISTS $TABLE_NAME (\n" +
                        "  $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                        "  $COL_LOOP INTEGER,\n" +
                        "  $COL_START_SNAP INTEGER,\n" +
                        "  $COL_END_SNAP INTEGER,\n" +
                        "  $COL_START_SOC INTEGER,\n" +
                        "  $COL_END_SOC INTEGER,\n" +
                        "  $COL_START_TIME INTEGER,\n" +
                        "  $COL_END_TIME INTEGER,\n" +
                        "  $COL_DURATION INTEGER,\n" +
                        "  $COL_MAC_ID INTEGER NOT NULL \n" +
                        ");"

        /**
         * Run these after CREATE_SQL_COMMAND; the endTime index is descending so newest-first
         * reads by end time can use it, and the second index serves lookups by device key.
         */
        val IDX_LIST: List<String> = listOf(
                    "CREATE INDEX IF NOT EXISTS idx_" + TABLE_NAME + "_" + COL_END_TIME + " ON " + TABLE_NAME + "(" + COL_END_TIME + "  DESC );",
                    "CREATE INDEX IF NOT EXISTS idx_" + TABLE_NAME + "_mac ON " + TABLE_NAME + "(" + COL_MAC_ID + ")"
        )

        /**
         * The id is -1 because the row has no database id yet; the ContentValues mapping never
         * writes this value.
         */
        fun create(event: SocChangeEvent, macAddress: Long) = t_PowerSocEvent(
                id = -1,
                loopCount = event.loopCount.toInt(),
                startSnapshotID = event.startSnapshotID,
                endSnapshotID = event.endSnapshotID,
                startSoc = event.startSoc,
                endSoc = event.endSoc,
                startTime = event.startTime,
                endTime = event.endTime,
                durationTime = event.durationTime,
                macAddress = macAddress,
        )

        fun create(event: t_PowerSocEvent): ContentValues {
            return ContentValues().apply {
                // COL_ID is not put, so SQLite's AUTOINCREMENT assigns a new id on insert.
                put(COL_LOOP, event.loopCount)
                put(COL_START_SNAP, event.startSnapshotID)
                put(COL_END_SNAP, event.endSnapshotID)
                put(COL_START_SOC, event.startSoc)
                put(COL_END_SOC, event.endSoc)
                put(COL_START_TIME, event.startTime)
                put(COL_END_TIME, event.endTime)
                put(COL_DURATION, event.durationTime)
                put(COL_MAC_ID, event.macAddress)
            }
        }

        /**
         * Expects the cursor to be positioned on a row already; getColumnIndexOrThrow throws
         * IllegalArgumentException if the query did not select a column, so a projection without
         * COL_MAC_ID, for example, fails here.
         */
        fun create(cursor: Cursor): t_PowerSocEvent {
            val event = t_PowerSocEvent(
                id = cursor.getInt(cursor.getColumnIndexOrThrow(COL_ID)),
                loopCount = cursor.getInt(cursor.getColumnIndexOrThrow(COL_LOOP)),
                startSnapshotID = cursor.getLong(cursor.getColumnIndexOrThrow(COL_START_SNAP)),
                endSnapshotID = cursor.getLong(cursor.getColumnIndexOrThrow(COL_END_SNAP)),
                startSoc = cursor.getInt(cursor.getColumnIndexOrThrow(COL_START_SOC)),
                endSoc = cursor.getInt(cursor.getColumnIndexOrThrow(COL_END_SOC)),
                startTime = cursor.getLong(cursor.getColumnIndexOrThrow(COL_START_TIME)),
                endTime = cursor.getLong(cursor.getColumnIndexOrThrow(COL_END_TIME)),
                durationTime = cursor.getLong(cursor.getColumnIndexOrThrow(COL_DURATION)),
                macAddress = cursor.getLong(cursor.getColumnIndexOrThrow(COL_MAC_ID))
            )
            return event
        }

    }
}
