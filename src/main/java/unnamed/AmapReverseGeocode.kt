/*
 * Runs a reverse-geocode lookup: it turns a coordinate or a prebuilt location string into an HTTP
 * GET against the configured reverse-geocode URL and hands the parsed answer to a caller-supplied
 * callback. The coordinate overload builds the location text and then delegates to the string
 * overload. That overload starts its own thread, adds the query parameters and enqueues the
 * request on OkHttp. The response then runs through parseResponse and its three list parsers to
 * become a ReverseGeocodeResult. Every outcome, success or error, reaches the caller only through
 * the callback, and never on the calling thread.
 */
package unnamed

import android.util.Log
import com.cytador.kkbms.assistant.util.formatAddressName
import com.cytador.kkbms.assistant.util.round
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

const val AMAP_KEY = "YOUR_AMAP_KEY"

/**
 * 快速逆地理编码
 */
fun reverseGeocode(
    longitude: Double,
    latitude: Double,
    key: String = "",
    extensions: String = "base",
    radius: Int = 1000,
    poitype: String? = null,
    roadlevel: Int? = null,
    homeorcorp: Int? = null,
    callback: (ReverseGeocodeResult?, Pair<String?, String?>, String?) -> Unit
) {
    // Longitude comes first, then latitude, joined by a comma. Each is passed through round(5)
    // before it goes into the string.
    val location = "${longitude.round(5)},${latitude.round(5)}"
    reverseGeocode(location, key, extensions, radius, poitype, roadlevel, homeorcorp, callback)
}

/**
 * 快速逆地理编码
 */
fun reverseGeocode(
    location: String,
    key: String = "",
    extensions: String = "base",
    radius: Int = 1000,
    poitype: String? = null,
    roadlevel: Int? = null,
    homeorcorp: Int? = null,
    callback: (ReverseGeocodeResult?, Pair<String?, String?>, String?) -> Unit
) {
    Thread {
        // If the configured URL cannot be parsed, the callback gets the error on this new thread
        // and no request is made.
        val urlBuilder = com.cytador.kkbms.assistant.bConfig.reverseGeocodeUrl.toHttpUrlOrNull()
            ?.newBuilder()
            ?: run {
                callback(null, null to null, "无效的URL")
                return@Thread
            }

        // 直接使用查询参数
        urlBuilder.addQueryParameter("location", location)
            .addQueryParameter("key", key.takeIf { it.isNotEmpty() } ?: AMAP_KEY)
            .addQueryParameter("extensions", extensions)
            .addQueryParameter("output", "JSON")
            .addQueryParameter("radius", radius.toString())

        // 添加可选参数
        poitype?.let { urlBuilder.addQueryParameter("poitype", it) }
        // Optional parameters are added only when they are non-null, so the server's own defaults
        // apply to the ones that are left out.
        roadlevel?.let { urlBuilder.addQueryParameter("roadlevel", it.toString()) }
        homeorcorp?.let { urlBuilder.addQueryParameter("homeorcorp", it.toString()) }

        val request = Request.Builder()
            .url(urlBuilder.build())
            .get()
            .build()

        // A new client is built for each lookup, with a 10-second connect timeout and a 10-second
        // read timeout. From here on, the callback runs on OkHttp's dispatcher thread.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
            .newCall(request).enqueue(object : Callback {
            // Connection errors, timeouts and cancellation all land here, with a null result and a
            // null pair.
            override fun onFailure(call: Call, e: IOException) {
                callback(null, null to null, "网络请求失败: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // Non-2xx responses are reported with their code and message. Inside the
                        // inline use block, return leaves onResponse and the response is still
                        // closed.
                        if (!response.isSuccessful) {
                            callback(
                                null,
                                null to null,
                                "HTTP错误: ${response.code} - ${response.message}"
                            )
                            return
                        }

                        val responseBody = response.body?.string() ?: run {
                            callback(null, null to null, "响应体为空")
                            return
                        }

                        // A null here means the JSON could not be read at all, for example because
                        // status, info, infocode or regeocode is missing.
                        val result =
                            parseResponse(responseBody, extensions)
                            ?: run {
                                callback(null, null to null, "数据解析失败")
                                return
                            }
                        // A status other than "1" also arrives here as a non-null result with a
                        // null error, so callers must check result.status. The pair holds
                        // formatAddressName's output first and the raw formatted address second.
                        callback(
                            result,
                            formatAddressName(
                                result.formattedAddress, result.country, result.province,
                                result.city, result.district, result.township, result.street
                            ) to result.formattedAddress,
                            null
                        )
                    }
                } catch (e: Exception) {
                    // Catches failures while reading the body or building the reply, such as an
                    // IOException from string(), and reports them as a processing error.
                    callback(null, null to null, "处理响应时出错: ${e.message}")
                }
            }
        })
    }.start()
}

