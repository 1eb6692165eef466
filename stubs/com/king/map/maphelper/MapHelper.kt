// Stand-in for MapHelper (com.king.map), which no registry serves: only the members this project
// calls. It starts the map apps' own URI intents and converts GCJ-02 to BD-09 for Baidu.
package com.king.map.maphelper

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class LatLng(val latitude: Double, val longitude: Double)

object MapHelper {
    private const val X_PI = Math.PI * 3000.0 / 180.0

    fun gcj02ToBD09LL(latitude: Double, longitude: Double): LatLng {
        val z = sqrt(longitude * longitude + latitude * latitude) + 0.00002 * sin(latitude * X_PI)
        val theta = atan2(latitude, longitude) + 0.000003 * cos(longitude * X_PI)
        return LatLng(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
    }

    fun gotoAMap(context: Context, latitude: Double, longitude: Double, naviflag: Boolean = false, planFlag: Boolean = false) {
        val uri = when {
            planFlag -> "amapuri://route/plan/?dlat=$latitude&dlon=$longitude&dev=0&t=0"
            naviflag -> "androidamap://navi?sourceApplication=${context.packageName}&lat=$latitude&lon=$longitude&dev=0&style=2"
            else -> "androidamap://viewMap?sourceApplication=${context.packageName}&lat=$latitude&lon=$longitude&dev=0"
        }
        start(context, uri, "com.autonavi.minimap")
    }

    fun gotoTencentMap(context: Context, latitude: Double, longitude: Double) {
        start(context, "qqmap://map/routeplan?type=drive&tocoord=$latitude,$longitude&referer=${context.packageName}", "com.tencent.map")
    }

    fun gotoBaiduMap(context: Context, latitude: Double, longitude: Double, type: String = "bd09ll", isLog: Boolean = false) {
        start(context, "baidumap://map/direction?destination=latlng:$latitude,$longitude|name:&coord_type=$type&mode=driving&src=${context.packageName}", "com.baidu.BaiduMap")
    }

    private fun start(context: Context, uri: String, packageName: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
