/*
 * Holds process-wide app state as a singleton: most flags and timestamps are wrapped in atomics so
 * several threads can read and set them, plus a table of location match items that is loaded
 * lazily from the database. The first call to getExtractLocationName triggers that database load,
 * then compares each stored point against the given position.
 */
package com.cytador.kkbms.assistant

import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationMatchItem
import com.cytador.kkbms.assistant.util.Location.wgs84ToGcj02
import com.cytador.kkbms.assistant.util.round
import com.tencent.map.geolocation.TencentLocationUtils
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object Config {


    /**
     * 这个程序启动的时间
     * 时间戳
     * */
    val processStartTime = System.currentTimeMillis()


    /**
     * 识别用户在 设置 页面
     * */
    var userInSettings = AtomicBoolean(false)


    /**
     * 按 batchId 索引的位置名称匹配项
     * */
    val locationExtractNameMatchList: Lazy<Map<Long, t_LocationMatchItem>> = lazy {
        run {
            // Null rows are dropped, and the map is keyed by batchId, so when two rows share a
            // batchId the later row in the query result replaces the earlier one.
            return@lazy mutableMapOf<Long, t_LocationMatchItem>().also {
                bPowerDbHelper.locationEvent.getExtractNameMatchList().filterNotNull().forEach { i ->
                    it[i.batchId] = i
                }
            }
        }
    }

    /**
     * 返回距离在 0.1 到 distanceMax 之间的第一个匹配位置
     * */
    fun getExtractLocationName(
        longitude: Double, latitude: Double, distanceMax: Double = 50.0
    ): t_LocationMatchItem? {
        // Iteration follows insertion order, because mutableMapOf builds a LinkedHashMap, so the
        // first stored item within range is returned, not the nearest one.
        locationExtractNameMatchList.value.forEach { (commentItemId, commentLocation) ->
            var matchLongitude = commentLocation.longitude
            var matchLatitude = commentLocation.latitude
            // Stored points marked WGS84 are converted to GCJ-02 before measuring, and any other
            // coordType is used unchanged; the returned pair is read as (latitude, longitude).
            if (commentLocation.coordType == "WGS84") {
                wgs84ToGcj02(commentLocation.latitude, commentLocation.longitude).apply {
                    matchLatitude = first
                    matchLongitude = second
                }
            }
            TencentLocationUtils.distanceBetween(latitude, longitude, matchLatitude, matchLongitude).round(2)
                .apply {
                    // With the default distanceMax of 50, a rounded distance of 12.34 matches,
                    // while 0.05 (practically the same spot) or 50.01 is skipped.
                    if (distanceMax >= this && this >= 0.1) {
                        return commentLocation
                    }
                }
        }
        return null
    }


    /**
     * 状态刷新权限
     * */
    var appUIRefreshPermission = AtomicBoolean(true)

    /**
     * 是否可以写入到nfc卡
     * */
    var writeToNfcNow: AtomicBoolean = AtomicBoolean(false)

    /**
     * 应用最后一次进入后台的时间戳
     * */
    var lastAppBackTime = AtomicLong(0)

    /**
     * 应用最后一次回到前台的时间戳
     * */
    var lastAppForegroundTime = AtomicLong(0)

    /**
     * 应用是否在前台
     * */
    var appForeground = AtomicBoolean(true)


    /**
     * 确保蓝牙权限
     * */
    var isEnsureBluetoothPermissions = AtomicBoolean(true)


    /**
     * 键值对存储
     * */
    var gattListValue = mutableMapOf<String, String>()


    /**
     * app名称
     * */
    var appName = "BMS助手"
}
