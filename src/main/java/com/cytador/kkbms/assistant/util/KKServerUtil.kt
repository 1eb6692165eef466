package com.cytador.kkbms.assistant.util

import android.util.Log
import com.google.gson.Gson
import com.cytador.kkbms.assistant.bConfig
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.example.KKKeyUtils
import org.example.KKURL
import org.example.TypeNetKKey
import org.example.getReferer
import org.example.getUserAgent
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit

class KKServerUtil {

    companion object {

        var KKServerUrl = "hhoy://kkserver.example:11043"

        val coordinate : Pair<Double, Double>
            get() {
                val lng = round((if (bConfig.position.TXpositioningLongitude >= 1){
                    bConfig.position.TXpositioningLongitude
                }else if(bConfig.position.AMAPpositioningLongitude >= 1){
                    bConfig.position.AMAPpositioningLongitude
                }else if(bConfig.position.GPSpositioningLongitude >= 1){
                    bConfig.position.GPSpositioningLongitude
                }else 0f).toDouble(),5)
                val lat = round((if (bConfig.position.TXpositioningLatitude >= 1){
                    bConfig.position.TXpositioningLatitude
                }else if(bConfig.position.AMAPpositioningLatitude >= 1){
                    bConfig.position.AMAPpositioningLatitude
                }else if(bConfig.position.GPSpositioningLatitude >= 1){
                    bConfig.position.GPSpositioningLatitude
                }else 0f).toDouble(),5)
                return Pair(lng, lat)
            }

        val coordinateStr : String
            get() {
                val (lng, lat) = coordinate
                return "$lng,$lat"
            }

        private inline fun <reified T>  buildQueryJSONSync(
            url : String,
            type: String = "not",
            connectTimeout: Long = 10 * 1000,
            readTimeout: Long = 10 * 1000,
            writeTimeout: Long = 10 * 1000
        ): T? {
            val anInterface = buildClientSync(url, type, connectTimeout, readTimeout, writeTimeout)
            return if (anInterface.isSuccessful) {
                val string = anInterface.body?.string() ?: ""
                if (string.isEmpty()) return null
                Gson().fromJson(string, T::class.java)
            }else null
        }

        private fun buildClientSync(
            url : String,
            type: String? = "not",
            connectTimeout: Long = 10 * 1000,
            readTimeout: Long = 10 * 1000,
            writeTimeout: Long = 10 * 1000
        ): Response {
            val client: OkHttpClient = OkHttpClient().newBuilder()
                //设置连接超时时间
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                //设置读取超时时间
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                //设置写入超时时间
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .proxy(Proxy.NO_PROXY)
                .build()

            //创建请求对象，不要忘记添加请求头信息，以及header防盗链判断
            val request: Request = Request.Builder().url(url)
                .addHeader("referer", getReferer())
                .addHeader("User-Agent", getUserAgent(type ?: "not"))
                .addHeader("remote-ip", bConfig.publicIp)
                .addHeader("coordinate",coordinateStr)
                .addHeader("province", PROVINCE_LIST.indexOf(bConfig.province).toString())
                .get()
                .build()

            return client.newCall(request).execute()
        }

        private fun buildClient(
            url : String,
            type: String = "not",
            connectTimeout: Long = 10 * 1000,
            readTimeout: Long = 10 * 1000,
            writeTimeout: Long = 10 * 1000,
            callback: (response: Response?, error: Throwable?) -> Unit
        ) {
            Thread {
                //创建一个用户端对象
                runCatching {
                    callback(buildClientSync(url, type, connectTimeout, readTimeout, writeTimeout), null)
                }.onFailure {
                    // the query string carries the registration code, so it is left out of the log
                    Log.e("buildClient", "buildClient ($type) : ${url.substringBefore("?")}", it)
                    runCatching {
                        callback(null, it)
                    }.onFailure {
                        if (bConfig._debug.isDebug)
                        Log.e("buildClient", "buildClient<callback> ($type) : ${url.substringBefore("?")}", it)
                    }
                }
            }.start()
        }

        fun queryNetBreakIdentifier(type: String = "DarkRoom", callback: (anInterface: KKServerItemBreakIdentifierItem?, typeNetKKError: TypeNetKKey) -> Unit) =
            buildClient("$KKServerUrl/KKKEY/DarkRoom?id=${bConfig.androidId}&key=${bConfig.registrationCode}", type) { response, _ ->
                if (response != null && response.isSuccessful) {
                    val string = response.body?.string() ?: ""
                    val runCatching = runCatching { Gson().fromJson(string, KKServerItemBreakIdentifierItem::class.java) }
                    callback(runCatching.getOrNull(), TypeNetKKey.NetSuccess)
                } else callback(null, TypeNetKKey.NetFailed)
            }

        fun queryNetToken(type: String = "queryToken", callback: (anInterface: AuthToken?, typeNetKKError: TypeNetKKey) -> Unit) {
            if (bConfig.registrationCode.isEmpty()) {
                callback(null, TypeNetKKey.offline)
                return
            }
            buildClient("$KKServerUrl/KKKEY?id=${bConfig.androidId}&token=${bConfig.registrationCode}", type) { response, _ ->
                if (response != null && response.isSuccessful) {//网络成功
                    val string = response.body?.string() ?: ""
                    val runCatching = runCatching { Gson().fromJson(string, AuthToken::class.java) }
                    runCatching.onFailure { Log.e("queryNetToken", "", it) }
                    callback(runCatching.getOrNull(), TypeNetKKey.NetSuccess)
                } else callback(null, TypeNetKKey.NetFailed)
            }
        }

        fun queryMachine(type: String = "queryToken", callback: (anInterface: KKServerUserMachineItem?,error:String?) -> Unit) {
            var devicesId = KKKeyUtils.generateMD5(bConfig.androidId.lowercase(Locale.ROOT))
            if (devicesId.isNullOrEmpty())  return callback(null,"devicesId is null")
            val y = FormatElapsed.formatTimestamp(null, "yyyy-MM-dd".replace(".{3}$".toRegex(), ""))
            devicesId = "${devicesId.replace("0","")}${bConfig.apkSha256}::$y--"
            devicesId = KKKeyUtils.generateMD5(devicesId,true)?.uppercase(Locale.ROOT)
            buildClient("$KKServerUrl/KKKEY/MachineLicenseInfo?token=${devicesId}&id=${bConfig.androidId}&key=${bConfig.registrationCode}", type) { response, _ ->
                if (response != null && response.isSuccessful) {//网络成功
                    val string = response.body?.string() ?: ""
                    val parseReturn = runCatching { Gson().fromJson(string, KKServerUserMachineItem::class.java) }
                    parseReturn.onFailure { Log.e("queryMachine", "", it) }
                    callback(parseReturn.getOrNull(),null)
                } else callback(null,response?.message ?: "not response")
            }
        }

        fun queryUpdateSync(
            type: String = "queryUpdate",
            queryServerUrls : List<String> = listOf(
                "$KKURL/update/KKBMSAssistant/version.json?id=${bConfig.androidId}&key=${bConfig.registrationCode}",
                "hhoy://storage-one.example/kkbms/version.json",
                "hhoy://storage-two.example/download/version.json"
            ),
            isCache: Boolean = true
        ) : UpdateAppVersion? {
            var data : UpdateAppVersion? = null
            queryServerUrls.forEach {
                data = runCatching {
                    val obj = buildClientSync(it, type, 3 * 1000, 3 * 1000, 3 * 1000)
                    if (obj.isSuccessful) {
                        val string = obj.body?.string() ?: ""
                        if (string.isEmpty()) null else Gson().fromJson(string, UpdateAppVersion::class.java)
                    } else null
                }.getOrNull()
                if (data != null) {
                    data?.toJSON()?.let { FsUtil.writeContextTxt("version.json", it) }
                    return data
                }
            }
            if (data == null && isCache) {
                if (FsUtil.existsContext("version.json")) {
                    val readContextText = FsUtil.readContextText("version.json")
                    data = runCatching { Gson().fromJson(readContextText, UpdateAppVersion::class.java) }.getOrNull()
                }
            }
            return data
        }

        fun queryUpdate(
            type: String = "queryUpdate",
            callback: (anInterface: UpdateAppVersion?,error:String?) -> Unit
        ) {
            buildClient("$KKURL/update/KKBMSAssistant/version.json?id=${bConfig.androidId}&key=${bConfig.registrationCode}", type) { response, _ ->
                if (response != null && response.isSuccessful) {//网络成功
                    val string = response.body?.string() ?: ""
                    val runCatching = runCatching { Gson().fromJson(string, UpdateAppVersion::class.java) }
                    runCatching.onFailure { Log.e("queryUpdate", "", it) }
                    val parseReturn = runCatching.getOrNull()
                    if (parseReturn != null) FsUtil.writeContextTxt("version.json", string)
                    callback(parseReturn,null)
                } else callback(null,response?.message ?: "not response")
            }
        }

        fun queryPing(type: String = "queryPing", callback: (anInterface: KKServerPingItem?, typeNetKKError: TypeNetKKey) -> Unit) =
            buildClient("${KKServerUrl}/ping?aid=${bConfig.androidId}&token=${bConfig.registrationCode}&st=${System.currentTimeMillis()}", type) { response, _ ->
                if (response != null && response.isSuccessful) {
                    val string = response.body?.string() ?: ""
                    val runCatching = runCatching { Gson().fromJson(string, KKServerPingItem::class.java) }
                    runCatching.onFailure { Log.e("queryPing", "", it) }
                    callback(runCatching.getOrNull(),TypeNetKKey.NetSuccess)
                } else callback(null, TypeNetKKey.NetFailed)
            }


        @Suppress("ASSIGNED_VALUE_IS_NEVER_READ")
        suspend fun queryServerUrl() : String? {
            val anInterface = queryUpdateSync("queryServerUrl")
            Log.d("queryServerUrl", "queryServerUrl: $anInterface")
            anInterface ?: return null
            val typeNetKKError = anInterface.serverList?: return null
            val startT = System.currentTimeMillis()
            // ping every dynamic server and pick the one that answered fastest
            typeNetKKError.asFlow().filter { it.type == "dynamic" }.map {
                Pair(it.origin, runCatching {
                    val obj = KKServerUtil.buildClientSync("${it.origin}${it.ping}?aid=${bConfig.androidId}&token=${bConfig.registrationCode}&st=${System.currentTimeMillis()}", "queryServerUrl", 3 * 1000, 3 * 1000, 3 * 1000)
                    if (obj.isSuccessful) {
                        val string = obj.body?.string() ?: ""
                        if (string.isEmpty()) null else Gson().fromJson(string, KKServerPingItem::class.java)
                    } else null
                }.getOrNull()?.apply {
                    this.userHrtime = System.currentTimeMillis() - startT
                })
            }.buffer().toList().filter { it.second != null }.let {
                it.sortedBy { a -> -(a.second?.userHrtime ?: 5 * 1000) }
            }.also {
                it.forEach { a ->  Log.d("queryServerUrl", "${a.first}: ${a.second}") }
            }.lastOrNull()?.let { return it.first }?: run { return null }
        }

    }

}