/**
 * Returns null only when an exception is thrown. A response that has status, info and infocode but
 * a status other than "1" returns a result built from only those three fields.
 */
private fun parseResponse(
    jsonStr: String,
    extensions: String
): ReverseGeocodeResult? {

    return try {
        val json = JSONObject(jsonStr)

        val status = json.getString("status")
        val info = json.getString("info")
        val infocode = json.getString("infocode")

        // The server's success status is the string "1". Any other value stops parsing before
        // regeocode is read.
        if (status != "1") {
            return ReverseGeocodeResult(
                status = status,
                info = info,
                infocode = infocode
            )
        }

        // getJSONObject throws when the key is missing, which sends control to the catch below and
        // yields null.
        val regeocode = json.getJSONObject("regeocode")
        val addressComponent = regeocode.getJSONObject("addressComponent")

        // 街道信息
        val streetNumberObj = addressComponent.optJSONObject("streetNumber")
        // optString with a null fallback gives null only when the key is absent. A JSON null or an
        // array comes back as its text, for example "null" or "[]". The fields that name the place
        // take only a string, so a missing one (JSON null or an empty array) is null.
        val streetNumber = streetNumberObj?.optString("number", null)
        val street = streetNumberObj?.opt("street") as? String
        val streetLocation = streetNumberObj?.optString("location", null)
        val direction = streetNumberObj?.optString("direction", null)
        val distance = streetNumberObj?.optString("distance", null)

        // 其他信息
        val neighborhoodObj = addressComponent.optJSONObject("neighborhood")
        val neighborhood = neighborhoodObj?.optString("name", null)

        val buildingObj = addressComponent.optJSONObject("building")
        val building = buildingObj?.optString("name", null)

        // 使用统一的解析函数
        val pois = parsePoiList(regeocode, extensions)
        val roads = parseRoadList(regeocode, extensions)
        val roadIntersections = parseRoadIntersections(regeocode, extensions)

        ReverseGeocodeResult(
            status = status,
            info = info,
            infocode = infocode,
            formattedAddress = regeocode.optString("formatted_address", null),
            country = addressComponent.opt("country") as? String,
            province = addressComponent.opt("province") as? String,
            city = addressComponent.opt("city") as? String,
            citycode = addressComponent.optString("citycode", null),
            district = addressComponent.opt("district") as? String,
            adcode = addressComponent.optString("adcode", null),
            township = addressComponent.opt("township") as? String,
            towncode = addressComponent.optString("towncode", null),
            street = street,
            streetNumber = streetNumber,
            streetLocation = streetLocation,
            streetDirection = direction,
            streetDistance = distance,
            neighborhood = neighborhood,
            building = building,
            poiList = pois,
            roadList = roads,
            roadIntersectionList = roadIntersections
        )
    } catch (e: Exception) {
        // Logged as an error because this failure drops the whole result. The list parsers only
        // log warnings.
        Log.e("ReverseGeocode", "JSON解析错误", e)
        null
    }
}

