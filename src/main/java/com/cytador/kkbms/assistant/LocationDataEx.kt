/*
 * Normalizes a location fix from the AMap or Tencent SDK into one mutable data class whose fields
 * all have defaults, so an instance can also be built empty. Each secondary constructor first runs
 * the primary one with defaults, then copies SDK fields inside runCatching and finally sets a
 * source tag and isValid.
 */
package com.cytador.kkbms.assistant

import com.amap.api.location.AMapLocation
import com.tencent.map.geolocation.TencentLocation

// 通用数据类
data class LocationDataEx(
    var province: String = "",        // 省
    var city: String = "",            // 城市
    var district: String = "",        // 区,县级市
    var street: String = "",          // 街道
    var streetNum: String = "",       // 街道门牌号
    var adCode: String = "",          // 区域编码
    var cityCode: String = "",        // 城市编码
    var address: String = "",         // 地址信息
    var country: String = "",         // 国家信息
    var poiName: String = "",         // POI信息
    var aoiName: String = "",         // AOI信息
    var locationDetail: String = "",  // 位置的详细描述信息
    var errorInfo: String  = "",      // 错误信息
    var errorCode: Int     = 0,       // 错误码
    var buildingId: String = "",      //建筑信息ID
    var floor: String = "",           //建筑楼层信息
    var gpsAccuracyStatus: Int = 0,   //GPS信号强度
    var accuracy: Float = 0.0f,       //精度Meter
    var altitude: Double = 0.0,       //高度
    var speed: Float = 0.0f,          //速度m/s
    var bearing: Float = 0.0f,        //方向角
    var type: String = "gps",         //tx:腾讯；amap:高德；gps:GPS
    var rssi:Int = 0,                 //信号强度
    var town: String = "",            //所在乡镇
    var village: String = "",         //所在村
    var isValid: Boolean = false
) {
   /**
    * Copies AMap fields in order inside runCatching; if any read or assignment throws, the error
    * is swallowed, fields already copied keep their values, later ones keep defaults, and isValid
    * stays false because it is set last.
    */
   constructor(aLocation: AMapLocation):this(){
        runCatching {
            province = aLocation.province
            city = aLocation.city
            district = aLocation.district
            street = aLocation.street
            streetNum = aLocation.streetNum
            adCode = aLocation.adCode
            cityCode = aLocation.cityCode
            address = aLocation.address
            country = aLocation.country
            poiName = aLocation.poiName
            aoiName = aLocation.aoiName
            locationDetail = aLocation.locationDetail
            errorInfo = aLocation.errorInfo
            errorCode = aLocation.errorCode
            buildingId = aLocation.buildingId
            floor = aLocation.floor
            gpsAccuracyStatus = aLocation.gpsAccuracyStatus
            accuracy = aLocation.accuracy
            altitude = aLocation.altitude
            speed = aLocation.speed
            bearing = aLocation.bearing
            // Set only when every earlier copy succeeded, so a partly copied instance still reads
            // as gps with isValid false.
            type = "amap"
            isValid = true
       }
    }
    /**
     * Same failure handling as the AMap constructor; errorInfo, errorCode and rssi are not touched
     * here, so they keep their defaults of an empty string and zero.
     */
    constructor(aLocation: TencentLocation):this(){
        runCatching {
            province = aLocation.province
            city = aLocation.city
            district = aLocation.district
            street = aLocation.street
            streetNum = aLocation.streetNo
            adCode = aLocation.cityPhoneCode
            cityCode = aLocation.cityCode
            address = aLocation.address
            country = aLocation.nation
            // Joins the POI list with commas, so an empty list yields an empty string; a null list
            // throws and leaves this and every later field at its default.
            poiName = aLocation.poiList.joinToString(",")
            aoiName = aLocation.name
            buildingId = aLocation.indoorBuildingId
            floor = aLocation.indoorBuildingFloor
            gpsAccuracyStatus = aLocation.gpsRssi
            accuracy = aLocation.accuracy
            altitude = aLocation.altitude
            speed = aLocation.speed
            bearing = aLocation.bearing
            village = aLocation.village
            town = aLocation.town
            type = "tx"
            isValid = true
        }
   }

}
