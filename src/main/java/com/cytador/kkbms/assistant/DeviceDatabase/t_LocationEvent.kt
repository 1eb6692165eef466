/*
 * Maps location events between the locationEventList SQLite table and Kotlin objects, and measures
 * distances between points. Rows come in through create(cursor). LocationData becomes an unsaved
 * event through create(lo, macAddress). Events go back out as ContentValues, either whole for
 * inserts or field by field for updates. Every write path passes coordinates through round with
 * five places and distance with two, and stores the MAC both as text and in the numeric
 * macAddressID column. All the distanceBetween overloads apply one rule: a point goes through
 * wgs84ToGcj02 only when it is WGS84 and the other point is not, and
 * TencentLocationUtils.distanceBetween then gives metres, rounded to two places.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

import android.content.ContentValues
import android.database.Cursor
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.LocationData
import com.cytador.kkbms.assistant.util.Location.wgs84ToGcj02
import com.cytador.kkbms.assistant.util.longToMac
import com.cytador.kkbms.assistant.util.macToLong
import com.cytador.kkbms.assistant.util.round
import com.tencent.map.geolocation.TencentLocationUtils

/**
 * 位置事件表
 */
data class t_LocationEvent(
    val id: Int = -1,                   // 主键，-1表示未保存到数据库
    var address: String,                // 地址描述
    val batchId: Long,                  // 事件批次ID
    var coordType: String,              // 坐标系类型（WGS84/GCJ02）
    val distance: Double,               // 移动距离（米）
    var latitude: Double,               // 纬度
    var longitude: Double,              // 经度
    var name: String,                   // 位置名称
    val soc: Int,                       // 电池电量
    val time: Long,                     // 事件发生时间（毫秒时间戳）
    val type: String,                   // 地址来源类型
    val macAddress: String,             // MAC地址（BMS硬件标识符）
    val speed: Float                    // 当前速度
) {
    // ==================== Companion Object ====================

    companion object {
        /**
         * Used both as the table name in CREATE_SQL_COMMAND and as the prefix of each index name
         * in IDX_LIST, so renaming it also renames the indexes that the IF NOT EXISTS statements
         * create.
         */
        const val TABLE_NAME = "locationEventList"

        // 字段名常量（按逻辑分组）
        const val COL_ID = "id"
        const val COL_NAME = "name"
        const val COL_ADDRESS = "address"
        const val COL_LAT = "latitude"
        const val COL_LON = "longitude"
        const val COL_TYPE = "type"
        const val COL_SOC = "soc"
        const val COL_TIME = "time"
        const val COL_MAC = "macAddress"
        /**
         * Holds the MAC in the numeric form produced by macToLong. It is the only MAC column that
         * create(cursor) reads back; the text COL_MAC column is written but never read in this
         * class.
         */
        const val COL_MAC_ID = "macAddressID"
        const val COL_SPEED = "speed"
        const val COL_DISTANCE = "distance"
        const val COL_COORD = "coordType"
        const val COL_BATCH = "batchId"

        // 建表SQL命令
        val CREATE_SQL_COMMAND = """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
              ${COL_ID} INTEGER PRIMARY KEY AUTOINCREMENT,
              ${COL_ADDRESS} TEXT,
              ${COL_BATCH} INTEGER,
              ${COL_COORD} TEXT,
              ${COL_DISTANCE} REAL,
              ${COL_LAT} REAL,
              ${COL_LON} REAL,
              ${COL_NAME} TEXT,
              ${COL_SOC} INTEGER,
              ${COL_TIME} INTEGER,
              ${COL_TYPE} TEXT,
              ${COL_MAC} TEXT,
              ${COL_SPEED} REAL,
              ${COL_MAC_ID} INTEGER NOT NULL
            );
        """.trimIndent()

        // 索引创建SQL
        val IDX_LIST = listOf(
            "CREATE INDEX IF NOT EXISTS idx_${TABLE_NAME}_time ON ${TABLE_NAME}(${COL_TIME} DESC)",
            "CREATE INDEX IF NOT EXISTS idx_${TABLE_NAME}_batch ON ${TABLE_NAME}(${COL_BATCH})",
            "CREATE INDEX IF NOT EXISTS idx_${TABLE_NAME}_mac ON ${TABLE_NAME}(${COL_MAC_ID})"
        )

        // ==================== create() 方法（从数据库Cursor创建对象）====================

        /**
         * 从数据库Cursor创建t_LocationEvent对象
         *
         * @param cursor 查询结果游标
         * @return t_LocationEvent? 解析成功返回对象，失败返回null
         */
        fun create(cursor: Cursor): t_LocationEvent? = with(cursor) {
            // getColumnIndexOrThrow makes a cursor without an id column fail with an exception.
            // The other columns go through the OrNull getters and the fallbacks below.
            val id = getInt(getColumnIndexOrThrow(COL_ID))
            val address = getStringOrNull(COL_ADDRESS) ?: ""
            // A row with no batchId, latitude or longitude yields null for the whole object. Every
            // other column falls back to a default, such as an empty address, coordType GCJ02 or
            // soc 0.
            val batchId = getLongOrNull(COL_BATCH) ?: return null
            val coordType = getStringOrNull(COL_COORD) ?: "GCJ02"
            val distance = getDoubleOrNull(COL_DISTANCE) ?: 0.0
            val latitude = getDoubleOrNull(COL_LAT) ?: return null
            val longitude = getDoubleOrNull(COL_LON) ?: return null
            val name = getStringOrNull(COL_NAME) ?: "神秘地点"
            val soc = getIntOrNull(COL_SOC) ?: 0
            // A null time is replaced with the current clock on every read, so the same stored row
            // can come back with a different time each time it is read.
            val time = getLongOrNull(COL_TIME) ?: System.currentTimeMillis()
            val type = getStringOrNull(COL_TYPE) ?: "amap"
            // MAC 地址由数值形式的 macAddressID 列还原
            val macAddress = longToMac(getLongOrNull(COL_MAC_ID) ?: 0L) ?: ""
            // Speed is read as a Double and narrowed to Float in the constructor call below, to
            // match the Float field.
            val speed = getDoubleOrNull(COL_SPEED) ?: 0.0

            // The arguments are positional and follow the order of the constructor's properties.
            // Reordering those properties would silently swap values of the same type, for example
            // latitude and longitude, or address and name.
            t_LocationEvent(
                id, address, batchId, coordType, distance,
                latitude, longitude, name, soc, time, type,
                macAddress, speed.toFloat()
            )
        }

        // ==================== 创建ContentValues的方法 ====================

        /**
         * 从 t_LocationEvent 对象创建 ContentValues（数据库插入用）
         *
         * @param local t_LocationEvent对象
         * @return ContentValues 包含所有字段的ContentValues对象
         */
        fun create(local: t_LocationEvent): ContentValues {
            // The id column is left out, so SQLite assigns it through AUTOINCREMENT and the -1 of
            // an unsaved event is never written.
            val values = ContentValues()
            values.put(COL_ADDRESS, local.address)
            values.put(COL_BATCH, local.batchId)
            // Values are rounded again at write time with the same places that create(lo) uses, 2
            // for distance and 5 for coordinates. Events built directly through the constructor
            // are therefore stored the same way. Speed is written here without rounding.
            values.put(COL_DISTANCE, round(local.distance, 2))
            values.put(COL_LAT, round(local.latitude, 5))
            values.put(COL_TIME, local.time)
            values.put(COL_LON, round(local.longitude, 5))
            values.put(COL_NAME, local.name)
            values.put(COL_SOC, local.soc)
            values.put(COL_COORD, local.coordType)
            values.put(COL_TYPE, local.type)
            values.put(COL_MAC, local.macAddress)
            values.put(COL_SPEED, local.speed)
            // macAddressID is NOT NULL in the table. getMacAddressID returns 0 when macToLong
            // gives null, so a MAC that cannot be parsed is stored as 0, while its raw text still
            // goes into COL_MAC.
            values.put(COL_MAC_ID, local.getMacAddressID())
            return values
        }

        /**
         * 从 LocationData 对象创建 t_LocationEvent 对象
         *
         * @param lo LocationData对象
         * @param macAddress MAC地址（可选，默认使用BmsInfoMainConfig）
         * @return t_LocationEvent 新建的事件对象
         */
        fun create(lo: LocationData, macAddress: String? = null): t_LocationEvent {
            // id -1 marks the event as not yet stored, and create(local) never writes the id, so
            // an insert lets the database number it. A null macAddress falls back to
            // BmsInfoMainConfig.macAddress as it stands at call time.
            val event = t_LocationEvent(
                -1,
                lo.address,
                lo.batchId,
                lo.coordType,
                round(lo.distance, 2),
                round(lo.latitude, 5),
                round(lo.longitude, 5),
                lo.name,
                lo.soc,
                lo.time,
                lo.type,
                macAddress ?: (BmsInfoMainConfig.macAddress),
                round(lo.speed, 2).toFloat()
            )
            return event
        }

        /**
         * 从可选参数创建ContentValues（数据库更新用）
         *
         * 用于部分字段更新，不设置的参数将被忽略
         */
        fun create(
            id: Int? = null,
            address: String? = null,
            batchId: Int? = null,
            coordType: String? = null,
            distance: Double? = null,
            latitude: Double? = null,
            longitude: Double? = null,
            name: String? = null,
            soc: Int? = null,
            time: Long? = null,
            type: String? = null,
            macAddress: String? = null,
            speed: Float? = null
        ): ContentValues = ContentValues().apply {
            // Each value is put only when it is non-null. For example, a call with only name = "x"
            // yields ContentValues holding just the name column, and an update made with it leaves
            // every other column untouched.
            id?.let { put(COL_ID, it) }
            address?.let { put(COL_ADDRESS, it) }
            batchId?.let { put(COL_BATCH, it) }
            coordType?.let { put(COL_COORD, it) }
            // Numeric fields get the same rounding as full inserts, 2 places for distance and 5
            // for coordinates, so partial updates store values at the same precision.
            distance?.let { put(COL_DISTANCE, round(it, 2)) }
            latitude?.let { put(COL_LAT, round(it, 5)) }
            longitude?.let { put(COL_LON, round(it, 5)) }
            name?.let { put(COL_NAME, it) }
            soc?.let { put(COL_SOC, it) }
            time?.let { put(COL_TIME, it) }
            type?.let { put(COL_TYPE, it) }
            macAddress?.let {
                // Both MAC columns are set together so the numeric and text forms stay in step.
                // Setting only one would leave create(cursor), which reads the numeric column,
                // disagreeing with the stored text.
                put(COL_MAC_ID, macToLong(it))
                put(COL_MAC, macAddress)
            }
            speed?.let { put(COL_SPEED, it) }
        }

        // ==================== 距离计算方法（支持多类型重载）====================

        /**
         * 计算两个 LocationData 之间的距离（米）
         *
         * @param location 位置1
         * @param lo2 位置2
         * @return Double 距离（米），保留两位小数
         */
        fun distanceBetween(location: LocationData, lo2: LocationData): Double {
            // The coordinates are copied into mutable locals because the conversion below may
            // replace one side's pair. The fields of the objects passed in are never changed.
            var fromLatitude = location.latitude
            var fromLongitude = location.longitude

            var toLatitude = lo2.latitude
            var toLongitude = lo2.longitude

            // Conversion happens only when exactly one side is WGS84. With A in WGS84 and B in
            // GCJ02, only A is moved; when both are WGS84, or neither is, both are measured as
            // given. The check is an exact string match, so any other value, even lowercase wgs84,
            // counts as non-WGS84.
            if (location.coordType == "WGS84" && lo2.coordType != "WGS84")
                wgs84ToGcj02(location.latitude, location.longitude)
                    .apply {
                        fromLatitude = first
                        fromLongitude = second
                    }
            if (lo2.coordType == "WGS84" && location.coordType != "WGS84")
                wgs84ToGcj02(lo2.latitude, lo2.longitude)
                    .apply {
                        toLatitude = first
                        toLongitude = second
                    }
            // TencentLocationUtils.distanceBetween takes each point's latitude before its
            // longitude, and its result in metres is rounded to two places.
            return round(
                TencentLocationUtils.distanceBetween(
                    fromLatitude, fromLongitude, toLatitude, toLongitude
                ), 2)
        }

        /**
         * 计算两个 t_LocationEvent 之间的距离（米）
         *
         * @param location 位置1
         * @param lo2 位置2
         * @return Double 距离（米），保留两位小数
         */
        fun distanceBetween(location: t_LocationEvent, lo2: t_LocationEvent): Double {
            // Same steps as the LocationData pair overload, applied to stored events. Any change
            // to the conversion rule has to be repeated in every overload that carries its own
            // copy of this logic.
            var fromLatitude = location.latitude
            var fromLongitude = location.longitude

            var toLatitude = lo2.latitude
            var toLongitude = lo2.longitude

            if (location.coordType == "WGS84" && lo2.coordType != "WGS84")
                wgs84ToGcj02(location.latitude, location.longitude)
                    .apply {
                        fromLatitude = first
                        fromLongitude = second
                    }
            if (lo2.coordType == "WGS84" && location.coordType != "WGS84")
                wgs84ToGcj02(lo2.latitude, lo2.longitude)
                    .apply {
                        toLatitude = first
                        toLongitude = second
                    }
            return round(
                TencentLocationUtils.distanceBetween(
                    fromLatitude, fromLongitude, toLatitude, toLongitude
                ), 2)
        }

        /**
         * 计算 t_LocationEvent 与 LocationData 之间的距离（米）
         *
         * @param location t_LocationEvent对象
         * @param lo2 LocationData对象
         * @return Double 距离（米），保留两位小数
         */
        fun distanceBetween(location: t_LocationEvent, lo2: LocationData): Double {
            // Mixed overload for a stored event against fresh LocationData. The reverse argument
            // order delegates here.
            var fromLatitude = location.latitude
            var fromLongitude = location.longitude

            var toLatitude = lo2.latitude
            var toLongitude = lo2.longitude

            if (location.coordType == "WGS84" && lo2.coordType != "WGS84")
                wgs84ToGcj02(location.latitude, location.longitude)
                    .apply {
                        fromLatitude = first
                        fromLongitude = second
                    }
            if (lo2.coordType == "WGS84" && location.coordType != "WGS84")
                wgs84ToGcj02(lo2.latitude, lo2.longitude)
                    .apply {
                        toLatitude = first
                        toLongitude = second
                    }
            return round(
                TencentLocationUtils.distanceBetween(
                    fromLatitude, fromLongitude, toLatitude, toLongitude
                ), 2)
        }

        /**
         * 计算 LocationData 与 t_LocationEvent 之间的距离（米）
         *
         * @param location LocationData对象
         * @param lo2 t_LocationEvent对象
         * @return Double 距离（米），保留两位小数
         */
        fun distanceBetween(location: LocationData, lo2: t_LocationEvent): Double {
            // Swaps the arguments into the overload that takes t_LocationEvent first. Both sides
            // are converted by the same rule, so the swap changes only which point is treated as
            // the start.
            return distanceBetween(lo2, location)
        }

        /**
         * 计算两个坐标点之间的距离（米）
         *
         * @param longitude1 起点经度
         * @param latitude1 起点纬度
         * @param coordType1 起点坐标系类型
         * @param longitude2 终点经度
         * @param latitude2 终点纬度
         * @param coordType2 终点坐标系类型
         * @return Double 距离（米），保留两位小数
         */
        fun distanceBetween(
            longitude1: Double,
            latitude1: Double,
            coordType1: String,
            longitude2: Double,
            latitude2: Double,
            coordType2: String
        ): Double {
            // The parameters come longitude first, but wgs84ToGcj02 and the distance call take
            // latitude first, so these locals restore latitude-first order.
            var fromLatitude = latitude1
            var fromLongitude = longitude1

            var toLatitude = latitude2
            var toLongitude = longitude2
            // At this point the from-locals still hold the inputs, so this converts latitude1 and
            // longitude1 themselves.
            if (coordType1 == "WGS84" && coordType2 != "WGS84")
                wgs84ToGcj02(fromLatitude, fromLongitude)
                    .apply {
                        fromLatitude = first
                        fromLongitude = second
                    }
            if (coordType2 == "WGS84" && coordType1 != "WGS84")
                wgs84ToGcj02(toLatitude, toLongitude)
                    .apply {
                        toLatitude = first
                        toLongitude = second
                    }
            return round(
                TencentLocationUtils.distanceBetween(
                    fromLatitude, fromLongitude, toLatitude, toLongitude
                ), 2)
        }

        /**
         * 计算 LocationData 与 t_LocationMatchItem 之间的距离（米）
         *
         * @param location LocationData对象
         * @param location2 t_LocationMatchItem对象
         * @return Double 距离（米），保留两位小数
         */
        fun distanceBetween(location: LocationData, location2: t_LocationMatchItem): Double {
            // The fields are passed longitude first, matching the parameter order of the
            // six-argument overload, which is the reverse of the latitude-first order used
            // internally.
            return distanceBetween(
                location.longitude, location.latitude, location.coordType,
                location2.longitude, location2.latitude, location2.coordType
            )
        }

        /**
         * 计算 t_LocationEvent 与 t_LocationMatchItem 之间的距离（米）
         *
         * @param location t_LocationEvent对象
         * @param location2 t_LocationMatchItem对象
         * @return Double 距离（米），保留两位小数
         */
        fun distanceBetween(location: t_LocationEvent, location2: t_LocationMatchItem): Double {
            // Same as the LocationData variant, with a stored event as the first point.
            return distanceBetween(
                location.longitude, location.latitude, location.coordType,
                location2.longitude, location2.latitude, location2.coordType
            )
        }
    }

    // ==================== 成员函数 ====================

    /**
     * 获取 MAC 地址的长整型标识符
     *
     * @return Long 解析成功返回长整型ID，失败返回0
     */
    fun getMacAddressID(): Long = macToLong(macAddress) ?: 0L

    /**
     * 计算当前事件与另一个 LocationData 之间的距离（米）
     *
     * @param location LocationData对象
     * @return Double 距离（米），保留两位小数
     */
    fun distanceBetween(location: LocationData): Double = distanceBetween(this, location)

    /**
     * 计算当前事件与另一个 t_LocationEvent 之间的距离（米）
     *
     * @param location t_LocationEvent对象
     * @return Double 距离（米），保留两位小数
     */
    fun distanceBetween(location: t_LocationEvent): Double = distanceBetween(this, location)

    /**
     * 计算当前事件与 t_LocationMatchItem 之间的距离（米）
     *
     * @param location t_LocationMatchItem对象
     * @return Double 距离（米），保留两位小数
     */
    fun distanceBetween(location: t_LocationMatchItem): Double = distanceBetween(this, location)
}
