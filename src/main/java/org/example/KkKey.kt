/*
 * Checks license keys, device blacklist status and per-device license records against one HTTP
 * server, whose base address is decoded when this file loads, and writes the outcomes into
 * bConfig. Every request goes out as a GET with no proxy and carries the same User-Agent and
 * referer headers. Each network function starts its own Thread with a fresh OkHttpClient and calls
 * its callback on that worker thread. A flag in each one stops the callback from firing twice when
 * an exception follows a delivered result. isRegistrationEffective builds on isNetKKey, and
 * getMachineLicenseInfoAndUp builds on getMachineLicenseInfo.
 */
package org.example

import android.os.Build
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import com.cytador.kkbms.assistant.util.FormatElapsed
import com.cytador.kkbms.assistant.util.BreakIdentifierItem
import com.cytador.kkbms.assistant.util.KKServerUtil
import com.cytador.kkbms.assistant.util.PROVINCE_LIST
import com.cytador.kkbms.assistant.util.decodeBase64
import com.cytador.kkbms.assistant.util.isInternetReachable
import com.cytador.kkbms.assistant.util.launchInIOThread
import java.net.Proxy
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Base address for every request in this file. decodeBase64 produces it once, at class
 * initialisation, and each caller appends a "/KKKEY/..." path to it.
 */
val KKURL:String = "aHR0c\nHM6L\ty94LTE7b3czM\nDAzODkyNzUuECO\tY29zLmFwLXNoYW5\nna\tGECOFpLm\n\n15cWNs\tb3VkLmNvbQ=\t=".decodeBase64()

/**
 * Builds the referer header sent with every request. It packs device, app and location fields into
 * one query-like string under the scheme prefix, with key as the host part.
 */
fun getReferer(key:String = "app"):String{

    // takeLast keeps the tail when a value is too long, so a 25-character brand keeps only its
    // last 20 characters. A null build field becomes an empty string.
    val brand = (Build.BRAND ?: "").takeLast(20)
    val model = (Build.MODEL ?: "").takeLast(30)
    val android = (Build.VERSION.RELEASE ?: "").takeLast(20)

    // trimMargin strips the indentation up to each "|", but the line breaks stay. The regex filter
    // at the return removes them, along with spaces, so the result is a single line.
    val ref = """
       |kkbms://$key/?
       |brand=$brand&
       |model=$model&
       |android=$android&
       |v=${bConfig.appVersionCode}&
       |id=${bConfig.androidId}&
       |st=${bConfig.appStartNumberRuns}&
       |t=${System.currentTimeMillis()}&
       |rt=${bConfig.realTime}
       |p=${KKServerUtil.coordinateStr};${bConfig.publicIp};${PROVINCE_LIST.indexOf(bConfig.province)}
   """.trimMargin("|")

    // 只允许 URL 安全字符
    return ref.replace(Regex("[^0-9a-zA-Z()[.]=&?:;,/]"), "")
}

/**
 * Builds the User-Agent header from the app version, the install and update times, the device
 * build fields and the caller's type tag.
 */
fun getUserAgent(type: String): String {
    val appVersionName = bConfig.appVersionName
    val appVersionCode = bConfig.appVersionCode
    val androidId = bConfig.androidId
    val lastAppUpdateTime = bConfig.lastAppUpdateTime
    val firstAppInstallTime = bConfig.firstAppInstallTime
    val androidRelease = Build.VERSION.RELEASE
    val deviceModel = Build.MODEL

    // Spaces written here are removed by the filter below, so the pieces run together. For
    // example, "(45) " ends up as "(45)".
    val ua = "KKBmsAssistant $appVersionName ($appVersionCode) " +
            "$androidId (${Build.BRAND}; Android $androidRelease; $deviceModel)" +
            "lup/$lastAppUpdateTime fup/$firstAppInstallTime " +
            "type/$type"

    // 只保留字母数字和 ( ) . ; /
    return ua.replace(Regex("[^0-9a-zA-Z()[.];/]"), "")
}

/**
 * Callback form of the no-argument isInternetReachable. It runs the check through launchInIOThread
 * and then switches to Dispatchers.Main, so the callback runs on the main thread, unlike the
 * Thread-based functions in this file.
 */
fun isInternetReachable(callback: (Boolean) -> Unit) {
    launchInIOThread {
        val r = isInternetReachable()
        withContext(Dispatchers.Main){
            callback(r)
        }
    }
}

