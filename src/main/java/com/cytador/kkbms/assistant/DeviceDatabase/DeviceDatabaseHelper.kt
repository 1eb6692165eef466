/*
 * Keeps one SQLite file, bms_store.db, holding device records and several kinds of event history
 * (location fixes, power changes, power snapshots and SOC events), and seeds those tables once
 * from JSON files kept per device under a "device" folder. The outer helper creates the tables
 * through execTSQL and hands out five inner helper objects, one per table family, which share its
 * database handles and its lock object. InitialDBDataDetection is the usual entry point: in a
 * background block it creates the tables, then runs each helper's import, and each import copies
 * file data only while its target table is still empty. After that, callers write single rows or
 * batches through the inner helpers, and also run reads, clean-ups and time-window statistics
 * through them.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.elvishew.xlog.XLog
import com.hjq.toast.Toaster
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.LocationData
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.BmsConfig.BmsPowerChangeEventItem
import com.cytador.kkbms.assistant.util.BmsConfig.SocChangeEvent
import com.cytador.kkbms.assistant.util.FsUtil
import com.cytador.kkbms.assistant.util.TowerBms.BmsPowerChangeItem
import com.cytador.kkbms.assistant.util.isValidMacAddress
import com.cytador.kkbms.assistant.util.launchInIOThread
import com.cytador.kkbms.assistant.util.longToMac
import com.cytador.kkbms.assistant.util.macToLong
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 设备数据库帮助类，管理设备、定位与电量相关数据表
 */
class DeviceDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, "bms_store.db", null, 1) {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Guards most database blocks in this class and its inner helpers. JVM monitors are reentrant,
     * so nested synchronized(lock) calls, such as execCreateTable into execTSQL or updateDevice
     * into isDeviceExists, do not deadlock.
     */
    private val lock: Any = Any()

    /**
     * Each inner helper is created together with the outer instance, so it reaches this helper's
     * writableDatabase, readableDatabase and lock. Beyond table-name and column-name constants,
     * the helpers keep no state of their own.
     */
    val deviceEntity: UtilEventFunDeviceEntity = UtilEventFunDeviceEntity()
    val locationEvent: UtilLocationEvent = UtilLocationEvent()
    val powerChangeEvent: UtilPowerSocSnapshotEvent = UtilPowerSocSnapshotEvent()
    val powerAllChangeEvent: UtilPowerAllChangeEvent = UtilPowerAllChangeEvent()
    val powerSocEvent: UtiltPowerSocEvent = UtiltPowerSocEvent()

    override fun onOpen(db: SQLiteDatabase?) {
        super.onOpen(db)
    }

    /**
     * Runs when the database file is first created and delegates to execCreateTable. Because that
     * method checks bConfig.DATABASE_HELPER_VERSION first, table creation is skipped here when the
     * flag already holds 3.
     */
    override fun onCreate(db: SQLiteDatabase) {
        execCreateTable(db)
    }


    /**
     * Creates seven tables with their indexes. Each goes through execTSQL, so a failing statement
     * is logged and the remaining tables are still attempted. A null db is ignored.
     * bConfig.DATABASE_HELPER_VERSION works as a run-once flag: once it holds 3, later calls
     * return before any SQL, including calls from onCreate, onUpgrade and InitialDBDataDetection.
     */
    fun execCreateTable(db: SQLiteDatabase?) {

        if (db == null) return
        if (bConfig.DATABASE_HELPER_VERSION == 3) return

        synchronized(lock){
            // The name argument only labels the log lines and the error. The table that is
            // actually created comes from each CREATE_SQL_COMMAND.
            execTSQL(    db,
                "t_DeviceEntity",
                t_DeviceEntity.CREATE_SQL_COMMAND,
                t_DeviceEntity.IDX_LIST
            )

            execTSQL(    db,
                "t_PowerChangeEvent",
                t_PowerChangeEvent.CREATE_SQL_COMMAND,
                t_PowerChangeEvent.IDX_LIST
            )

            execTSQL(    db,
                "t_DeviceFlat",
                t_DeviceFlat.CREATE_SQL_COMMAND,
                t_DeviceFlat.IDX_LIST
            )

            execTSQL(    db,
                "PowerSocEvent",
                t_PowerSocEvent.CREATE_SQL_COMMAND,
                t_PowerSocEvent.IDX_LIST
            )

            execTSQL( db,
                "t_LocationEvent",
                t_LocationEvent.CREATE_SQL_COMMAND,
                t_LocationEvent.IDX_LIST
            )

            execTSQL( db,
                "t_BmsSocSnapshotEvent",
                t_BmsPowerChangeSnapshotEvent.CREATE_SQL_COMMAND,
                t_BmsPowerChangeSnapshotEvent.IDX_LIST
            )

            execTSQL( db,
                "t_BluetoothSignal",
                t_BluetoothSignal.CREATE_SQL_COMMAND,
                t_BluetoothSignal.IDX_LIST
            )
        }



        // The flag is set after the block even when some statements failed, because execTSQL
        // catches its own exceptions and never throws to this caller.
        bConfig.DATABASE_HELPER_VERSION = 3
    }

    /**
     * 执行建表语句及其索引语句
     */
    fun execTSQL(
        db: SQLiteDatabase,
        name: String,
        createSqlCommand: String,
        idxList: List<String>
    ) {
        // Runs the CREATE statement first, then each index statement in list order, logging each
        // one. An exception stops the remaining statements for this table only. It is logged under
        // name and not rethrown, so callers cannot tell success from failure.
        kotlin.runCatching {
            synchronized(lock){
                db.execSQL(createSqlCommand)
                XLog.i(createSqlCommand)
                idxList.forEach {
                    db.execSQL(it)
                    XLog.i(it)
                }
                Log.d("execTSQL", "SQL [$name] 已经完成执行")
            }
        }.onFailure { XLog.e(name,it) }
    }

    /**
     * Every version change is handled by re-running onCreate. No table is dropped or altered here,
     * and the version flag checked in execCreateTable may skip even that step.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }


    /**
     * For an address that passes isValidMacAddress, macAddressFormat turns "aa:bb:cc:dd:ee:ff"
     * into "AABBCCDDEEFF". Locale.ROOT keeps the upper-casing independent of the device language.
     * updateDevice and getDeviceByMac bind this result as their SQL argument and stop when it is
     * null.
     */
    companion object {
        /**
         * 去掉 MAC 地址中的冒号并转为大写，无效地址返回 null
         */
        fun macAddressFormat(macAddress: String): String? =
            if (macAddress.isValidMacAddress()) macAddress.replace(":", "").uppercase(
                Locale.ROOT
            ) else null
    }

