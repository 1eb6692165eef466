/*
 * Models one saved battery device keyed by its MAC address, maps it to and from the deviceList
 * SQLite table, and writes it back only when its identifying fields change. Each instance keeps a
 * CRC64 of deviceSN, bleName, macAddress and name taken when it is built. putDevice compares that
 * hash with a fresh one, saves through the shared helper's insertOrReplaceDevice, and stores the
 * new hash after a successful write. The single-column update methods send SQL directly and leave
 * both the in-memory fields and the stored hash as they were.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.util.Hash.CRC64
import com.cytador.kkbms.assistant.util.Shake
import com.cytador.kkbms.assistant.util.macToLong

/**
 * macAddressID falls back to 0 when macToLong returns null. Only the four hashed string fields
 * affect isUpdate, so changes to capacity, voltage, soc, rss, times or devicePath alone are not
 * seen as changes.
 */
data class t_DeviceEntity(
    val id: Long? = null,
    var name: String,
    var deviceSN: String,
    var bleName: String,
    val macAddress: String,
    var lastOpenTime: Long,
    var createTime: Long,
    var devicePath: String,
    var capacity: Int = 48,
    var voltage: Int = 20,
    var soc: Int = 0,
    var rss: Int = 0,
    val macAddressID: Long = macToLong(macAddress) ?: 0
) {
    // Hash of the identifying fields as last stored, used to skip unchanged writes
    private var crc64Value: Long = Companion.crc64(this)

    /**
     * Fetched from the shared helper on every access. In the update methods a null helper or open
     * failure throws inside the try, is logged, and yields false.
     */
    private val db: SQLiteDatabase
        get() = bPowerDbHelper!!.writableDatabase


    /**
     * Recomputed on every read so it can be compared against crc64Value, the hash last stored.
     */
    val crc64: Long
        get() = Companion.crc64(this)

    /**
     * The tick key is per MAC address. The callback forces a save with ignoreHash set, so it
     * writes even when the hash is unchanged.
     */
    fun handleUpdate(timeout: Long = 5500, delayTime: Long = 2250) {
        Shake.setTick("SET_NAME_$macAddress", timeout, delayTime, true) {
            this.putDevice(true)
        }
    }

    /**
     * Matches rows on the formatted text address, not on macAddressID. Returns true only when the
     * database is open and execSQL does not throw.
     */
    fun updateLastOpenTime(lastOpenTime: Long = System.currentTimeMillis()): Boolean {
        return try {
            if (db.isOpen) {
                db.execSQL(
                    "UPDATE $TABLE SET $C_LAST_OPENTIME = ? WHERE $C_MAC_ADDRESS = ?", arrayOf<Any?>(
                        lastOpenTime, DeviceDatabaseHelper.macAddressFormat(macAddress)
                    )
                )
                return true
            }
            false
        } catch (e: Exception) {
            XLog.e(e)
            false
        }
    }

    /**
     * Writes only the column. The entity's own name and crc64Value stay unchanged, so a later
     * putDevice may still write the old name back.
     */
    fun updateName(name: String): Boolean {
        return try {
            if (db.isOpen) {
                db.execSQL(
                    "UPDATE $TABLE SET $C_NAME =? WHERE $C_MAC_ADDRESS =?",
                    arrayOf(name, DeviceDatabaseHelper.macAddressFormat(macAddress))
                )
                return true
            }
            false
        } catch (e: Exception) {
            XLog.e(e)
            false
        }
    }

    /**
     * Same pattern as updateName: only the database column changes, not the entity's own deviceSN
     * field.
     */
    fun updateDeviceSN(deviceSN: String): Boolean {
        return try {
            if (db.isOpen) {
                db.execSQL(
                    "UPDATE $TABLE SET $C_DEVICE_SN =? WHERE $C_MAC_ADDRESS =?",
                    arrayOf(deviceSN, DeviceDatabaseHelper.macAddressFormat(macAddress))
                )
                return true
            }
            false
        } catch (e: Exception) {
            XLog.e(e)
            false
        }
    }

    /**
     * Returns -1 without touching the database when nothing hashed changed and the save is not
     * forced. For example, if name changes from "A" to "B", the hashes differ, so the row is
     * written; if the helper returns 1 or more, the hash is refreshed and an immediate second call
     * returns -1.
     */
    fun putDevice(ignoreHash: Boolean = false): Long {
        if (!ignoreHash && !isUpdate()) return -1
        return bPowerDbHelper!!.deviceEntity.insertOrReplaceDevice(this).also {
            if (it >= 1) crc64Value = crc64
        }

    }

    fun isUpdate() = crc64 != crc64Value

    companion object {
        const val TABLE = "deviceList"
        const val C_ID = "id"
        const val C_MAC_ADDRESS = "macAddress"
        const val C_MAC_ADDRESS_ID = "macAddressID"
        const val C_NAME = "name"
        const val C_DEVICE_SN = "deviceSN"
        const val C_BLE_NAME = "bleName"
        const val C_LAST_OPENTIME = "lastOpenTime"
        const val C_CREATE_TIME = "createTime"
        const val C_DEVICE_PATH = "devicePath"
        const val C_CAPACITY = "capacity"
        const val C_VOLTAGE = "voltage"
        const val C_SOC = "soc"
        const val C_RSS = "rss"
        /**
         * Uniqueness is enforced on the numeric macAddressID, not on the text macAddress. The id
         * column is filled in by AUTOINCREMENT.
         */
        val CREATE_SQL_COMMAND = """CREATE TABLE IF NOT EXISTS $TABLE (
id INTEGER PRIMARY KEY AUTOINCREMENT,
$C_NAME	TEXT,
$C_DEVICE_SN	TEXT,
$C_BLE_NAME	TEXT,
$C_MAC_ADDRESS	TEXT,
$C_LAST_OPENTIME	INTEGER,
$C_CREATE_TIME	INTEGER,
$C_RSS	INTEGER,
$C_SOC	INTEGER,
$C_CAPACITY	INTEGER,
$C_VOLTAGE	INTEGER,
$C_DEVICE_PATH	TEXT,
$C_MAC_ADDRESS_ID INTEGER NOT NULL UNIQUE
);"""

        /**
         * The descending lastOpenTime index serves recent-first ordering. The other two indexes
         * serve lookups by the text or numeric address.
         */
        val IDX_LIST = listOf(
            "CREATE INDEX IF NOT EXISTS idx_deviceList_time ON $TABLE($C_LAST_OPENTIME DESC );",
            "CREATE INDEX IF NOT EXISTS idx_deviceList_mac ON $TABLE($C_MAC_ADDRESS);",
            "CREATE INDEX IF NOT EXISTS idx_deviceList_mac_id ON $TABLE($C_MAC_ADDRESS_ID);"
        )

        fun querySMT(select: List<String>, macAddress: String, tail: String = "LIMIT 1") =
            querySMT(select.joinToString(","), macAddress, tail)

        /**
         * The ID is embedded as a quoted literal; the INTEGER affinity of the column converts it
         * for comparison. For example, select listOf("name","soc") yields "SELECT name,soc FROM
         * deviceList WHERE macAddressID = '<id>' LIMIT 1 ;". An unparsable address uses 0.
         */
        fun querySMT(select: String, macAddress: String, tail: String = "LIMIT 1") =
            "SELECT $select FROM $TABLE WHERE $C_MAC_ADDRESS_ID = '${
                macToLong(
                    macAddress
                ) ?: 0
            }' $tail ;"

        /**
         * Returns a bare WHERE fragment, without the WHERE keyword, for APIs that take a selection
         * string.
         */
        fun queryMacSMT(macAddress: String) =
            "$C_MAC_ADDRESS_ID = '${macToLong(macAddress) ?: 0}' "

        fun queryMacSMT(macAddress: Long) =
            "$C_MAC_ADDRESS_ID = '${macAddress}' "

        /**
         * Recomputes the ID from macAddress rather than reading macAddressID. It omits id so the
         * database assigns it.
         */
        fun create(device: t_DeviceEntity): ContentValues {
            val itemValues = ContentValues()
            itemValues.put(C_MAC_ADDRESS_ID, macToLong(device.macAddress))
            itemValues.put(C_MAC_ADDRESS, device.macAddress)
            itemValues.put(C_NAME, device.name)
            itemValues.put(C_DEVICE_SN, device.deviceSN)
            itemValues.put(C_BLE_NAME, device.bleName)
            itemValues.put(C_LAST_OPENTIME, device.lastOpenTime)
            itemValues.put(C_CREATE_TIME, device.createTime)
            itemValues.put(C_DEVICE_PATH, device.devicePath)
            itemValues.put(C_RSS, device.rss)
            itemValues.put(C_SOC, device.soc)
            itemValues.put(C_CAPACITY, device.capacity)
            itemValues.put(C_VOLTAGE, device.voltage)

            return itemValues
        }

        /**
         * The id column is not read, so the result has id null. Its hash is taken from the loaded
         * values, so a fresh entity reports isUpdate false. A missing column throws
         * IllegalArgumentException.
         */
        fun create(it: Cursor): t_DeviceEntity {
            return t_DeviceEntity(
                macAddress = it.getString(it.getColumnIndexOrThrow(C_MAC_ADDRESS)),
                name = it.getString(it.getColumnIndexOrThrow(C_NAME)),
                deviceSN = it.getString(it.getColumnIndexOrThrow(C_DEVICE_SN)),
                bleName = it.getString(it.getColumnIndexOrThrow(C_BLE_NAME)),
                lastOpenTime = it.getLong(it.getColumnIndexOrThrow(C_LAST_OPENTIME)),
                createTime = it.getLong(it.getColumnIndexOrThrow(C_CREATE_TIME)),
                devicePath = it.getString(it.getColumnIndexOrThrow(C_DEVICE_PATH)),
                capacity = it.getInt(it.getColumnIndexOrThrow(C_CAPACITY)),
                voltage = it.getInt(it.getColumnIndexOrThrow(C_VOLTAGE)),
                soc = it.getInt(it.getColumnIndexOrThrow(C_SOC)),
                rss = it.getInt(it.getColumnIndexOrThrow(C_RSS)),
            )
        }

        /**
         * Builds a partial row for updates: macAddress is always set, and any other column is
         * included only when its argument is non-null. macAddressID is never set here.
         */
        fun create(
            macAddress: String,
            name: String? = null,
            deviceSN: String? = null,
            bleName: String? = null,
            lastOpenTime: Long? = null,
            createTime: Long? = null,
            devicePath: String? = null,
            soc: Int? = null,
            rss: Int? = null,
            capacity: Int? = null,
            voltage: Int? = null
        ): ContentValues {
            val itemValues = ContentValues()
            itemValues.put(C_MAC_ADDRESS, macAddress)
            if (name != null) itemValues.put(C_NAME, name)
            if (deviceSN != null) itemValues.put(C_DEVICE_SN, deviceSN)
            if (bleName != null) itemValues.put(C_BLE_NAME, bleName)
            if (lastOpenTime != null) itemValues.put(C_LAST_OPENTIME, lastOpenTime)
            if (createTime != null) itemValues.put(C_CREATE_TIME, createTime)
            if (devicePath != null) itemValues.put(C_DEVICE_PATH, devicePath)
            if (capacity != null) itemValues.put(C_CAPACITY, capacity)
            if (voltage != null) itemValues.put(C_VOLTAGE, voltage)
            if (soc != null) itemValues.put(C_SOC, soc)
            if (rss != null) itemValues.put(C_RSS, rss)
            return itemValues
        }

        /**
         * Returns null when no device directory path can be resolved. Both timestamps come from
         * the current clock, and name and SN start empty.
         */
        fun create(macAddress: String, bleName: String): t_DeviceEntity? {
            return t_DeviceEntity(
                name = "",
                deviceSN = "",
                bleName = bleName,
                macAddress = macAddress,
                lastOpenTime = System.currentTimeMillis(),
                createTime = System.currentTimeMillis(),
                devicePath = BmsInfoMainConfig.deviceDirPath(macAddress) ?: return null
            )
        }

        /**
         * The fields are joined with no separator, so SN "12" with bleName "3" hashes the same as
         * SN "1" with bleName "23".
         */
        fun crc64(it: t_DeviceEntity): Long =
            CRC64.getCrc64(
                it.deviceSN +
                        it.bleName +
                        it.macAddress +
                        it.name
            )
    }


}
