/*
 * Builds one location record from an AMap, Tencent or Android fix, or from JSON, and serializes it
 * back with Gson. Each source constructor delegates to the primary constructor with placeholder
 * values and then overwrites the fields. The AMap, Tencent and Android constructors also stamp soc
 * and the MAC from BmsInfoMainConfig and take the next id from the shared counter
 * bConfig.locationId. Records are grouped by batchId, which keyName turns into a source-specific
 * key.
 */
package com.cytador.kkbms.assistant

import android.location.Location
import com.amap.api.location.AMapLocation
import com.google.gson.Gson
import com.cytador.kkbms.assistant.util.macToLong
import com.cytador.kkbms.assistant.util.round
import com.tencent.map.geolocation.TencentLocation

data class LocationData(var latitude:Double,
                        var longitude:Double,
                        var name:String="",
                        var address:String="",
                        var type:String = "native",
                        var time: Long = System.currentTimeMillis(),
                        var id: Long = bConfig.locationId.also { bConfig.locationId += 1 },
                        var coordType:String="GCJ02",
                        var batchId:Long = bConfig.locationBatchId,
                        var soc:Int=0,
                        var distance:Double = 0.0,
                        var speed:Double = 0.0,
                        var data: LocationDataEx?=null,
                        var macAddress:String="",
                        var macAddressID:Long=0L
) {

    companion object {
        fun amapKeyName(batchId: Long): String {
            return "amapKey::$batchId"
        }
        fun txKeyName(batchId: Long): String {
            return "txKey::$batchId"
        }

    }

    // For example, type "amap" with batchId 3 gives "amapKey::3". "native", or the empty type set
    // by the error constructor, gives "anyKey::3".
    fun keyName(): String {
        return when(type) {
            "amap" -> amapKeyName(batchId)
            "tx" -> txKeyName(batchId)
            else -> "anyKey::$batchId"
        }
    }

    // Only nine fields are copied, so soc, distance, speed, data and the MAC fields keep their
    // defaults. A blank string parses to null and leaves the placeholders.
    constructor(json: String) : this(0.0, 0.0, "", "", "", 0L, 0L, "") {
        try{
            Gson().fromJson(json, LocationData::class.java)?.let {
                latitude = it.latitude
                longitude = it.longitude
                name = it.name
                address = it.address
                type = it.type
                time = it.time
                id = it.id
                coordType = it.coordType
                batchId = it.batchId
            }
        }
        catch(e:Exception){
            // malformed JSON keeps the empty values
        }
    }
    constructor(aLocation: AMapLocation) : this(0.0, 0.0, "", "", "", 0L, 0L, ""){
        type  = "amap"
        latitude = aLocation.latitude.round(5)
        longitude = aLocation.longitude.round(5)
        // Uses the description when the POI name is empty.
        name = aLocation.poiName.ifEmpty {
            aLocation.description
        }
        address = aLocation.address
        time = aLocation.time
        coordType = aLocation.coordType
        soc = BmsInfoMainConfig.soc
        // Takes the current counter value, then advances it for the next record.
        id = bConfig.locationId
        bConfig.locationId += 1
        batchId = bConfig.locationBatchId
        data =  LocationDataEx(aLocation)
        macAddress = BmsInfoMainConfig.macAddress
        // macToLong may return null, in which case the ID falls back to 0.
        macAddressID = BmsInfoMainConfig.macAddress.macToLong()?:0
        // The extra data is kept only when LocationDataEx reports itself valid.
        if (data?.isValid != true) {
            data = null
        }
    }
    constructor(txLocation: TencentLocation) : this(0.0, 0.0, "", "", "", 0L, 0L, ""){
        type  = "tx"
        latitude = txLocation.latitude.round(5)
        longitude = txLocation.longitude.round(5)
        soc = BmsInfoMainConfig.soc
        name = txLocation.name
        address = txLocation.address
        time = txLocation.time
        // Tencent fixes are always tagged GCJ02, while AMap supplies its own coordType.
        coordType = "GCJ02"
        id = bConfig.locationId
        bConfig.locationId += 1
        batchId = bConfig.locationBatchId
        data =  LocationDataEx(txLocation)
        macAddress = BmsInfoMainConfig.macAddress
        macAddressID = BmsInfoMainConfig.macAddress.macToLong()?:0
        if (data?.isValid != true) {
            data = null
        }
    }
    // Android fixes carry no name or address and get no LocationDataEx.
    constructor(location: Location) : this(0.0, 0.0, "", "", "", 0L, 0L, ""){
        type  = "native"
        latitude = location.latitude.round(5)
        longitude = location.longitude.round(5)
        name = ""
        address = ""
        time = location.time
        soc = BmsInfoMainConfig.soc
        coordType = "WGS84"
        id = bConfig.locationId
        bConfig.locationId += 1
        batchId = bConfig.locationBatchId
        macAddress = BmsInfoMainConfig.macAddress
        macAddressID = BmsInfoMainConfig.macAddress.macToLong()?:0
    }
    // The exception is ignored, leaving zero coordinates, an empty type and id 0.
    constructor(error: Exception) : this(0.0, 0.0, "", "", "", 0L, 0L, "")

    // The fallback writes only eight fields, with name and address blank.
    fun toJson():String{
        return try{
            Gson().toJson(this)
        } catch(e:Exception){
            "{\"latitude\":$latitude,\"longitude\":$longitude,\"name\":\"\",\"address\":\"\",\"type\":\"$type\",\"time\":$time,\"id\":$id,\"coordType\":\"${coordType}\"}"
        }
    }
}