/**
 * Returns today's midnight in Asia/Shanghai as epoch milliseconds, whatever the device time zone
 * is. The value changes once a day, so any hash built from it changes daily too.
 */
fun getShanghaiStartOfDayTimestamp(): Long {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * Asks the server to activate key online. A 404 reports (false, null, NetFailed), and any 2xx
 * reports (true, body, NetSuccess). Other status codes produce no callback at all.
 */
fun GetNetOnlineKKKEY(key:Int,callback: (result:Boolean,value:String?, type: TypeNetKKey) -> Unit) {
    Thread{
        // 已经回调过则出现异常时不再回调
        var needCallback = true
        try {
            val http = OkHttpClient().newBuilder()
                .proxy(Proxy.NO_PROXY)
                .build()
            // Hash input: the MD5 of key plus a suffix (or the bare key if MD5 returns null), then
            // a decoded constant, "KKBMS&", and the Shanghai midnight timestamp. The request path
            // therefore differs each day for the same key.
            val mgms = (KKKeyUtils.generateMD5("$key".toString()+"+KK ONE") ?: "$key")+"NWEyMTg2M7b3cmZiZjI1".decodeBase64()+"KKBMS&"+getShanghaiStartOfDayTimestamp().toString()
            val xxx = KKKeyUtils.generateMD5(mgms)
            // Final path segment: the daily hash (empty if MD5 returns null), followed by "KEY"
            // and the raw key.
            val s = (xxx?:"")+"KEY$key"
            XLog.i("* :->  %s".replace("*","5Zyo57q/5r+A5\t\rrS7I7b3cOa/gOa0u+eggQ==".decodeBase64()), s)
            val request = Request.Builder()
                .url("$KKURL/KKKEY/ActivateOnline/" + s+"?id="+bConfig.androidId+"&sign="+KKKeyUtils.generateMD5(""+bConfig.androidId+"KKBMS!!!KK ONE!!"+key))
                .addHeader("User-Agent",getUserAgent("ActivateOnline"))
                .addHeader("referer",getReferer())
                .get().build()
            http.newCall(request).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (resp.code == 404) {
                    needCallback = false
                    callback(false,null, TypeNetKKey.NetFailed)
                }
                else if (resp.isSuccessful) {
                    needCallback = false
                    callback(true,body, TypeNetKKey.NetSuccess)
                }
            }
        } catch (e: Exception) {
            if (needCallback) {
                callback(false,null, TypeNetKKey.NetFailed)
            }
        }
    }.start()
}

/**
 * Fire-and-forget bind request. Bind is placed into the token parameter as is, the response is
 * ignored, and every Throwable is swallowed, so callers get no outcome.
 */
fun deviceActivationCodeBind(Bind:String) {
    Thread {
        try {
            OkHttpClient().newBuilder()
                .proxy(Proxy.NO_PROXY)
                .build()
                .newCall(Request.Builder()
                    .url("$KKURL/KKKEY/ActivateBind/?id="+ bConfig.androidId +"&token="+Bind+"&st="+ System.currentTimeMillis()+"&rt="+ bConfig.realTime)
                    .addHeader("User-Agent",getUserAgent("ActivateOnline"))
                    .addHeader("referer",getReferer())
                    .get().build())
                .execute()
                .use { resp->
                }
        }catch (e:Throwable){
        }
    }.start()
}

/**
 * 检查密钥有效
 * */