    fun InitialDBDataDetection() {
        kotlin.runCatching {
            // This return leaves the whole function, not just the lambda, because runCatching is
            // inline, so nothing is scheduled when the database is switched off.
            if (!bConfig.isUseDatabase) return

            // Tables are created before any import so the inserts have somewhere to go. Each
            // import then checks its own table and does nothing if it already holds a row. The
            // onFailure handler below covers only exceptions thrown by this function's own body,
            // up to and including the launchInIOThread call.
            launchInIOThread  {
                execCreateTable(writableDatabase)
                locationEvent.initLocationEventTable()
                powerChangeEvent.initPowerChangeSnapshotTable()
                powerAllChangeEvent.initPowerAllChangeTable()
                powerSocEvent.initPowerSocEventTable()
            }
        }.onFailure {
            XLog.e("InitialDBDataDetection", it)
            Toaster.show("数据库初始化异常！！！")
        }
    }

    /**
     * Reads and writes device rows in the deviceList table. Depending on the method, a device is
     * looked up either by the colon-free upper-case address string or by the numeric macAddressID
     * from macToLong.
     */
    inner class UtilEventFunDeviceEntity {
        val TABLE_NAME: String = "deviceList"

        /**
         * Writes the whole entity, replacing any row that clashes on a unique constraint. Returns
         * the new row id, or -1 when the insert fails or throws.
         */
        fun insertOrReplaceDevice( device: t_DeviceEntity
        ): Long =
            runCatching { synchronized(lock){writableDatabase.insertWithOnConflict(TABLE_NAME, null, t_DeviceEntity.create(device), SQLiteDatabase.CONFLICT_REPLACE)   } }.getOrNull() ?: -1L

        /**
         * Lists devices with the most recently opened first. When isInit is true and the table is
         * empty, the list comes from the file store through initDeviceListOnce instead, and those
         * rows are written back in the background rather than before returning. On an exception,
         * the error is logged and the rows read so far are returned.
         */
        fun getAllDevices(isInit: Boolean = true): List<t_DeviceEntity> {
            val list = mutableListOf<t_DeviceEntity>()
            try {
                synchronized(lock){
                    readableDatabase.rawQuery("SELECT * FROM $TABLE_NAME ORDER BY lastOpenTime DESC", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            list.add(t_DeviceEntity.create(cursor))
                        }
                    }
                    // 数据库中没有设备时从文件存储初始化一次
                    if (isInit && list.isEmpty()) {
                        return initDeviceListOnce()
                    }
                }
            } catch (e: Exception) {
                XLog.e(e)
            }
            return list
        }


        /**
         * Takes db from the caller so updateDevice can pass the writable handle it is already
         * using. The single bound argument is macToLong(macAddress), or 0 when that returns null.
         * The existence test is a row count of at least one.
         */
        fun isDeviceExists(db: SQLiteDatabase, macAddress: String): Boolean {
            synchronized(lock) {
                val query =
                    t_DeviceEntity.querySMT("1", macAddress, "LIMIT 1")
                val count = db.rawQuery(query, arrayOf((macToLong(macAddress) ?: 0L).toString()))
                    .use { cursor -> cursor.count }

                return count >= 1
            }
        }

        /**
         * Upserts a device by address. An invalid address returns -1 before any database access. A
         * missing device is inserted and the new row id, narrowed to Int, is returned. An existing
         * device is updated with the values built by t_DeviceEntity.create, and the number of
         * changed rows is returned. Any exception also yields -1.
         */
        fun updateDevice(
            macAddress: String,
            name: String? = null,
            deviceSN: String? = null,
            bleName: String? = null,
            lastOpenTime: Long? = null,
            createTime: Long? = null,
            devicePath: String? = null,
            soc: Int? = null,
            rss: Int? = null,
            capacityModel: Int? = null
        ): Int {
            return kotlin.runCatching {
                synchronized(lock) {
                    // MAC 地址无效时返回 -1
                    if (!macAddress.isValidMacAddress()) {
                        return@synchronized -1
                    }

                    if (!isDeviceExists(writableDatabase, macAddress)) {
                        writableDatabase.insertWithOnConflict(
                            TABLE_NAME,
                            null,
                            t_DeviceEntity.create(
                                macAddress,
                                name,
                                deviceSN,
                                bleName,
                                lastOpenTime,
                                createTime,
                                devicePath,
                                soc,
                                rss,
                                capacityModel
                            ),
                            SQLiteDatabase.CONFLICT_REPLACE
                        ).toInt()

                    } else {
                        // 执行更新
                        val values = t_DeviceEntity.create(
                            macAddress,
                            name,
                            deviceSN,
                            bleName,
                            lastOpenTime,
                            createTime,
                            devicePath,
                            soc,
                            rss,
                            capacityModel
                        )

                        // The `?: return -1` leaves updateDevice itself, not just the lambda,
                        // because runCatching and synchronized are inline. The row is matched on
                        // the macAddress column using the formatted form, for example
                        // "AABBCCDDEEFF".
                        writableDatabase.update(
                            TABLE_NAME,
                            values,
                            "macAddress = ?",
                            arrayOf(macAddressFormat(macAddress) ?: return -1)
                        )
                    }
                }
            }.getOrElse { -1 }
        }

        /**
         * Updates the row whose macAddressID equals the entity's, writing every column from the
         * entity. Returns the number of changed rows: 0 when nothing matched, -1 on an exception.
         * Unlike the address-based overload, it never inserts.
         */
        fun updateDevice(device: t_DeviceEntity): Int {

            try {
                return synchronized(lock){
                    // 将对象转换为 ContentValues
                    val values = t_DeviceEntity.create(device)
                    // 使用 update 方法更新数据，条件是 macAddressID 匹配
                    writableDatabase.update(
                        TABLE_NAME,
                        values,
                        "macAddressID = ?",
                        arrayOf(device.macAddressID.toString())
                    )
                }
            }
            catch (e: Exception) {
                XLog.e(e)
                return -1
            }
        }

        /**
         * 根据 MAC 地址删除设备记录
         * @param macAddress 设备的 MAC 地址
         * @return 删除的行数，异常时返回 -1
         */
        fun deleteDevice(macAddress: String): Int {
            // An address that macToLong cannot convert is sent as 0. The delete then targets
            // macAddressID 0 rather than failing.
            return try {
                synchronized(lock){
                    writableDatabase.delete(
                        TABLE_NAME,
                        "macAddressID = ?",
                        arrayOf((macToLong(macAddress) ?: 0L).toString())
                    )
                }
            } catch (e: Exception) {
                XLog.e(e)
                -1
            }
        }

