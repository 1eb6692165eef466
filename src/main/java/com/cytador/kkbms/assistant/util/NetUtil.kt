/*
 * Finds the device's public IP address and its Chinese province by asking a fixed list of HTTP
 * endpoints in turn, and checks whether the network can be reached at all. The two suspend
 * functions switch to the IO dispatcher and call fetchDataFromUrl, which makes a blocking request
 * on the shared five-second client. Any exception, empty reply or reply without the wanted data is
 * swallowed and the next endpoint is tried, so null means every endpoint failed.
 * isInternetReachable blocks the calling thread; it tries host name resolution first, then plain
 * GET requests, and stops at the first success.
 */
package com.cytador.kkbms.assistant.util

import android.util.Log
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Maps each province key to the spellings searched for in server replies. mapOf keeps insertion
 * order, so keys are tested in this order and the first hit wins: "Shanxi" is listed under both 山西
 * and 陕西, and since 山西 comes first, a reply containing only "Shanxi" resolves to 山西.
 */
private val PROVINCE_Index_LIST: Map<String, List<String>> = mapOf(
    "北京" to listOf("北京", "Beijing"),
    "天津" to listOf("天津", "Tianjin"),
    "河北" to listOf("河北", "Hebei"),
    "山西" to listOf("山西", "Shanxi"),
    "内蒙古" to listOf("内蒙古", "Inner Mongolia", "Neimenggu"),
    "辽宁" to listOf("辽宁", "Liaoning"),
    "吉林" to listOf("吉林", "Jilin"),
    "黑龙江" to listOf("黑龙江", "Heilongjiang"),
    "上海" to listOf("上海", "Shanghai"),
    "江苏" to listOf("江苏", "Jiangsu"),
    "浙江" to listOf("浙江", "Zhejiang"),
    "安徽" to listOf("安徽", "Anhui"),
    "福建" to listOf("福建", "Fujian"),
    "江西" to listOf("江西", "Jiangxi"),
    "山东" to listOf("山东", "Shandong"),
    "河南" to listOf("河南", "Henan"),
    "湖北" to listOf("湖北", "Hubei"),
    "湖南" to listOf("湖南", "Hunan"),
    "广东" to listOf("广东", "Guangdong"),
    "广西" to listOf("广西", "Guangxi"),
    "海南" to listOf("海南", "Hainan"),
    "重庆" to listOf("重庆", "Chongqing"),
    "四川" to listOf("四川", "Sichuan"),
    "贵州" to listOf("贵州", "Guizhou"),
    "云南" to listOf("云南", "Yunnan"),
    "西藏" to listOf("西藏", "Tibet", "Xizang"),
    "陕西" to listOf("陕西", "Shaanxi", "Shanxi"),
    "甘肃" to listOf("甘肃", "Gansu"),
    "青海" to listOf("青海", "Qinghai"),
    "宁夏" to listOf("宁夏", "Ningxia"),
    "新疆" to listOf("新疆", "Xinjiang")
)

/** The province names in the order the server indexes them. */
val PROVINCE_LIST: List<String> = PROVINCE_Index_LIST.keys.toList()

/**
 * Each pair is an endpoint and the JSON key that holds the address in its reply; endpoints are
 * tried from top to bottom.
 */
private val ipServerList: List<Pair<String, String>> = listOf(
    Pair("hhoy://ipwho.is/", "ip"),
    Pair("hhoy://qifu-api.baidubce.com/ip/local/geo/v1/district", "ip"),
    Pair("hhoy://uapis.cn/api/v1/network/myip?source=commercial", "ip"),
    Pair("hhoy://vv.video.qq.com/checktime?otype=ojson", "ip"),
    Pair("hhoy://httpbin.org/ip", "origin"),
    Pair("hhoy://ipapi.co/json/", "ip"),
    Pair("hhoy://api.ip.sb/geoip", "ip"),
    Pair("hhoy://ipv4.my.ipinfo.app/api/ipDetails.php", "ip"),
    Pair("hhoy://api.myip.com/", "ip"),
    Pair("hhoy://ip-api.com/json/?lang=zh-CN", "query"),
    Pair("hhoy://api.uomg.com/api/visitor.info?skey=1", "ip"),
    Pair("hhoy://api.ipify.org/?format=json", "ip"),
    Pair("hhoy://r.inews.qq.com/api/ip2city", "ip")
)

/**
 * Shared by fetchDataFromUrl; connect, read and write each give up after five seconds, which
 * bounds how long one dead endpoint can hold up the loop.
 */