fun isNetKKey(key:String?,isForcedNet:Boolean= true,type:String? ="not",callback: (result:Boolean,value:String?, type: TypeNetKKey) -> Unit) {
    // Captured by the worker thread's lambda. It makes sure at most one of the three callbacks
    // below runs.
    var isActivity = true
    // A null key falls back to the stored registration code. The callbacks still pass back the
    // original key, which may be null.
    val nkl: String = key ?: bConfig.registrationCode
    // A key that fails the local format check is rejected at once, on the caller's thread, with no
    // request.
    if(!KKKeyUtils.isValidateKKKey(nkl)){
        callback(false,key, TypeNetKKey.KeyNotValid)
        return
    }
    // Offline shortcut. If the parsed key date lies outside the window from 3 days before now to 6
    // days after now, the key is accepted as offline without a request. A date 10 days ago, for
    // example, makes time_3 > date true. Dates inside the window still go to the server.
    if (!isForcedNet){
        val now = System.currentTimeMillis()
        val time_3 = now - (3*24*60 * 60 * 1000)
        val time_5 = now + (6*24*60 * 60 * 1000)

        val kkd = KKKeyUtils.parseKKKey(nkl)
        if(kkd.valid && (time_3 > kkd.date || kkd.date > time_5)){
            callback(true,nkl,TypeNetKKey.offline)
            return
        }
    }
    Thread{
        try {
            OkHttpClient().newBuilder()
                .proxy(Proxy.NO_PROXY)
                .build()
                .newCall(Request.Builder()
                    .url("$KKURL/KKKEY/$nkl?id="+ bConfig.androidId+"&cpuid=awit-ssl&type="+(type?:"not"))
                    .addHeader("User-Agent",getUserAgent(type?:"not"))
                    .addHeader("referer",getReferer())
                    .get().build())
                .execute()
                .use { resp->
                    resp.body?.close()
                    // A 404 means the server answered but does not know the key. It is reported as
                    // false with NetSuccess, which the NetFailed case (no answer) is kept apart
                    // from. Statuses other than 404 and 2xx produce no callback.
                    if (resp.code == 404 && isActivity ){
                        isActivity =false
                        callback(false,key, TypeNetKKey.NetSuccess)
                    }
                    if (resp.isSuccessful && isActivity ){
                        isActivity =false
                        callback(true,key, TypeNetKKey.NetSuccess)
                    }
                }
        }catch (e:Exception){
            if (isActivity ) {
                isActivity = false
                callback(false,key, TypeNetKKey.NetFailed)
            }
        }
    }.start()
}
/**
 * Fetches this device's license record and applies it to bConfig. Failures, and exceptions inside
 * the update, are ignored without a trace.
 */
fun getMachineLicenseInfoAndUp() {
    getMachineLicenseInfo { result, s ->
        if (s == null && result!=null) {
            try {
                bConfig.userMachine = result
                bConfig.userMachineDataLastGetTime = System.currentTimeMillis()
                // A nonzero server first-install time replaces the local one only if it is
                // earlier, so this value can only move backward.
                if(result.deviceFirstTimeUtc !=0L){
                    if(bConfig.firstAppInstallTime > result.deviceFirstTimeUtc){
                        bConfig.firstAppInstallTime = result.deviceFirstTimeUtc
                    }
                }
                // A blocked device loses trial rights and any registration. The app is stopped
                // through IpcMain only when it was registered, and the install time is reset to
                // now minus 1095 ms.
                if (result.block == 1) {
                    bConfig.isUserNotHaveTrialPermission = true
                    if(bConfig.registrationCode.isNotEmpty() || bConfig.registrationUser){
                        IpcMain.appCommand.stopApp(3500,10000)
                    }
                    bConfig.trialStartTime = 0L
                    bConfig.registrationCode = ""
                    bConfig.registrationUser = false
                    bConfig.batteriesSeriesJoinMax = 0L
                    bConfig.disableSensitiveAuthorizations = false
                    bConfig.firstAppInstallTime = System.currentTimeMillis() - 1095L
                }else{
                    bConfig.isAppNetwork = true
                    // An existing registration is kept as is; server tokens only fill an empty
                    // one.
                    if (bConfig.registrationCode.isNotEmpty()){
                        return@getMachineLicenseInfo
                    }
                    val ckTk = result.token.run { this ?: "" }
                    val ckmTk = result.mainToken.run { this ?: "" }

                    var kk = ""
                    // mainToken takes priority. token is used only when mainToken is null or
                    // empty.
                    if (ckmTk.isNotEmpty()) {
                        kk = ckmTk
                    }else{
                        if (ckTk.isNotEmpty()) {
                            kk = ckTk
                        }
                    }
                    if (kk.isNotEmpty()){
                        val kkd = KKKeyUtils.parseKKKey(kk)
                        // A token is adopted only if it parses as valid and has a nonzero
                        // daysRemaining. Adoption sets the same fields as a successful
                        // isRegistrationEffective.
                        if (kkd.daysRemaining != 0.toULong() && kkd.valid){
                            bConfig.trialStartTime = 0L
                            bConfig.registrationCode = kk
                            bConfig.registrationUser = true
                            bConfig.batteriesSeriesJoinMax = 200L
                            bConfig.disableSensitiveAuthorizations = false
                        }
                    }

                }
            }catch (e:Throwable){
            }
        }
    }
}
/**
 * Queries the license record for a device ID derived from hashes. It reports either (record, null)
 * or (null, error text), and the AtomicBoolean lets only the first outcome through.
 */
