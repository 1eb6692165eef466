/*
 * Gets a device position from one of three sources (the platform GPS provider, the Tencent LBS SDK
 * or the AMap SDK) and also reads the cells reported by TelephonyManager. Each location request
 * takes a batch id. The Tencent and AMap paths keep per-instance AtomicLong markers so that a
 * batch id is acted on once, and every request carries its own AtomicBoolean so that at most one
 * fix per call is stored. An accepted fix updates the shared bConfig.position state (per-source
 * reference point, name, address, last time), is handed to launchInIOThread for insertion into the
 * location-event table, and is passed to the optional callback. Cell reading turns the platform's
 * Int.MAX_VALUE "unavailable" value into null and uses reflection for signal strength and NR
 * cells, so an unreadable part becomes null rather than an error.
 */
package com.cytador.kkbms.assistant.util.Location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.ActivityCompat

import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.location.CoordinateConverter
import com.amap.api.location.DPoint
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.Config
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.LocationData
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.mLocationClient
import com.cytador.kkbms.assistant.mLocationManager
import com.cytador.kkbms.assistant.mLocationOption
import com.cytador.kkbms.assistant.util.launchInIOThread
import com.cytador.kkbms.assistant.util.round
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationRequest
import com.tencent.map.geolocation.TencentLocationUtils

import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds the Context used to reach system services, plus the batch markers and the pending GPS
 * listener. All of this state belongs to one instance, so two LocationUtil objects do not see each
 * other's batches.
 */
class LocationUtil(private val mContext: Context) {

    /**
     * One entry per reported cell. A null field means the platform marked the value unavailable or
     * reflection could not read it. CDMA reuses areaCode and mcc for its NetworkId and SystemId.
     */
    data class CellInfoData(
        val type: String,                    // GSM, WCDMA, LTE, NR, CDMA, UNKNOWN
        val cellIdLong: Long?,               // 基站ID（使用 Long 避免截断与溢出）
        val areaCode: Int?,                  // LAC / TAC / CDMA NetworkId
        val mcc: Int?,                       // 移动国家码 / CDMA SystemId
        val mnc: Int?,                       // 移动网络码
        val signalDbm: Int?,                 // 信号强度 dBm
    ) {
        /**
         * Null fields print as the text null. For example, an NR cell with nci 123 and nothing
         * else readable gives type=NR, cellId=123, area=null, mcc=null, mnc=null, dbm=null.
         */
        fun toSimpleString(): String {
            return "type=$type, cellId=${cellIdLong ?: "null"}, area=${areaCode ?: "null"}, mcc=${mcc ?: "null"}, mnc=${mnc ?: "null"}, dbm=${signalDbm ?: "null"}"
        }
    }

    /**
     * 定位单元
     */
    private val currentLocationActiveBatchIdTxIng: AtomicLong = AtomicLong(-1) // 标记当前批次
    /**
     * Each marker holds the last batch id seen at one stage and is swapped with getAndSet. A stage
     * is skipped when the stored value already equals the incoming id, so the starting value of -1
     * lets any other first id through. Ing markers guard the start of a request, OK markers guard
     * the first callback of a batch, and the AMap InsOK marker guards the callback plus the
     * database insert.
     */
    private val currentLocationActiveBatchIdAMapIng: AtomicLong = AtomicLong(-1) // 标记当前批次
    private val currentLocationActiveBatchIdTxOK: AtomicLong = AtomicLong(-1) // 标记当前批次
    private val currentLocationActiveBatchIdAMapOK: AtomicLong = AtomicLong(-1) // 标记当前批次
    private val currentLocationActiveBatchIdAMapInsOK: AtomicLong = AtomicLong(-1) // 标记当前批次
    private val currentLocationActiveBatchIdAMapNameOK: AtomicLong = AtomicLong(-1) // 标记当前批次
    /**
     * Set each time a GPS request registers. The next getGPSLocation call removes it first, so
     * only the newest GPS listener of this instance stays registered.
     */
    private var pendingGpsListener: LocationListener? = null // 尚未收到定位的 GPS 监听