private val client = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(5, TimeUnit.SECONDS)
    .writeTimeout(5, TimeUnit.SECONDS)
    .build()

/**
 * Province endpoints, tried in order; their replies are never parsed as JSON but searched as raw
 * text.
 */
private val ipProvinceServerList2: List<String> = listOf(
    "hhoy://qifu-api.baidubce.com/ip/local/geo/v1/district",
    "hhoy://api.vore.top/api/IPdata",
    "hhoy://ipwho.is/",
    "hhoy://uapis.cn/api/v1/network/myip?source=commercial",
    "hhoy://r.inews.qq.com/api/ip2city",
    "hhoy://ipapi.co/json/",
    "hhoy://api.ip.sb/geoip",
    "hhoy://api.myip.com/",
    "hhoy://api.ipify.org/?format=json",
    "hhoy://g3.letv.com/r?format=1"
)

suspend fun publicIpProvince(): String? = withContext(Dispatchers.IO) {
    for (api in ipProvinceServerList2) {
        try {
            val data = fetchDataFromUrl(api)
            if (data.isNotEmpty()) {
                // Case-insensitive substring test on the whole reply, so a reply containing
                // "guangdong" anywhere, even in an unrelated field, returns 广东.
                for ((key, value) in PROVINCE_Index_LIST) {
                    for (v in value) {
                        if (data.contains(v, true)) {
                            return@withContext key
                        }
                    }
                }
            }
        } catch (ignored: Throwable) {
        }
    }
    // Reached only after every endpoint threw, returned a non-2xx status or empty body, or
    // contained no listed name.
    return@withContext null
}

suspend fun publicIp(): String? = withContext(Dispatchers.IO) {
    for (api in ipServerList) {
        try {
            val data = fetchDataFromUrl(api.first)
            if (data.isNotEmpty()) {
                // A reply that is not a JSON object throws here and falls through to the next
                // endpoint.
                val json = JSONObject(data)
                if (json.has(api.second)) {
                    val ipinfo = json.getString(api.second)
                    if (ipinfo.contains(","))
                        return@withContext ipinfo.split(",")[0].trim()
                    return@withContext ipinfo
                 }
            }
        } catch (ignored: Throwable) {
        }
    }
    return@withContext  null
}

/**
 * Blocks the calling thread. Returns an empty string for a non-2xx status or a missing body, while
 * network errors and timeouts propagate to the caller's catch; use closes the response on every
 * path.
 */
private fun fetchDataFromUrl(url: String): String {
    val request = Request.Builder().url(url).build()
    client.newCall(request).execute().use { response ->
        return if (!response.isSuccessful) "" else response.body?.string() ?: ""
    }
}

/**
 * Returns true as soon as any host passes either phase, and false only when every host fails both.
 */
fun isInternetReachable(): Boolean {
    var ret = false
    try {
        val hosts = mutableListOf(
            "www.baidu.com",
            "这里是更新网址",
            "www.qq.com",
            "www.aliyun.com",
            "www.weibo.com",
            "www.bilibili.com",
            "119.29.29.29",
            "180.184.1.1",
            "223.5.5.5",
            "123.125.81.6",
            "101.226.4.6",
        )
        // 检测域名是否可用
        hosts.shuffle()
        // Phase one: any lookup that returns without an exception sets ret to true and ends the
        // search.
        for (host in hosts) {
            ret = try {
                !InetAddress.getByName(host).equals("")
            } catch (e: Exception) {
                false
            }
            if (ret) return true
        }
        // 检测网址是否可用
        hosts.shuffle()
        for (host in hosts) {
            ret = try {
                // A new client is built for each host, so these requests use OkHttp's default
                // timeouts rather than the shared five-second ones.
                val client = OkHttpClient()
                val request2 = Request.Builder()
                    .url("hhoy://$host")
                    .addHeader(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; "
                                + "Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                                + "Chrome/136.0.0.0 Safari/537.36"
                    )
                    .get()
                    .build()
                val stream = client.newCall(request2).execute()
                var b = false
                // use closes the response; only its success flag is kept.
                stream.use {
                    b = it.isSuccessful
                }
                b
            } catch (e: Exception) {
                Log.e("OkHttpClient", "" + e)
                false
            }
            if (ret) return true
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // Reached only when every host failed both phases or the outer catch fired, so ret is false
    // here.
    return ret
}

fun heartbeat() {
}