        /**
         * 根据 MAC 地址查询设备信息
         * @param macAddress 设备的 MAC 地址
         * @return 若找到返回对应的 t_DeviceEntity 对象，未找到或异常则返回 null
         */
        fun getDeviceByMac(macAddress: String): t_DeviceEntity? {
            // Returns null without running the query when macAddressFormat rejects the address.
            // The return inside the use block closes the cursor before leaving.
            try {
                synchronized(lock){
                    val query =
                        t_DeviceEntity.querySMT(
                            "*",
                            macAddress,
                            "LIMIT 1"
                        )
                    val selectionArgs = arrayOf(macAddressFormat(macAddress) ?: return null)
                    readableDatabase.rawQuery(query, selectionArgs).use { cursor ->
                        return if (cursor.moveToFirst()) {
                            t_DeviceEntity.create(cursor)
                        } else {
                            null
                        }
                    }
                }
            }
            catch (e: Exception) {
                XLog.e(e)
            }

            return null
        }


        /**
         * Copies BmsInfoMainConfig.deviceListFsStore, so later additions to or removals from that
         * store do not change the returned list. It then schedules one insertOrReplaceDevice per
         * entry in an IO block. The caller gets the copy at once, without waiting for the writes.
         */
        private fun initDeviceListOnce(): List<t_DeviceEntity> {
            val list = mutableListOf<t_DeviceEntity>().also {
                it.addAll(BmsInfoMainConfig.deviceListFsStore)
            }

            launchInIOThread { list.forEach { item ->
                insertOrReplaceDevice(item)
            } }
            return list
        }


    }




    /**
     * Handles locationEventList. Each location row belongs to a batchId and carries a type, a
     * name, an address, a distance and a time. The queries below compare type with amap, tx and
     * native. Several rows of different types can share one batch, and the queries below choose
     * among them or copy values between them.
     */
    inner class UtilLocationEvent {
        val TABLE_NAME: String = "locationEventList"
        val COL_ID: String = "id"
        val COL_ADDRESS: String = "address"

        /**
         * SELECT 1 with LIMIT 1 yields zero or one row, so a count of 0 means the table is empty.
         * A failed query returns false, which the import reads as "not empty" and therefore skips.
         */
        fun isEmptyTable(): Boolean {
            return runCatching {
                synchronized(lock) {
                    readableDatabase.rawQuery("SELECT 1 FROM $TABLE_NAME LIMIT 1", emptyArray())
                        .use { 0 >= it.count }
                }
            }.getOrNull() ?: false

        }

        /**
         * One-time import that runs only while the table has no rows. It scans the device folder,
         * reads each device's LocationDataList.json, tags each fix with that device's address,
         * inserts everything in one transaction, and finally prints the elapsed time.
         */
        fun initLocationEventTable() {
            val startTime = System.nanoTime()
            runCatching {
                // This return exits the whole function because runCatching is inline, so the
                // timing printout is skipped too.
                if (!isEmptyTable()) return
                val list = mutableListOf<t_LocationEvent>()

                // A folder name qualifies only if it consists entirely of letters and digits,
                // since the ^ and $ anchors make containsMatchIn test the whole string. The folder
                // must also contain an entry with its own name.
                val deviceIdentz = FsUtil.keysFilesContext("device")
                    .filter { id ->
                        Regex("^[A-Z0-9a-z]+$").containsMatchIn(id) && FsUtil.existsContext("device/$id/${id}")
                    }

                deviceIdentz.forEach { id ->
                    val jsonPath = "device/$id/LocationDataList.json"
                    if (FsUtil.existsContext(jsonPath)) {
                        list.addAll(
                            FsUtil.readContextLastFromJson(jsonPath, 5000, LocationData::class.java).map {
                                // The folder name becomes a colon-separated address by splitting
                                // it into pairs, so "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
                                t_LocationEvent.create(
                                    it,
                                    id.chunked(2).joinToString(":").uppercase(Locale.getDefault())
                                )
                            })
                    }
                }

                // When no file data was found, the function returns without opening a transaction.
                if (list.isEmpty()) return@runCatching
                synchronized(lock){
                    val db = writableDatabase
                    db.beginTransaction()
                    try {
                        // The inner runCatching swallows an insert failure.
                        // setTransactionSuccessful therefore still runs: rows inserted before the
                        // failure are committed, and the rest are not written.
                        runCatching {
                            list.forEach { data ->
                                db.insertWithOnConflict(TABLE_NAME, null, t_LocationEvent.create(data), SQLiteDatabase.CONFLICT_REPLACE)
                            }
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }

                // Converts nanoseconds to milliseconds. For example, 12,345,678 ns gives
                // 12.345678, which is printed with three decimals as 12.346.
                val elapsedTimeMilliseconds = (System.nanoTime() - startTime).toDouble() / 1_000_000

                val elapsedTimeString = String.format("%.3f", elapsedTimeMilliseconds)
                println("代码执行耗时: $elapsedTimeString 毫秒")
            }
        }

        /**
         * moveToFirst is true exactly when a row with this batchId exists. Any exception gives
         * false.
         */
        fun isBatchExists(batchID: Long): Boolean {
            return runCatching {
                synchronized(lock) {
                    readableDatabase.rawQuery("SELECT 1 FROM $TABLE_NAME WHERE batchId = ? LIMIT 1", arrayOf(batchID.toString()))
                        .use { cursor -> cursor.moveToFirst() }
                }
            }.getOrNull() ?: false
        }

        /**
         * Returns every row, newest time first. Rows for which create(cursor) returns null are
         * skipped. On an exception, the rows collected before it are returned.
         */
        fun getAllLocationEvent(): List<t_LocationEvent> {
            val list = mutableListOf<t_LocationEvent>()

            runCatching {
                synchronized(lock) {
                    readableDatabase.rawQuery("SELECT * FROM $TABLE_NAME ORDER BY time DESC", emptyArray())
                        .use { cursor ->
                            while (cursor.moveToNext()) {
                                t_LocationEvent.create(cursor)?.let {
                                    list.add(it)
                                }
                            }
                        }
                }
            }

            return list
        }


        /**
         * A null or 0 limit omits the LIMIT clause and returns the whole batch. A limit of 20
         * appends "LIMIT 20". Rows come newest first.
         */
        fun getLastLocationEvent(batchID: Long, limit: Int? = null): List<t_LocationEvent> {
            val list = mutableListOf<t_LocationEvent>()


            runCatching {
                synchronized(lock) {
                    readableDatabase.rawQuery("SELECT * FROM $TABLE_NAME WHERE batchId = ? ORDER BY time DESC ${
                        limit?.takeIf { it != 0 }?.let { "LIMIT $it" } ?: ""}", arrayOf(batchID.toString()))
                        .use { cursor ->
                            while (cursor.moveToNext()) {
                                t_LocationEvent.create(cursor)?.let {
                                    list.add(it)
                                }
                            }
                        }
                }
            }

            return list
        }


        /**
         * Returns the batchId of the newest row by time. It returns null when the table is empty
         * or the query fails. The overload below restricts the search to rows of one type.
         */
        fun getLastBatchID(): Long? {
            return runCatching {
                synchronized(lock) {
                    readableDatabase.rawQuery("SELECT batchId FROM " + "$TABLE_NAME  ORDER BY time DESC  LIMIT 1", emptyArray())
                        .use { cursor ->
                            if (cursor.count > 0) {
                                cursor.getLongOrNull("batchId")
                            } else null
                        }
                }
            }.getOrNull()
        }


        fun getLastBatchID(type:String): Long? {
            return runCatching {
                synchronized(lock) {
                    readableDatabase.rawQuery("SELECT batchId FROM " + "$TABLE_NAME  WHERE type = ? ORDER BY time DESC   LIMIT 1", arrayOf(type))
                        .use { cursor ->
                            if (cursor.count > 0) {
                                cursor.getLongOrNull("batchId")
                            } else null
                        }
                }
            }.getOrNull()
        }

        /**
         * Deletes every location row for this macAddressID. The number is written directly into
         * the WHERE text rather than bound. Returns true only when at least one row was removed.
         */
        fun removeAllLocationEvent(macAddress: Long): Boolean {
            return runCatching {
                synchronized(lock) {
                    writableDatabase.delete(TABLE_NAME, "macAddressID = $macAddress ", emptyArray())
                        .let { count -> count >= 1 }
                }
            }.getOrNull() ?: false
        }


        /**
         * Same as removeAllLocationEvent, but limited to one batch of that device.
         */
        fun removeLocationEvent(macAddress: Long,batchID: Long): Boolean {
            return runCatching {
                    synchronized(lock) {
                        writableDatabase.delete(TABLE_NAME, "batchId = $batchID AND macAddressID = $macAddress ", emptyArray())
                            .let { count -> count >= 1 }
                    }
                }.getOrNull() ?: false
            }


        /**
         * Writes one location row, replacing any row that clashes on a unique constraint. Returns
         * the row id, or -1 on failure.
         */
        fun insertOrReplaceDevice( location: t_LocationEvent
        ): Long {
            return runCatching { synchronized(lock){writableDatabase.insertWithOnConflict(TABLE_NAME, null, t_LocationEvent.create(location), SQLiteDatabase.CONFLICT_REPLACE)   } }.getOrNull() ?: -1L
        }



        /**
         * Writes the given name and address into every row with this batchId and type. Returns the
         * number of changed rows, or 0 on failure.
         */
        fun updateName(batchId: Long?=null,type:String,name: String,address: String): Int {
            return runCatching {
                synchronized(lock) {
                    writableDatabase.update(
                        TABLE_NAME,
                        t_LocationEvent.create(address = address, name = name),
                        "batchId = ? AND type = ?",
                        arrayOf(batchId.toString(), type)
                    )
                }
            }.getOrNull() ?: 0
        }

        fun getLocationEventList(): List<t_LocationEvent?> {
            val list = mutableListOf<t_LocationEvent?>().also {
                return@also
            }
            return list
        }



        /**
         * Fills empty name and address values from another row in the same batch. For each column,
         * the donor is the row with a non-empty value whose type ranks amap, then tx, then native,
         * then anything else; the newest time breaks ties. When no row in a batch has a value, the
         * subquery yields NULL, so an empty string in that batch becomes NULL.
         */
        fun handlingDanglingAddresses() {
            runCatching {
                synchronized(lock){
                    writableDatabase.execSQL(
                        """
                        -- 按优先级填 name（优先 amap，其次 tx，其次 baidu，其次最近 time）
                        UPDATE locationEventList
                        SET name = (
                          SELECT t2.name
                          FROM locationEventList AS t2
                          WHERE t2.batchId = locationEventList.batchId
                            AND t2.name IS NOT NULL
                            AND t2.name <> ''
                          ORDER BY
                            CASE
                              WHEN t2.type = 'amap'  THEN 0
                              WHEN t2.type = 'tx'    THEN 1
                              WHEN t2.type = 'native' THEN 2
                              ELSE 3
                            END,
                            t2.time DESC
                          LIMIT 1
                        )
                        WHERE name IS NULL OR name = '';
                    """.trimIndent())

                    // This pass reads and writes only the address column. So although it runs
                    // after the name pass, the two updates do not change each other's input.
                    writableDatabase.execSQL(
                        """
                        -- 按优先级填 name（优先 amap，其次 tx，其次 baidu，其次最近 time）
                        UPDATE locationEventList
                        SET address = (
                          SELECT t2.address
                          FROM locationEventList AS t2
                          WHERE t2.batchId = locationEventList.batchId
                            AND t2.address IS NOT NULL
                            AND t2.address <> ''
                          ORDER BY
                            CASE
                              WHEN t2.type = 'amap'  THEN 0
                              WHEN t2.type = 'tx'    THEN 1
                              WHEN t2.type = 'native' THEN 2
                              ELSE 3
                            END,
                            t2.time DESC
                          LIMIT 1
                        )
                        WHERE address IS NULL OR address = '';
                    """.trimIndent())

                }
            }
        }

        /**
         * Builds one history entry per batch of the device. For each row, the inner subquery picks
         * its batch's representative id: an amap row with a name first, then any named row, then
         * the rest, with the newest time breaking ties. Only representatives whose distance is
         * strictly greater than distance are kept. They are ordered newest first and paged, so
         * limit 50 with offSet 100 returns entries 101 to 150. On an exception, the rows read so
         * far are returned.
         */
        fun queryHistoryLocationEvent(macAddress: Long,limit: Int = 50,offSet: Int = 0,distance: Int = 30): List<t_LocationEvent> {
            val list = mutableListOf<t_LocationEvent>()

            runCatching {
                synchronized(lock){
                    readableDatabase.rawQuery("""
                    SELECT *
                    FROM (
                      SELECT t1.*
                      FROM $TABLE_NAME t1
                      WHERE  t1.macAddressID = '$macAddress' AND  t1.id = (
                        SELECT id
                        FROM $TABLE_NAME t2
                        WHERE t2.batchId = t1.batchId
                        ORDER BY
                          CASE
                            WHEN t2.type = 'amap' AND t2.name IS NOT NULL AND t2.name <> '' THEN 0
                            WHEN t2.name IS NOT NULL AND t2.name <> '' THEN 1
                            ELSE 2
                          END,
                          t2.time DESC
                        LIMIT 1
                      )
                      GROUP BY t1.batchId
                    ) AS reps
                    WHERE reps.distance > $distance
                    ORDER BY reps.time DESC
                    LIMIT $limit OFFSET $offSet;
                        """, emptyArray()).use { cursor ->
                        while (cursor.moveToNext()){
                            t_LocationEvent.create(cursor)?.let(list::add)
                        }
                    }
                }

            }

            return list
        }

        /**
         * Deletes rows with a NULL or empty address, but only among the reserved rows with the
         * lowest ids. If this first pass removes between 1 and 40 rows, a second pass runs over
         * the new lowest (reserved minus removed) ids. For example, with reserved 50 and 10
         * removed, it looks at the next 40 lowest ids. There is no second pass when 0 or more than
         * 40 rows went. Returns the total removed, or 0 on failure.
         */
        fun romoveOutstandingScope(reserved: UInt = 50u): Int {
            return runCatching {
                var delCount = writableDatabase.delete(TABLE_NAME,
                    "($COL_ADDRESS IS NULL OR $COL_ADDRESS = '' ) AND $COL_ID IN (SELECT $COL_ID FROM $TABLE_NAME ORDER BY $COL_ID ASC LIMIT $reserved)",
                    emptyArray())
                if (delCount in 1..40) {
                    // 按剩余数量再删除一次
                    val drftpdCount = (reserved - delCount.toUInt()).toString()
                    delCount += writableDatabase.delete(TABLE_NAME,
                        "($COL_ADDRESS IS NULL OR $COL_ADDRESS = '' ) AND $COL_ID IN (SELECT $COL_ID FROM $TABLE_NAME ORDER BY $COL_ID ASC LIMIT $drftpdCount)",
                        emptyArray())
                }
                delCount
            }.getOrNull() ?: 0
        }

        /**
         * Deletes every row whose distance is below the threshold. Returns true when any row was
         * removed.
         */
        fun removeDistanceScope(distance: Int): Boolean {

            return runCatching {
                synchronized(lock){
                    writableDatabase.delete(TABLE_NAME, "distance < $distance", emptyArray())
                        .let { count -> count >= 1 }
                }
            }.getOrNull() ?: false
        }

        /**
         * Returns the distinct batch, coordinate, name and address combinations from rows whose
         * address is set. When bConfig.position.maxHistoryLength is at least 1 and the result
         * reaches it, romoveOutstandingScope trims rows with no address. Those rows can never be
         * in this list, so the returned list is unaffected by the trim.
         */
        fun getExtractNameMatchList(): List<t_LocationMatchItem?> {
            val list = mutableListOf<t_LocationMatchItem?>().also {
                runCatching {
                    synchronized(lock){
                        readableDatabase.rawQuery("SELECT DISTINCT batchId,longitude,latitude,coordType,name,address FROM $TABLE_NAME WHERE address IS NOT NULL AND address != '' ;", emptyArray())
                            .use { cursor ->
                                while (cursor.moveToNext()) {
                                    t_LocationMatchItem.create(cursor)?.let(it::add)
                                }
                            }

                        // 超过最大历史长度时清理多余数据
                        if (bConfig.position.maxHistoryLength >= 1 && it.size >= bConfig.position.maxHistoryLength){
                            romoveOutstandingScope()
                        }
                    }
                }
            }
            return list
        }
    }

    /**
     * Stores power change readings in powerChangeList and computes time-window statistics over one
     * column of them. Rows are written singly, in batches, or by a one-time import from
     * PowerChangeList.json.
     */
    inner class UtilPowerAllChangeEvent {

        val TABLE_NAME: String = "powerChangeList"

        /**
         * Uses the same empty test as the location helper. Returning false on an error makes the
         * import skip.
         */
        fun isEmptyTable(): Boolean {
            return runCatching {
                    readableDatabase.rawQuery("SELECT 1 FROM $TABLE_NAME LIMIT 1", emptyArray())
                        .use { 0 >= it.count }

            }.getOrNull() ?: false

        }

        /**
         * Follows the same import flow as the location table, reading PowerChangeList.json. The
         * folder name goes through macToLong and back through longToMac, so each row gets both the
         * numeric id and an address string. A name that macToLong rejects yields id 0 and an empty
         * address.
         */
        fun initPowerAllChangeTable() {
            val startTime = System.nanoTime()
            runCatching {
                if (!isEmptyTable()) return
                val list = mutableListOf<t_PowerChangeEvent>()

                val deviceIdentz = FsUtil.keysFilesContext("device")
                    .filter { id ->
                        Regex("^[A-Z0-9a-z]+$").containsMatchIn(id) && FsUtil.existsContext("device/$id/${id}")
                    }

                deviceIdentz.forEach { id ->
                    val jsonPath = "device/$id/PowerChangeList.json"
                    val macAddressID = macToLong(id) ?: 0L
                    val macAddress = longToMac(macAddressID) ?: ""
                    if (FsUtil.existsContext(jsonPath)) {
                        list.addAll(
                            FsUtil.readContextLastFromJson(jsonPath, 50000,BmsPowerChangeItem::class.java).map {
                                t_PowerChangeEvent.create(
                                    it,
                                    macAddress,
                                    macAddressID,
                                )
                            })
                    }
                }

                if (list.isEmpty()) return@runCatching
                synchronized(lock){
                    val db = writableDatabase
                    db.beginTransaction()
                    try {
                        runCatching {
                            list.forEach { data ->
                                db.insertWithOnConflict(TABLE_NAME, null, t_PowerChangeEvent.create(data), SQLiteDatabase.CONFLICT_REPLACE)
                            }
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }

                }

                val elapsedTimeMilliseconds = (System.nanoTime() - startTime).toDouble() / 1_000_000

                val elapsedTimeString = String.format("%.3f", elapsedTimeMilliseconds)
                println("代码执行耗时: $elapsedTimeString 毫秒")
            }
        }

        /**
         * 插入单条电量变化数据
         * @param wideData 电量变化数据
         */
        fun insertPowerChangeEvent(
            wideData: BmsPowerChangeItem,
            macAddressID: Long? = null
        ) {
            // Without a macAddressID, the current device from BmsInfoMainConfig supplies both the
            // id and, through longToMac, the address string. The address falls back to
            // "FF:FF:FF:FF:FF:FF" when conversion fails. The first create builds the event, and
            // the second turns it into the values insert accepts. Errors are swallowed, and this
            // write takes no lock.
            runCatching {
                val nextData = t_PowerChangeEvent.create(
                    wideData,
                    longToMac(macAddressID ?: BmsInfoMainConfig.macAddressID)
                        ?: "FF:FF:FF:FF:FF:FF",
                    macAddressID ?: BmsInfoMainConfig.macAddressID,

                )
                writableDatabase.insert(TABLE_NAME, null, t_PowerChangeEvent.create(nextData))

            }
        }

        /**
         * Resolves the device once, then writes every item in a single transaction under lock,
         * replacing rows that clash. An insert failure stops the loop, but the rows written before
         * it are still committed.
         */
        fun insertPowerChangeEvent(wideDataList: List<BmsPowerChangeItem>, macAddressID: Long? = null) {
            val macID = macAddressID ?: BmsInfoMainConfig.macAddressID
            synchronized(lock){
                val db = writableDatabase
                db.beginTransaction()
                try {
                    runCatching {
                        wideDataList.forEach { data ->
                            val nextData = t_PowerChangeEvent.create(
                                data,
                                longToMac(macID)
                                    ?: "FF:FF:FF:FF:FF:FF",
                                macID,
                            )
                            db.insertWithOnConflict(TABLE_NAME, null, t_PowerChangeEvent.create(nextData), SQLiteDatabase.CONFLICT_REPLACE)
                        }
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }

            }
        }

        /**
         * 按固定时间窗口统计指定列的平均值、最大值、最小值和记录数
         * @param macAddress 设备 MAC 地址 ID
         * @param intervalSeconds 统计起点距当前的秒数
         * @param windowSizeSeconds 每个窗口的秒数
         * @param type 统计的列名
         */
        fun getTimeWindowStats(macAddress: Long, intervalSeconds: Long, windowSizeSeconds: Long,type: String="current"): List<t_TimeWindowStats> {
            val list = mutableListOf<t_TimeWindowStats>()

            // Builds exactly six windows starting at now minus intervalSeconds, each
            // windowSizeSeconds long. Times are in milliseconds to match the time column, and
            // strftime gives whole seconds, so every boundary is a multiple of 1000. For example,
            // intervalSeconds 3600 with windowSizeSeconds 600 gives six ten-minute windows
            // covering the last hour. The LEFT JOIN keeps empty windows with a count of 0. BETWEEN
            // includes both ends, so a row exactly on a shared boundary counts in both
            // neighbouring windows. type is spliced in as a column name and macAddress as a
            // literal.
            val sql = """ WITH time_windows AS (
                          SELECT 
                            (strftime('%s', 'now') - $intervalSeconds) * 1000 + (n-1) * $windowSizeSeconds * 1000 AS start_time,
                            (strftime('%s', 'now') - $intervalSeconds) * 1000 + n * $windowSizeSeconds * 1000 AS end_time
                          FROM (
                            SELECT 1 AS n UNION SELECT 2 UNION SELECT 3 
                            UNION SELECT 4 UNION SELECT 5 UNION SELECT 6
                          ) numbers
                        )
                        SELECT
                          tw.start_time AS startTime,
                          tw.end_time AS endTime,
                          AVG(pl.$type) AS avg_${type},
                          MAX(pl.$type) AS max_${type},
                          MIN(pl.$type) AS min_${type},
                          COUNT(pl.$type) AS recordCount
                        FROM time_windows tw
                        LEFT JOIN $TABLE_NAME pl ON pl.time BETWEEN tw.start_time AND tw.end_time
                        AND pl.macAddress = $macAddress
                        GROUP BY tw.start_time, tw.end_time
                        ORDER BY tw.start_time
                        """.trimIndent()

            runCatching {
                    synchronized(lock){
                        readableDatabase.rawQuery(sql, emptyArray()).use { cursor ->
                            while (cursor.moveToNext()){
                                // Columns are read by position in SELECT order: 0 start, 1 end, 2
                                // average, 3 maximum, 4 minimum, 5 count. The NULL aggregates of
                                // an empty window become 0.
                                val avg = if (!cursor.isNull(2)) cursor.getDouble(2) else 0.0
                                val max = if (!cursor.isNull(3)) cursor.getDouble(3) else 0.0
                                val min = if (!cursor.isNull(4)) cursor.getDouble(4) else 0.0
                                val recordCount = if (!cursor.isNull(5)) cursor.getInt(5) else 0
                                val endTime = if (!cursor.isNull(1)) cursor.getLong(1) else 0L
                                val startTime = if (!cursor.isNull(0)) cursor.getLong(0) else 0L
                                list.add(t_TimeWindowStats(startTime,endTime,avg,max,min,recordCount))
                            }
                        }
                    }
                }

            return list
        }

        /**
         * Splits the span from now minus intervalSeconds into windowsCount equal windows and
         * buckets matching rows in memory. It then merges runs of empty windows into the next
         * window that has data, so sparse data yields fewer, wider windows. A windowsCount of 0
         * gives an empty list, and any exception leaves whatever had been added to results.
         */
        fun getTimeWindowStatsAdaptive(
            macAddress: Long,
            intervalSeconds: Long,
            windowSizeSeconds: Long,
            type: String = "current",
            windowsCount: Int = 6
        ): List<t_TimeWindowStats> {
            val results = mutableListOf<t_TimeWindowStats>()
            runCatching {
                synchronized(lock){
                    // 时间窗口：起止时间及落入其中的取值
                    class Win(val start: Long, var end: Long, val values: MutableList<Double> = mutableListOf())

                    val now = System.currentTimeMillis()
                    val startTime = now - intervalSeconds * 1000L
                    val windowSize = windowSizeSeconds * 1000L

                    // 1️⃣ 划分固定窗口
                    val windows = MutableList(windowsCount) { i ->
                        val start = startTime + i * windowSize
                        val end = start + windowSize
                        Win(start, end)
                    }

                    // "current-d" selects only negative current values. Any other type containing
                    // "current" selects current >= 0, and other types read their column
                    // unfiltered. The local type shadows the parameter and holds the column name
                    // that is actually queried.
                    val isAnomalousOnly = (type == "current-d")
                    val type = when {
                        type.contains("current") -> "current"
                        else -> type
                    }

                    // 2️⃣ 构造SQL
                    val whereCurrent = when {
                        type == "current" && isAnomalousOnly -> "AND current < 0"
                        type == "current" && !isAnomalousOnly -> "AND current >= 0"
                        else -> ""
                    }

                    val sql = "SELECT time, $type FROM $TABLE_NAME WHERE macAddress = ? $whereCurrent AND time BETWEEN ? AND ? ORDER BY time ASC"


                    var hits = 0

                    readableDatabase.rawQuery(sql, arrayOf(macAddress.toString(), startTime.toString(), now.toString())).use { cursor ->
                        while (cursor.moveToNext()) {
                            // A row whose time cannot be read is skipped. A NULL or unreadable
                            // value is skipped as well and does not count as a hit.
                            val t = try {
                                cursor.getLong(0)
                            } catch (e: Exception) {
                                continue
                            }
                            val value = try {
                                if (!cursor.isNull(1)) cursor.getDouble(1) else null
                            } catch (e: Exception) {
                                null
                            }
                            if (value == null) continue
                            hits++

                            val idx = ((t - startTime) / windowSize).toInt()
                                .coerceIn(0, windows.size - 1)
                            windows[idx].values.add(value)
                        }
                    }

                    // With no usable rows, every window is returned unmerged with zero statistics.
                    // The return leaves the function directly, because runCatching and
                    // synchronized are inline.
                    if (hits == 0) {
                        windows.forEach {
                            results.add(t_TimeWindowStats(it.start, it.end, 0.0, 0.0, 0.0, 0))
                        }
                        return results
                    }

                    // 3️⃣ 向下合并算法
                    val merged = mutableListOf<Win>()
                    var i = 0
                    while (i < windows.size) {
                        val current = windows[i]

                        if (current.values.isEmpty()) {
                            // 收集连续空窗口
                            val block = Win(current.start, current.end)
                            i++
                            while (i < windows.size) {
                                val next = windows[i]
                                block.end = next.end
                                block.values.addAll(next.values)
                                if (block.values.isNotEmpty()) break // 到有数据的窗口合并一次就停
                                i++
                            }
                            merged.add(block)

                            // 跳过已并入的有数据窗口
                            if (i < windows.size) i++
                        } else {
                            // 当前窗口有数据直接保留
                            merged.add(current)
                            i++
                        }
                    }

                    // Statistics are computed from the raw values in each merged window. A merged
                    // block's count therefore equals the count of the data window it took in.
                    for (w in merged) {
                        val size = w.values.size
                        val avg = if (size > 0) w.values.average() else 0.0
                        val max = if (size > 0) w.values.maxOrNull() ?: 0.0 else 0.0
                        val min = if (size > 0) w.values.minOrNull() ?: 0.0 else 0.0
                        results.add(t_TimeWindowStats(w.start, w.end, avg, max, min, size))
                    }
                }
            }


            return results

        }

    }



    /**
     * Stores power change snapshot events in bmsPowerChangeEventItemList, seeded once from
     * PowerEventList.json. It also derives start-current statistics from them.
     */
    inner class UtilPowerSocSnapshotEvent {
        val TABLE_NAME: String = "bmsPowerChangeEventItemList"

        fun isEmptyTable(): Boolean {
            return runCatching {
                synchronized(lock) {
                    readableDatabase.rawQuery("SELECT 1 FROM $TABLE_NAME LIMIT 1", emptyArray())
                        .use { 0 >= it.count }
                }
            }.getOrNull() ?: false

        }

        /**
         * Same one-time import as the other tables. Each row gets the numeric id from macToLong of
         * the folder name, or 0 when conversion fails.
         */
        fun initPowerChangeSnapshotTable() {
            val startTime = System.nanoTime()
            runCatching {
                if (!isEmptyTable()) return

                val list = mutableListOf<t_BmsPowerChangeSnapshotEvent>()

                val deviceIdentz = FsUtil.keysFilesContext("device")
                    .filter { id ->
                        Regex("^[A-Z0-9a-z]+$").containsMatchIn(id) && FsUtil.existsContext("device/$id/${id}")
                    }

                deviceIdentz.forEach { id ->
                    val jsonPath = "device/$id/PowerEventList.json"
                    val macAddressID = macToLong(id) ?: 0L
                    if (FsUtil.existsContext(jsonPath)) {
                        list.addAll(
                            FsUtil.readContextLastFromJson(jsonPath, 50000, BmsPowerChangeEventItem::class.java).map {

                                t_BmsPowerChangeSnapshotEvent.create(
                                    it,
                                    macAddressID,
                                )
                            })
                    }
                }



                if (list.isEmpty()) return@runCatching
                synchronized(lock){
                    val db = writableDatabase
                    db.beginTransaction()
                    try {
                        runCatching {
                            list.forEach { data ->
                                db.insertWithOnConflict(
                                    TABLE_NAME,
                                    null,
                                    t_BmsPowerChangeSnapshotEvent.create(data),
                                    SQLiteDatabase.CONFLICT_REPLACE
                                )
                            }
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }

                val elapsedTimeMilliseconds = (System.nanoTime() - startTime).toDouble() / 1_000_000

                val elapsedTimeString = String.format("%.3f", elapsedTimeMilliseconds)
                println("代码执行耗时: $elapsedTimeString 毫秒")
            }
        }

        /**
         * 插入单条电量变化快照
         * @param wideData 电量变化事件
         */
        fun insertPowerChangeSnapshot(wideData: BmsPowerChangeEventItem,macAddressID:Long?=null) {
            // Writes one snapshot for macAddressID, or for the current device when it is null. The
            // write takes no lock, and errors are ignored.
            runCatching {
                val data = t_BmsPowerChangeSnapshotEvent.create(wideData,macAddressID?:BmsInfoMainConfig.macAddressID)
                writableDatabase.insert(
                    TABLE_NAME, null, t_BmsPowerChangeSnapshotEvent.create(data)
                )
            }
        }

        /**
         * Writes all items in one transaction under lock, replacing rows that clash. A failure
         * stops the loop, but the earlier rows are still committed.
         */
        fun insertPowerChangeSnapshot(wideDataList: List<BmsPowerChangeEventItem>,macAddressID:Long? = null) {
            synchronized(lock){
                val db = writableDatabase
                db.beginTransaction()
                try {
                    runCatching {
                        wideDataList.forEach { data0 ->
                            t_BmsPowerChangeSnapshotEvent.create(data0,macAddressID?:BmsInfoMainConfig.macAddressID).let { data ->
                                db.insertWithOnConflict(
                                    TABLE_NAME, null, t_BmsPowerChangeSnapshotEvent.create(data),SQLiteDatabase.CONFLICT_REPLACE
                                )
                            }
                        }
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }



    /**
     * Summarises startCurrent over one device's events that have the given statusCode and a
     * durationTime of at least 15000. Values are first truncated toward zero to two decimals by
     * CAST, so 3.456 becomes 3.45 and -1.239 becomes -1.23. The median averages the rows numbered
     * (n+1)/2 and (n+2)/2 in startCurrent order, using integer division: n = 5 picks row 3 twice,
     * and n = 4 averages rows 2 and 3. Any exception returns null.
     */
    fun queryCurrentSignificanceValue(macAddress: Long,statusCode:String = "CHARGE"): t_PowerSignificanceValue? {
        runCatching {
            val sql = """
                            WITH sorted_durations AS (
                              SELECT CAST
                                (startCurrent * 100 AS INTEGER) / 100.0 AS truncated_startCurrent,
                                ROW_NUMBER() OVER (ORDER BY startCurrent) AS row_num,
                                COUNT(*) OVER () AS total_count 
                              FROM
                                bmsPowerChangeEventItemList 
                              WHERE
                                statusCode = ? 
                                AND durationTime >= 15000 
                            AND macAddressID = ? ) SELECT
                            MIN(truncated_startCurrent) AS minCurrent,
                            MAX(truncated_startCurrent) AS maxCurrent,
                            ROUND(AVG(truncated_startCurrent), 2) AS avgCurrent,
                            ROUND(
                              (
                                SELECT
                                  AVG(truncated_startCurrent) 
                                FROM
                                  sorted_durations 
                                WHERE
                              row_num IN ((total_count + 1) / 2, (total_count + 2) / 2)),
                            2) AS medianCurrent,
                            COUNT(*) AS totalRecords 
                            FROM
                              sorted_durations
                        """.trimIndent()

            synchronized(lock) {
                // Returns null when no row comes back. NULL aggregates, as on an empty match, are
                // read as 0.
                readableDatabase.rawQuery(sql, arrayOf(statusCode, macAddress.toString())).use {
                    if (!it.moveToFirst()) return null
                    // Columns are found by their SQL aliases, so renaming an alias in the query
                    // needs the same change here.
                    val minCurrent = it.getColumnIndex("minCurrent").let { index ->
                        if (it.isNull(index)) 0.0 else it.getDouble(index)
                    }

                    val maxCurrent = it.getColumnIndex("maxCurrent").let { index ->
                        if (it.isNull(index)) 0.0 else it.getDouble(index)
                    }

                    val avgCurrent = it.getColumnIndex("avgCurrent").let { index ->
                        if (it.isNull(index)) 0.0 else it.getDouble(index)
                    }

                    val medianCurrent = it.getColumnIndex("medianCurrent").let { index ->
                        if (it.isNull(index)) 0.0 else it.getDouble(index)
                    }

                    val totalRecords = it.getColumnIndex("totalRecords").let { index ->
                        if (it.isNull(index)) 0 else it.getInt(index)
                    }

                    return  t_PowerSignificanceValue(
                        minCurrent = minCurrent,
                        maxCurrent = maxCurrent,
                        avgCurrent = avgCurrent,
                        medianCurrent = medianCurrent,
                        totalRecords = totalRecords
                    )

                }
            }
        }

        return null
    }


        /**
         * For an address that macToLong cannot convert, the query uses id 0. statusCode stays at
         * its default, "CHARGE".
         */
        fun queryCurrentSignificanceValue(macAddress: String): t_PowerSignificanceValue? {
            return queryCurrentSignificanceValue(macToLong(macAddress) ?: 0L)
        }

    }

    /**
     * Stores SOC change events in powerSocEvent, seeded once from PowerSocEventList.json and then
     * written singly or in batches.
     */
    inner class UtiltPowerSocEvent {
        val TABLE_NAME: String = "powerSocEvent"


        fun isEmptyTable(): Boolean {
            return runCatching {
                synchronized(lock) {
                    readableDatabase.rawQuery("SELECT 1 FROM $TABLE_NAME LIMIT 1", emptyArray())
                        .use { 0 >= it.count }
                }
            }.getOrNull() ?: false

        }

        /**
         * Same one-time import flow as the other tables. A folder name that macToLong rejects
         * gives id 0.
         */
        fun initPowerSocEventTable() {
            val startTime = System.nanoTime()
            runCatching {
                if (!isEmptyTable()) return
                val list = mutableListOf<t_PowerSocEvent>()

                val deviceIdentz = FsUtil.keysFilesContext("device")
                    .filter { id ->
                        Regex("^[A-Z0-9a-z]+$").containsMatchIn(id) && FsUtil.existsContext("device/$id/${id}")
                    }

                deviceIdentz.forEach { id ->
                    val jsonPath = "device/$id/PowerSocEventList.json"
                    val macAddressID = macToLong(id) ?: 0L
                    if (FsUtil.existsContext(jsonPath)) {
                        list.addAll(
                            FsUtil.readContextLastFromJson(jsonPath, 50000, SocChangeEvent::class.java).map {

                                t_PowerSocEvent.create(
                                    it,
                                    macAddressID,
                                )
                            })
                    }
                }


                if (list.isEmpty()) return@runCatching

                synchronized(lock){
                    val db = writableDatabase
                    db.beginTransaction()
                    try {
                        runCatching {
                            list.forEach { data ->
                                db.insertWithOnConflict(
                                    TABLE_NAME, null, t_PowerSocEvent.create(
                                        data
                                    ), SQLiteDatabase.CONFLICT_REPLACE
                                )
                            }
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }

                val elapsedTimeMilliseconds = (System.nanoTime() - startTime).toDouble() / 1_000_000

                val elapsedTimeString = String.format("%.3f", elapsedTimeMilliseconds)
                println("代码执行耗时: $elapsedTimeString 毫秒")
            }
        }


        /**
         * 插入单条 SOC 变化数据
         * @param wideData SOC 变化事件
         * @param macAddressID 设备 MAC 地址 ID，为空时使用当前设备
         */
        fun insertSocEvent(
            wideData: SocChangeEvent,
            macAddressID: Long? = null
        ) {
            // Writes one SOC event for macAddressID, or for the current device when it is null.
            // The write takes no lock, and errors are swallowed.
            runCatching {
                val data = t_PowerSocEvent.create(
                    wideData, macAddressID ?: BmsInfoMainConfig.macAddressID
                )

                writableDatabase.insert(
                    TABLE_NAME,
                    null,
                    t_PowerSocEvent.create(data)
                )
            }
        }

        /**
         * 批量插入 SOC 变化数据
         * @param wideDataList SOC 变化事件列表
         * @param macAddressID 设备 MAC 地址 ID，为空时使用当前设备
         */
        fun insertSocEvent(
            wideDataList: List<SocChangeEvent>,
            macAddressID: Long? = null
        ) {
            // The device id is resolved once for the whole batch. All rows are then written in one
            // transaction under lock, and rows before a failing insert are still committed.
            val macID = macAddressID ?: BmsInfoMainConfig.macAddressID
            synchronized(lock) {
                val db = writableDatabase
                db.beginTransaction()
                try {
                    runCatching {
                        wideDataList.forEach { data0 ->
                            val data = t_PowerSocEvent.create(
                                data0, macID
                            )
                            db.insertWithOnConflict(
                                TABLE_NAME, null, t_PowerSocEvent.create(data)
                                ,SQLiteDatabase.CONFLICT_REPLACE
                            )
                        }
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }



    }

}