    /**
     * 获取 GPS 定位位置
     */
    public fun getGPSLocation(
        batchId: Long,
        isForce: Boolean = false,
        callback: ((LocationData) -> Unit)? = null,
    ) {
        // An exception while building or registering the listener is logged through XLog instead
        // of reaching the caller. Errors thrown later inside onLocationChanged run outside this
        // block.
        runCatching {
            // This flag is local to the call, so duplicate deliveries to this listener pass the
            // guard only once; the next call gets a fresh flag.
            val isActive = AtomicBoolean(true) // 是否是激活状态
            val locationManager =
                mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // 只处理第一次回调
                    if (!isActive.getAndSet(false)) return
                    Log.d("定位", "纬度:${location.latitude}, 经度:${location.longitude}")
                    bConfig.position.lastPositioningTime = location.time // 更新时间标记
                    // The converted pair is used only in the final log line. The stored
                    // LocationData and the reference coordinates keep the provider's own latitude
                    // and longitude.
                    val (gcjLatitude, gcjLongitude) =
                        wgs84ToGcj02(location.latitude, location.longitude)
                    // Distance from the previous GPS reference point, passed through round(2). It
                    // must be computed before the reference is overwritten a few lines down;
                    // otherwise it would measure the fix against itself. On the first fix, the
                    // reference is whatever bConfig already holds.
                    val distance = TencentLocationUtils.distanceBetween(
                        location.latitude,
                        location.longitude,
                        bConfig.position.GPSpositioningLatitude.toDouble(),
                        bConfig.position.GPSpositioningLongitude.toDouble()
                    ).round(2)
                    val newLocation = LocationData(location)
                    newLocation.distance = distance
                    newLocation.batchId = batchId
                    bConfig.position.GPSpositioningLatitude = location.latitude.toFloat()
                    bConfig.position.GPSpositioningLongitude = location.longitude.toFloat()
                    // Updates stop after the first fix. Until a fix arrives or the next call
                    // replaces it, the listener stays registered and receives updates every
                    // 2000 ms or 1 m.
                    locationManager.removeUpdates(this)
                    // The insert is handed to launchInIOThread and not awaited, so the callback
                    // below may run before the row exists.
                    launchInIOThread {
                        bPowerDbHelper.locationEvent.insertOrReplaceDevice(
                            t_LocationEvent.create(newLocation)
                        )
                    }
                    // 回调给请求方
                    if (callback != null) callback(newLocation)
                    Log.d("getGPSLocation", newLocation.toString())
                    Log.d("定位", "转换后坐标 - GCJ02: $gcjLongitude,$gcjLatitude")
                }

                // Provider state changes are ignored. If GPS stays disabled, no fix arrives and
                // the callback is never called.
                override fun onProviderDisabled(provider: String) {
                }

                override fun onProviderEnabled(provider: String) {
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                }
            }
            // Only fine location is checked because the request targets GPS_PROVIDER. Without it,
            // the caller receives a LocationData built from an exception instead of a fix.
            if (ActivityCompat.checkSelfPermission(
                    mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Drops the listener of an earlier call that has not fixed yet, so repeated calls
                // do not pile up listeners. That earlier call's callback then never fires.
                pendingGpsListener?.let { locationManager.removeUpdates(it) }
                pendingGpsListener = locationListener
                // This overload delivers on the calling thread's Looper, so the caller must run on
                // a thread that has one, such as the main thread. Otherwise the registration
                // throws and the error ends up in XLog.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    2000L,
                    1f,
                    locationListener
                )
            } else {
                if (callback != null) callback(LocationData(Exception("缺少定位权限")))
            }
        }.onFailure { XLog.e(it) }
    }

    /**
     * 获取 Tencent LBS 定位位置
     */
    public fun getTencentLocation(
        batchId: Long,
        isForce: Boolean = false,
        callback: ((LocationData) -> Unit)? = null,
    ) {
        // Per-call flag that lets only the first accepted fix of this request be stored and
        // reported.
        var isActive: AtomicBoolean = AtomicBoolean(true);// 是否是激活状态
        // Starting the same batch twice does nothing, because getAndSet stores the id and returns
        // the previous one. For example, calls with 7, 7, 8 start requests for 7 and 8 only. The
        // marker is set even when Tencent locating is disabled below.
        if (currentLocationActiveBatchIdTxIng.getAndSet(batchId) == batchId) return
        try {
            // When this config flag is off, nothing is requested and the callback is never
            // invoked.
            if (bConfig.position.isAllowTencentLocate) {
                val request = TencentLocationRequest.create()
                request.setAllowGPS(true) //设置允许GPS（此版SDK无GPS优先开关）

                /**
                 * 监听 Tencent LBS 定位数据回调
                 */
                val listener = object : TencentLocationListener {
                    // Runs on the main Looper given to the request. Name, address and time are
                    // copied into bConfig on every successful delivery, before the per-batch
                    // guard.
                    override fun onLocationChanged(
                        location: TencentLocation,
                        error: Int,
                        reason: String,
                    ) {
                        // Any other error code is only logged, so the caller gets no callback for
                        // this request.
                        if (error == TencentLocation.ERROR_OK) {
                            try {
                                // Non-empty SDK values replace the stored name and address. Empty
                                // ones keep the values already in bConfig.
                                var locationName = bConfig.position.locationName
                                if (location.name.isNotEmpty()) {
                                    locationName = location.name
                                }

                                var locationAddress = bConfig.position.locationAddress
                                if (location.address.isNotEmpty()) {
                                    locationAddress = location.address
                                }
                                bConfig.position.lastPositioningTime =
                                    location.time // 更新时间标记

                                bConfig.position.locationName = locationName
                                bConfig.position.locationAddress = locationAddress

                                // Only the first successful delivery for a batch id gets past
                                // here. A repeat with the same id has already refreshed name,
                                // address and time above.
                                if (this@LocationUtil.currentLocationActiveBatchIdTxOK.getAndSet(
                                        batchId
                                    ) == batchId
                                ) return
                                // 距离上次定位位置 大于指定间距才添加标记
                                val distance = TencentLocationUtils.distanceBetween(
                                    location.latitude,
                                    location.longitude,
                                    bConfig.position.TXpositioningLatitude.toDouble(),
                                    bConfig.position.TXpositioningLongitude.toDouble()
                                ).round(2)
                                // A fix is kept when forced or when it moved at least
                                // locateInclusionSpacing. For example, with a spacing of 50 and a
                                // distance of 30.25, an unforced request is dropped and a forced
                                // one is kept. A dropped fix leaves the TX reference unchanged, so
                                // distance keeps being measured from the last kept point.
                                if (!(!isForce && distance < bConfig.locateInclusionSpacing)) {
                                    val newLocation = LocationData(location)
                                    newLocation.distance = distance
                                    newLocation.batchId = batchId
                                    bConfig.position.TXpositioningLatitude =
                                        location.latitude.toFloat()
                                    bConfig.position.TXpositioningLongitude =
                                        location.longitude.toFloat()

                                    // 地址为空时 从本地扩展库获取地址
                                    if (bConfig.position.locationAddress.isEmpty()) {
                                        // Reached only when bConfig still has no address after the
                                        // SDK values were applied. The lookup takes longitude
                                        // first. A null result or null parts keep the current name
                                        // and address.
                                        val data =
                                            Config.getExtractLocationName(
                                                newLocation.longitude,
                                                newLocation.latitude
                                            )
                                        if (data?.name != null) {
                                            locationName = data.name!!
                                        }
                                        if (data?.address != null) {
                                            locationAddress = data.address!!
                                        }
                                        bConfig.position.locationName = locationName
                                        bConfig.position.locationAddress = locationAddress
                                        newLocation.name = locationName
                                        newLocation.address = locationAddress
                                    }
                                    // 对于可能连续触发两次的处理

                                    if (!isActive.getAndSet(false)) return;

                                    launchInIOThread {
                                        bPowerDbHelper.locationEvent.insertOrReplaceDevice(
                                            t_LocationEvent.create(newLocation)
                                        )
                                    }

                                    // 回调给请求方
                                    if (callback != null) callback(newLocation)
                                    Log.d("TencentLocation", newLocation.toString())
                                }
                            } catch (e: java.lang.Exception) {
                                // Exceptions from processing are logged and swallowed, so a
                                // failure here also means no callback.
                                Log.e("TencentLocation catch", e.toString())
                            }
                        } else {
                            Log.e("TencentLocation", error.toString())
                        }
                    }

                    override fun onStatusUpdate(name: String, status: Int, desc: String) {

                    }
                }
                // mLocationManager is shared state imported from the app package. When it is null,
                // the request is skipped silently, yet the Ing marker already holds this batch id,
                // so a retry with the same id is skipped as well.
                if (mLocationManager != null)
                    mLocationManager!!.requestSingleFreshLocation(
                        request,
                        listener,
                        Looper.getMainLooper()
                    ) //只定位一次
            }
        } catch (throwable: Throwable) {
            // 定位异常忽略
        }
    }

    /**
     * 获取高德定位位置
     */
    public fun getAMapLocation(
        batchId: Long,
        isForce: Boolean = false,
        callback: ((LocationData) -> Unit)? = null,
    ) {
        // Per-call flags. The first admits one fix to the store step; the second allows at most
        // one reverse-geocode request.
        val isActive = AtomicBoolean(true) // 是否是激活状态
        val isGetAddress = AtomicBoolean(false) // 是否获取过地址
        // Same batch rule as the Tencent path, and the marker is also set when AMap locating is
        // disabled.
        if (currentLocationActiveBatchIdAMapIng.getAndSet(batchId) == batchId) return
        try {
            if (bConfig.position.isAllowAutonaviLocate) {
                // Declared outside the listener, so each delivery overwrites it with its own
                // distance.
                var aMapCalculateDistance = 0f //记录相对距离上次的距离
                /**
                 * 监听 AMap LBS 反馈
                 */
                val aMapLocationListener = AMapLocationListener { location ->
                    if (location == null) return@AMapLocationListener
                    // Only the first callback for this batch id proceeds. Later callbacks with the
                    // same id return at once; the listener is installed on the shared
                    // mLocationClient.
                    if (this@LocationUtil.currentLocationActiveBatchIdAMapOK.getAndSet(batchId) == batchId) return@AMapLocationListener
                    // errorCode 0 is AMap's success code. Other codes are logged with errorInfo
                    // and give the caller no callback.
                    if (location.errorCode == 0) {
                        // Straight-line distance as a Float between the new fix and the stored
                        // AMap reference point.
                        aMapCalculateDistance = CoordinateConverter.calculateLineDistance(
                            DPoint(location.latitude, location.longitude),
                            DPoint(
                                bConfig.position.AMAPpositioningLatitude.toDouble(),
                                bConfig.position.AMAPpositioningLongitude.toDouble()
                            )
                        )

                        // Same rule as the Tencent path: an unforced fix closer than
                        // locateInclusionSpacing to the last kept AMap point returns before
                        // stopLocation and leaves the reference unchanged.
                        val distance = aMapCalculateDistance // 最终距离

                        // 距离上次定位位置 大于指定间距才添加标记
                        if (!isForce && distance < bConfig.locateInclusionSpacing) return@AMapLocationListener

                        // 对于可能连续触发两次的处理
                        if (isActive.getAndSet(false)) {
                            val newLocation = LocationData(location)
                            // Only the stored copy is rounded; the unrounded Float is still used
                            // for the reverse-geocode threshold below.
                            newLocation.distance = distance.toDouble().round(2)
                            bConfig.position.AMAPpositioningLatitude =
                                location.latitude.toFloat()
                            bConfig.position.AMAPpositioningLongitude =
                                location.longitude.toFloat()

                            bConfig.position.lastPositioningTime =
                                location.time // 更新时间标记

                            // An empty name or address from the fix falls back to the stored
                            // value, and the result is written back to bConfig. newLocation keeps
                            // its own fields unless the local lookup below runs.
                            var locationName = newLocation.name
                            if (locationName.isEmpty())
                                locationName = bConfig.position.locationName

                            var locationAddress = newLocation.address
                            if (locationAddress.isEmpty())
                                locationAddress = bConfig.position.locationAddress

                            bConfig.position.locationName = locationName
                            bConfig.position.locationAddress = locationAddress
                            // 地址为空时 从本地扩展库获取地址
                            if (bConfig.position.locationAddress.isEmpty()) {
                                // Runs only if the stored address is still empty. The arguments
                                // are longitude then latitude, and null parts of the result leave
                                // the current values.
                                val data =
                                    Config.getExtractLocationName(
                                        newLocation.longitude,
                                        newLocation.latitude
                                    )
                                if (data?.name != null) {
                                    locationName = data.name!!
                                }
                                if (data?.address != null) {
                                    locationAddress = data.address!!
                                }
                                bConfig.position.locationName = locationName
                                bConfig.position.locationAddress = locationAddress
                                newLocation.name = locationName
                                newLocation.address = locationAddress
                            }

                            // A per-instance guard on top of the per-call isActive flag, so that
                            // for one batch id the callback fires and the insert is queued at most
                            // once. In this path, the callback runs before the insert is queued.
                            if (this@LocationUtil.currentLocationActiveBatchIdAMapInsOK.getAndSet(
                                    batchId
                                ) != batchId
                            ) {
                                // 回调给请求方
                                if (callback != null) callback(newLocation)
                                launchInIOThread {
                                    bPowerDbHelper.locationEvent.insertOrReplaceDevice(
                                        t_LocationEvent.create(newLocation)
                                    )
                                }
                                Log.d("getAMapLocation", newLocation.toString())
                            }
                        }

                        // Reverse geocoding is requested at most once per call. It happens only
                        // when the fix moved more than 25 metres and already carries an address.
                        if (distance > 25f && !location.address.isNullOrEmpty() && !isGetAddress.getAndSet(
                                true
                            )
                        ) {
                            // 进行逆地址解析
                            mLocationClient?.getReGeoLocation(location)
                        }
                        // Reached by every successful delivery that passes the distance filter, so
                        // the next getAMapLocation call must start the client again.
                        mLocationClient?.stopLocation() // 停止定位 等待下次使用再定位
                    } else {
                        //定位失败时 输出错误信息
                        Log.d("AMapLocationListener", location.errorInfo)
                    }
                }
                // The listener is installed before options and start. Each call replaces the
                // shared mLocationOption with high-accuracy, single-shot, cached settings and a
                // 20000 ms HTTP timeout. If mLocationClient is null, startLocation throws and the
                // catch below silently ignores it.
                mLocationClient?.setLocationListener(aMapLocationListener)
                //初始化定位参数
                mLocationOption = AMapLocationClientOption()

                //设置定位模式为高精度模式
                mLocationOption?.locationMode =
                    AMapLocationClientOption.AMapLocationMode.Hight_Accuracy

                //设置为单次定位
                mLocationOption?.isOnceLocation = true

                //开启定位缓存机制
                mLocationOption?.isLocationCacheEnable = true

                //设置单次定位超时时间，单位是毫秒
                mLocationOption?.httpTimeOut = 20000

                //给定位客户端对象设置定位参数
                mLocationClient?.setLocationOption(mLocationOption)
                //启动定位
                mLocationClient!!.startLocation()
            }
        } catch (throwable: Throwable) {
            // 定位异常忽略
        }
    }


    /**
     * Returns an empty list unless fine or coarse location is granted. Otherwise the entries from
     * getCellInfoListEx are copied into a new ArrayList.
     */
    fun getCellInfoList(): List<CellInfoData> {
        val hasFine =
            mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse =
            mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) return emptyList()
        val result: ArrayList<CellInfoData> = ArrayList()
        result.addAll(getCellInfoListEx())
        return result
    }


    /**
     * Does no permission check of its own. A missing TelephonyManager, a failing allCellInfo read
     * or an empty list all give an empty result.
     */
    fun getCellInfoListEx(): List<CellInfoData> {
        val result: ArrayList<CellInfoData> = ArrayList()
        val tm = mContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return result
        val infoList: List<CellInfo>? = try { tm.allCellInfo } catch (e: Exception) { null }
        if (infoList.isNullOrEmpty()) return result

        // Each cell is handled in its own try, so a cell that throws is skipped without dropping
        // the rest.
        for (info in infoList) {
            try {
                when (info) {
                    is CellInfoGsm -> {
                        val id: CellIdentityGsm = info.cellIdentity
                        // Only GSM goes through safeIntToLong, which also rejects negative ids;
                        // the other types reject only Int.MAX_VALUE.
                        val cid = safeIntToLong(id.cid)
                        // Int.MAX_VALUE is the platform's "unavailable" value; it becomes null
                        // here and in every branch below.
                        val lac = id.lac.takeIf { it != Int.MAX_VALUE }
                        val mcc = id.mcc.takeIf { it != Int.MAX_VALUE }
                        val mnc = id.mnc.takeIf { it != Int.MAX_VALUE }
                        val dbm = extractDbmReflective(info)
                        result.add(CellInfoData("GSM", cid, lac, mcc, mnc, dbm))
                    }
                    is CellInfoWcdma -> {
                        val id: CellIdentityWcdma = info.cellIdentity
                        val cid = id.cid.takeIf { it != Int.MAX_VALUE }?.toLong()
                        val lac = id.lac.takeIf { it != Int.MAX_VALUE }
                        val mcc = id.mcc.takeIf { it != Int.MAX_VALUE }
                        val mnc = id.mnc.takeIf { it != Int.MAX_VALUE }
                        val dbm = extractDbmReflective(info)
                        result.add(CellInfoData("WCDMA", cid, lac, mcc, mnc, dbm))
                    }
                    is CellInfoLte -> {
                        val id: CellIdentityLte = info.cellIdentity
                        val ciid = id.ci.takeIf { it != Int.MAX_VALUE }?.toLong()
                        val tac = id.tac.takeIf { it != Int.MAX_VALUE }
                        val mcc = id.mcc.takeIf { it != Int.MAX_VALUE }
                        val mnc = id.mnc.takeIf { it != Int.MAX_VALUE }
                        val dbm = extractDbmReflective(info)
                        result.add(CellInfoData("LTE", ciid, tac, mcc, mnc, dbm))
                    }
                    is CellInfoCdma -> {
                        val id: CellIdentityCdma = info.cellIdentity
                        // basestationId becomes the cell id, networkId the area code, and systemId
                        // fills the mcc slot, with mnc left null.
                        val cidLong = id.basestationId.takeIf { it != Int.MAX_VALUE }?.toLong()
                        val networkId = id.networkId.takeIf { it != Int.MAX_VALUE }
                        val systemId = id.systemId.takeIf { it != Int.MAX_VALUE }
                        val dbm = extractDbmReflective(info)
                        result.add(CellInfoData("CDMA", cidLong, networkId, systemId, null, dbm))
                    }
                    else -> {
                        // NR is recognised by class name rather than an is-check, so the file
                        // never references CellInfoNr directly.
                        val cn = info.javaClass.name
                        if (cn == "android.telephony.CellInfoNr" || cn.endsWith(".CellInfoNr")) {
                            val nr = handleCellInfoNrReflective(info)
                            // If the NR identity cannot be read, the cell falls through and is
                            // listed as UNKNOWN with only its signal.
                            if (nr != null) { result.add(nr); continue }
                        }
                        // Any other cell type is still listed, carrying only its signal value.
                        val dbm = extractDbmReflective(info)
                        result.add(CellInfoData("UNKNOWN", null, null, null, null, dbm))
                    }
                }
            } catch (_: Exception) {}
        }
        return result
    }

    /**
     * For example, 12345 gives 12345L, while -1 and Int.MAX_VALUE both give null.
     */
    private fun safeIntToLong(value: Int): Long? = if (value == Int.MAX_VALUE || value < 0) null else value.toLong()

    /**
     * Looks for a signal value in this order: a getDbm method, a dbm method, getLevel, then a dbm
     * field. Any unexpected failure gives null.
     */
    private fun extractDbmReflective(info: CellInfo): Int? {
        return try {
            val c = info.javaClass
            // 先拿到 signal 对象（反射调用 public 方法）
            val signal: Any? = try {
                // Only a missing method falls back to the field. Any other failure reaches the
                // outer catch and yields null.
                c.getMethod("getCellSignalStrength").invoke(info)
            } catch (e: NoSuchMethodException) {
                // 如果方法不存在，尝试直接读取字段 cellSignalStrength（非公共字段）
                try {
                    val f: Field = c.getDeclaredField("cellSignalStrength")
                    f.isAccessible = true
                    f.get(info)
                } catch (_: Exception) { null }
            }
            if (signal == null) return null
            val sigClass = signal.javaClass
            // 尝试多个可能的方法名 / 字段
            fun tryInt(name: String): Int? {
                // Returns null for a missing method, a non-Int result or Int.MAX_VALUE.
                return try {
                    val m = sigClass.getMethod(name)
                    val v = m.invoke(signal) as? Int ?: return null
                    if (v != Int.MAX_VALUE) v else null
                } catch (_: Exception) { null }
            }
            // 优先 getDbm; when it exists, an unavailable value gives null
            if (sigClass.methods.any { it.name == "getDbm" }) return tryInt("getDbm")
            // Tried only when no getDbm method exists. A null result moves on to getLevel.
            tryInt("dbm")?.let { return it } // 某些非正式命名
            // level 补充
            try {
                val lvlMethod = sigClass.getMethod("getLevel")
                val lvl = lvlMethod.invoke(signal) as? Int
                // A level is not a dBm value but is returned as is into signalDbm, and it is not
                // checked against Int.MAX_VALUE.
                if (lvl != null) return lvl
            } catch (_: Exception) {}
            // 最后尝试字段 dbm
            try {
                // Last resort is a private dbm field; Int.MAX_VALUE or any failure gives null.
                val f = sigClass.getDeclaredField("dbm")
                f.isAccessible = true
                val v = f.getInt(signal)
                if (v != Int.MAX_VALUE) v else null
            } catch (_: Exception) { null }
        } catch (_: Exception) { null }
    }

    /**
     * Returns null when the identity cannot be obtained or an unexpected error escapes. Otherwise
     * it returns an NR entry whose unreadable parts are null, with mcc and mnc always null.
     */
    private fun handleCellInfoNrReflective(info: CellInfo): CellInfoData? {
        // 反射调用 NR 特定字段，避免在编译期引用不可用的类
        return try {
            val c = info.javaClass
            val getCellIdentity = try { c.getMethod("getCellIdentity") } catch (_: Exception) { null }
            // A missing method, a failing call or a null identity all return null, so the caller
            // lists the cell as UNKNOWN.
            val identity = try { getCellIdentity?.invoke(info) } catch (_: Exception) { null } ?: return null
            val idClass = identity.javaClass
            // 读取 NCI / TAC
            val nci = try {
                // Uses getNci when it yields a non-negative Long. The private nci field is tried
                // only when that call throws. A negative value from either source gives null.
                val m = idClass.getMethod("getNci"); (m.invoke(identity) as? Long)?.takeIf { it >= 0 }
            } catch (_: Exception) { try {
                val f = idClass.getDeclaredField("nci"); f.isAccessible = true; f.getLong(identity).takeIf { it >= 0 }
            } catch (_: Exception) { null } }
            // Follows the same method-then-field order, turning Int.MAX_VALUE into null.
            val tac = try {
                val m = idClass.getMethod("getTac"); (m.invoke(identity) as? Int)?.takeIf { it != Int.MAX_VALUE }
            } catch (_: Exception) { try {
                val f = idClass.getDeclaredField("tac"); f.isAccessible = true; f.getInt(identity).takeIf { it != Int.MAX_VALUE }
            } catch (_: Exception) { null } }
            // Prefers getDbm and falls back to getLevel only if getDbm throws. A getDbm result of
            // Int.MAX_VALUE gives null without trying the level.
            val signal = try {
                val sigM = c.getMethod("getCellSignalStrength")
                val signalObj = sigM.invoke(info)
                if (signalObj != null) {
                    val sigClass = signalObj.javaClass
                    try {
                        val m = sigClass.getMethod("getDbm"); (m.invoke(signalObj) as? Int)?.takeIf { it != Int.MAX_VALUE }
                    } catch (_: Exception) {
                        try { val m = sigClass.getMethod("getLevel"); m.invoke(signalObj) as? Int } catch (_: Exception) { null }
                    }
                } else null
            } catch (_: Exception) { null }
            CellInfoData(
                type = "NR",
                cellIdLong = nci,
                areaCode = tac,
                mcc = null,
                mnc = null,
                signalDbm = signal
            )
        } catch (_: Exception) { null }
    }

}
