/*
 * Holds one candidate location read from a database cursor and measures distances between it and
 * other positions. Rows without batchId, latitude or longitude are dropped as null, while a
 * missing coordType falls back to "GCJ02" and a missing address or name to an empty string. Each
 * distance overload except the raw coordinate one hands both points and their coordinate types to
 * t_LocationEvent.distanceBetween. The raw coordinate overload calls TencentLocationUtils directly
 * and rounds the result.
 */
package com.cytador.kkbms.assistant.DeviceDatabase

import android.database.Cursor
import com.cytador.kkbms.assistant.LocationData
import com.cytador.kkbms.assistant.util.round
import com.tencent.map.geolocation.TencentLocationUtils

data class t_LocationMatchItem(
    val batchId: Long,
    var coordType: String,
    var latitude: Double,
    var longitude: Double,
    val address: String,
    val name: String
) {
    companion object {
        fun create(cursor: Cursor): t_LocationMatchItem? {
            val batchId = cursor.getLongOrNull("batchId") ?: return null
            val coordType = cursor.getStringOrNull("coordType") ?: "GCJ02"
            val latitude = cursor.getDoubleOrNull("latitude") ?: return null
            val longitude = cursor.getDoubleOrNull("longitude") ?: return null
            val address = cursor.getStringOrNull("address") ?: ""
            val name = cursor.getStringOrNull("name") ?: ""
            return t_LocationMatchItem(
                batchId = batchId,
                coordType = coordType,
                latitude = latitude,
                longitude = longitude,
                address = address,
                name = name
            )
        }

        fun distanceBetween(location: t_LocationMatchItem, location2: t_LocationMatchItem): Double{
            return  t_LocationEvent.distanceBetween(
                    location.longitude,
                    location.latitude,
                    location.coordType,
                    location2.longitude,
                    location2.latitude,
                    location2.coordType)
        }
    }

    fun distanceBetween(location:  LocationData): Double {
        return  t_LocationEvent.distanceBetween(location, this)
    }

    fun distanceBetween(location: t_LocationEvent): Double {
        return  t_LocationEvent.distanceBetween(location, this)
    }

    fun distanceBetween(location: t_LocationMatchItem): Double {
        return  distanceBetween(location, this)
    }

    /**
     * Parameters come in longitude, latitude order but are passed to TencentLocationUtils latitude
     * first, so callers must keep that order. coordType is not consulted here, so both points are
     * taken to be in the same coordinate system.
     */
    fun distanceBetween(
        longitude: Double,
        latitude: Double): Double{
        return round(TencentLocationUtils.distanceBetween(latitude, longitude, this.latitude,this.longitude))
    }
}