fun getMachineLicenseInfo(serverAddress: String = KKURL+"",callback: (result: UserMachineItemEx?, value: String?) -> Unit){
    val ab = AtomicBoolean(true)
    Thread{
        try {
            val type = "MachineQuery"
            val http = OkHttpClient().newBuilder()
                .proxy(Proxy.NO_PROXY)
                .build()
            val androidId = bConfig.androidId.lowercase()
            val hash = KKKeyUtils.generateMD5(androidId)
            if (hash.isNullOrEmpty()){
                if(ab.getAndSet(false)) {
                    callback(null, "devicesId is null")
                }
                return@Thread
            }
            // Removing the last three characters turns "yyyy-MM-dd" into "yyyy-MM", so the date in
            // the hash has month precision.
            val yyyyMMdd =FormatElapsed.formatTimestamp(null,"yyyy-MM-dd".replace(Regex(".{3}\$"),""))
            // The device ID is the MD5 of the androidId hash with every '0' removed, plus
            // apkSha256, "::", the month string and "--", in uppercase. The same device therefore
            // gets a different ID each month or after the APK changes.
            val deviceId= KKKeyUtils.generateMD5(hash.replace("0","")+bConfig.apkSha256+"::"+yyyyMMdd+"--",true)?.uppercase()
            if (deviceId.isNullOrEmpty()){
                if(ab.getAndSet(false)) {
                    callback(null, "deviceId is null")
                }
                return@Thread
            }
            val reqkkoo:(Request.Builder)-> Unit ={
                it.url("$serverAddress/KKKEY/MachineLicenseInfo/$deviceId")
                    .addHeader("referer",getReferer())
                    .addHeader("User-Agent",getUserAgent(type))
                    .get()
            }
            val request = Request.Builder()
                .apply(reqkkoo)
                .build()
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    if(ab.getAndSet(false)) {
                        callback(null, resp.message)
                    }
                    return@use
                }
                val body = resp.body?.string() ?: ""
                val json = UserMachineItemEx.fromJSON(body)
                if (ab.getAndSet(false)) {
                    // Any 2xx body that fails to parse, or parses with an empty deviceFirstTime,
                    // is reported as "not JSON !!!".
                    if(json == null || json.deviceFirstTime.isEmpty()){
                        callback(null, "not JSON !!!")
                    }
                    else{
                        callback(json, null)
                    }

                }
            }
        } catch (e: Throwable) {
            if (ab.getAndSet(false)) {
                callback(null,e.message)
            }
        }
    }.start()
}


/**
 * 检查用户许可
 * */
fun checkAuthorizationPermission() {
    // Sets the authorized flag to true every time, with no check or request.
    bConfig.authorized = true
}

/**
 * Looks key up on the blacklist endpoint in two URL forms, in order. A null key appears as "null"
 * in the URLs. Every outcome passes a null value: NetSuccess whether or not the marker is found,
 * and NetFailed on an exception before any callback.
 */
fun getNetBreakIdentifier(key:String?,type: String? ="not",callback: (value: BreakIdentifierItem?, type: TypeNetKKey) -> Unit){
    var isActivity = true
    Thread{
        try {
            val urls = arrayOf(
                "$KKURL/KKKEY/DarkRoom/$key?id="+ bConfig.androidId+"&cpuid=awit-ssl&type="+(type?:"not"),
                "$KKURL/KKKEY/DarkRoom/"+ bConfig.androidId+"?key=$key&cpuid=awit-ssl&type="+(type?:"not"))
            // The loop keeps requesting the second URL even after a match. The isActivity guard
            // stops that second response from calling back again.
            for (url in urls){
                OkHttpClient().newBuilder()
                    .proxy(Proxy.NO_PROXY)
                    .build()
                    .newCall(Request.Builder()
                        .url(url)
                        .addHeader("referer",getReferer())
                        .addHeader("User-Agent",getUserAgent(type?:"not"))
                        .get().build())
                    .execute()
                    .use {resp ->
                        val str: String = resp.body?.string() ?: ""
                        // A match needs a 2xx response whose body contains the decoded marker
                        // text. Non-2xx responses are read and then skipped.
                        if(resp.isSuccessful && str.contains("VGhlIGN1c\tnJ7b3clbnQgYWNjb\t3VudCBoECOY\tXMgYmVlbiBj\nYW5jZWxsZWQ=".decodeBase64()) && isActivity ){
                            isActivity =false
                            callback(null, TypeNetKKey.NetSuccess)
                        }
                    }
            }
            if (isActivity ) {
                isActivity = false
                callback(null, TypeNetKKey.NetSuccess)
            }
        }catch (e:Exception){
            if (isActivity ) {
                isActivity = false
                callback(null, TypeNetKKey.NetFailed)
            }
        }
    }.start()
}
/**
 * Same two-URL blacklist check. It reports true when either response contains the marker, false
 * with NetSuccess when neither does, and false with NetFailed on an exception.
 */