// 通用解析函数：解析POI列表
private fun parsePoiList(
    regeocodeObj: JSONObject,
    extensions: String
): List<ReverseGeocodeResult.PoiInfo>? {
    // With any extensions value other than "all", the lists are not requested, so null is returned
    // instead of an empty list.
    if (extensions != "all") return null

    return try {
        // A missing pois array gives null, while an empty array gives an empty list.
        val poisArray = regeocodeObj.optJSONArray("pois") ?: return null
        val poisList = mutableListOf<ReverseGeocodeResult.PoiInfo>()

        for (i in 0 until poisArray.length()) {
            // getJSONObject throws when an element is not an object, and then the whole list
            // becomes null, not just that entry.
            val poiObj = poisArray.getJSONObject(i)
            poisList.add(
                ReverseGeocodeResult.PoiInfo(
                    id = poiObj.optString("id", ""),
                    name = poiObj.optString("name", ""),
                    type = poiObj.optString("type", ""),
                    distance = poiObj.optString("distance", ""),
                    direction = poiObj.optString("direction", ""),
                    address = poiObj.optString("address", ""),
                    location = poiObj.optString("location", ""),
                    businessArea = poiObj.optString("businessarea", "")
                )
            )
        }
        poisList
    } catch (e: Exception) {
        Log.w("ReverseGeocode", "解析POI列表失败", e)
        null
    }
}

// 通用解析函数：解析道路列表
private fun parseRoadList(
    regeocodeObj: JSONObject,
    extensions: String
): List<ReverseGeocodeResult.RoadInfo>? {
    // Follows the same rule as the POI list: lists are parsed only for "all".
    if (extensions != "all") return null

    return try {
        // A missing roads array gives null, while an empty array gives an empty list.
        val roadsArray = regeocodeObj.optJSONArray("roads") ?: return null
        val roadsList = mutableListOf<ReverseGeocodeResult.RoadInfo>()

        for (i in 0 until roadsArray.length()) {
            // One malformed element makes the whole road list null.
            val roadObj = roadsArray.getJSONObject(i)
            roadsList.add(
                ReverseGeocodeResult.RoadInfo(
                    id = roadObj.optString("id", ""),
                    name = roadObj.optString("name", ""),
                    distance = roadObj.optString("distance", ""),
                    direction = roadObj.optString("direction", ""),
                    location = roadObj.optString("location", "")
                )
            )
        }
        roadsList
    } catch (e: Exception) {
        // Only a warning is logged, because the caller still gets the rest of the geocode result.
        Log.w("ReverseGeocode", "解析道路列表失败", e)
        null
    }
}

// 通用解析函数：解析道路交叉口
private fun parseRoadIntersections(
    regeocodeObj: JSONObject,
    extensions: String
): List<ReverseGeocodeResult.RoadIntersection>? {
    if (extensions != "all") return null

    return try {
        // The key is roadinters. A missing array gives null, and an empty one gives an empty list.
        val intersectionsArray = regeocodeObj.optJSONArray("roadinters") ?: return null
        val intersectionsList = mutableListOf<ReverseGeocodeResult.RoadIntersection>()

        for (i in 0 until intersectionsArray.length()) {
            // One element that is not an object throws and makes the whole intersection list null.
            val interObj = intersectionsArray.getJSONObject(i)
            intersectionsList.add(
                ReverseGeocodeResult.RoadIntersection(
                    distance = interObj.optString("distance", ""),
                    direction = interObj.optString("direction", ""),
                    location = interObj.optString("location", ""),
                    firstRoadId = interObj.optString("first_id", ""),
                    firstRoadName = interObj.optString("first_name", ""),
                    secondRoadId = interObj.optString("second_id", ""),
                    secondRoadName = interObj.optString("second_name", "")
                )
            )
        }
        intersectionsList
    } catch (e: Exception) {
        // Only a warning is logged here as well, and the other fields of the result are
        // unaffected.
        Log.w("ReverseGeocode", "解析道路交叉口失败", e)
        null
    }
}