fun isNetBreakKkey(key:String?,type: String? ="not",callback: (isNet: Boolean, value: String?,type: TypeNetKKey) -> Unit){
    var isActivity = true
    Thread{
        try {
            val urls = arrayOf(
                "$KKURL/KKKEY/DarkRoom/$key?id="+ bConfig.androidId+"&cpuid=awit-ssl&type="+(type?:"not"),
                "$KKURL/KKKEY/DarkRoom/"+ bConfig.androidId+"?key=$key&cpuid=awit-ssl&type="+(type?:"not"))

            for (url in urls){
                OkHttpClient().newBuilder()
                    .proxy(Proxy.NO_PROXY)
                    .build()
                    .newCall(Request.Builder()
                        .url(url)
                        .addHeader("referer",getReferer())
                        .addHeader("User-Agent",getUserAgent(type?:"not"))
                        .get().build())
                    .execute()
                    .use {resp ->
                        val str: String = resp.body?.string() ?: ""
                        if(resp.isSuccessful && str.contains("VGhlIGN1c\tnJ7b3clbnQgYWNjb\t3VudCBoECOY\tXMgYmVlbiBj\nYW5jZWxsZWQ=".decodeBase64()) && isActivity ){
                            isActivity =false
                            callback(true, key,TypeNetKKey.NetSuccess)
                        }
                    }
            }
            if (isActivity) {
                isActivity = false
                callback(false, key,TypeNetKKey.NetSuccess)
            }
        }catch (e:Exception){
            if (isActivity ) {
                isActivity = false
                callback(false, key, TypeNetKKey.NetFailed)
            }
        }
    }.start()
}

/**
 * Verifies a registration code and stores it. The comparison with the stored code ignores case,
 * but the caller's casing is what gets saved.
 */
fun isRegistrationEffective(registrationCodeIn: String, callback: (Boolean, String) -> Unit) {
    val registrationCode = registrationCodeIn
    if(bConfig.registrationCode.lowercase() != registrationCode.lowercase()){
        // A new code is checked through isNetKKey with a forced network request. A KeyNotValid
        // result falls to the empty else branch, so this caller gets no callback in that case.
        isNetKKey(registrationCode) { result, _, type ->
            if (result) {
                bConfig.trialStartTime = 0L
                bConfig.registrationCode = registrationCode
                bConfig.registrationUser = true
                bConfig.batteriesSeriesJoinMax = 200L
                bConfig.disableSensitiveAuthorizations = false
                callback(true, "5b2T5YmN7b3c6K6\t+5aSH57b3cbeyECO5oi\tQ5Yqf57b3co6I5p2D".decodeBase64())
                return@isNetKKey
            }
            when(type){
                TypeNetKKey.NetFailed -> {
                    callback( false, "6L7b3c+e5o6l5pyN5Yqh\t5Zmo5aSx6LECOSl77yM5b7b3c\t2T5YmNIOWPt7b3c+autS/ov4fmnJ8g5\tr+ECOA5rS756CB57b3cLiN5\tpSv5oyB56a757q/5r+A5rS7".decodeBase64())
                }
                // Reaching the server without acceptance wipes any existing registration, not just
                // the rejected code.
                TypeNetKKey.NetSuccess -> {
                    bConfig.trialStartTime = 0L
                    bConfig.registrationCode = ""
                    bConfig.registrationUser = false
                    bConfig.batteriesSeriesJoinMax = 0L
                    bConfig.disableSensitiveAuthorizations = false
                    callback( false,"5q2k5r+\tA5rS757b3c6CB5Li\tN5a2Y5Zyo7b3c77yM6K+35\tqOA5p+l6ECOIG7b3cU57O75bel56iL5\tbiI57b3cp+l6K+i".decodeBase64())
                }
                else -> {}
            }
        }
    }else{
        // The same code is rechecked only to restore batteriesSeriesJoinMax. The caller's callback
        // is never called on this path.
        isNetKKey(registrationCode) { result, _, _ ->
            if (result) {
                bConfig.batteriesSeriesJoinMax = 200L
            }
        }
    }
}
