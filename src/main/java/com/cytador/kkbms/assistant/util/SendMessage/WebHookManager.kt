/*
 * Builds a battery-status message from live BMS readings and sends it to a configured webhook by
 * GET or POST on a background thread. At construction, the template is filled once into
 * contentInput. If the URL contains the {{内容}} placeholder, the URL-encoded content is embedded
 * into theUrl; the send methods use these stored values. Each send method clears isSending when
 * the request ends and records successSentTime on an HTTP success. Results go to an optional
 * callback. sendRoutine builds a fresh instance from the current config and picks the method from
 * the configured type.
 */
package com.cytador.kkbms.assistant.util.SendMessage

import android.net.Uri
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.TowerBms.chargingCalculationTime
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.round

class WebHookManager(url:String = bConfig.webHook.webHookUrl,content:String = bConfig.webHook.messageFormat) {

    // 消息上一次发送的时间
    var lastSentTime: Long = 0
    /**
     * Set only after a successful response in Get or post; failed or unreachable requests leave it
     * unchanged.
     */
    var successSentTime :Long = 0
    // 消息发送中
    var isSending = AtomicBoolean(false)

    /**
     * Evaluated during construction before the init block runs, so it is a snapshot of the
     * readings at that moment, and init can already use it.
     */
    var contentInput: String = formatContent(content)
        get() = field

    var theUrl: String = url
        get() = field

    /**
     * Keeps the raw URL with its placeholder so post can still tell whether the content was moved
     * into the URL after theUrl was rewritten.
     */
    var urlOid: String = url
        get() = field

    init {
        // 如果有 {{内容}} 则替换内容
        theUrl = if (url.contains("{{内容}}")) {
            // Uri.encode percent-encodes newlines, spaces and Chinese text so the multi-line
            // message survives as part of the URL.
            url.replace("{{内容}}", Uri.encode(contentInput))
        } else {
            url
        }
    }

    // 获取预计充电时长
    private fun chargingTimeStr():String{
        // A measured current below 0.1 A counts as idle, so the battery card's max charging
        // current is used instead; for example, 0.05 A falls back to that maximum.
        return chargingCalculationTime(
            BmsInfoMainConfig.device.ratedCapacity,
            BmsInfoMainConfig.battery8909Status.capacity,
            if (BmsInfoMainConfig.batteryStatus.current >= 0.1) BmsInfoMainConfig.batteryStatus.current else BmsInfoMainConfig.batteryStatusCard.maxChargingCurrent
        )
    }

    // 获取文本消息字符串
    private fun getTextMessageStr(): String {
        // trimMargin strips everything up to each '|', and the first line keeps its trailing
        // space, so the title line reads like "【实时电量反馈】 [ 80 ] ". At soc 30 while not charging,
        // the title is swapped for the low-battery one.
        return """【实时电量反馈】 [ ${BmsInfoMainConfig.batteryStatus.soc} ] 
                  |剩余电量：${BmsInfoMainConfig.batteryStatus.soc} %
                  |当前状态：${BmsInfoMainConfig.visualizationBatteryStatus()}
                  |当前电流: ${BmsInfoMainConfig.batteryStatus.current} A
                  |当前电压: ${BmsInfoMainConfig.batteryStatus.voltage} V
                  |剩余容量: ${BmsInfoMainConfig.battery8909Status.capacity} AH
                  |充电状态: ${ if(BmsInfoMainConfig.batteryStatus.charging)"充电中" else if(BmsInfoMainConfig.batteryStatus.current >= 0.1)"放电中" else "静置中"}
                  |预计公里数：${BmsInfoMainConfig.device.kilometersEstimatedKM} KM
                  |预计充电时长: ${chargingTimeStr()} (依照历史数据)
                  |电池信号强度: ${BmsInfoMainConfig.bluetoothRssiStr(BmsInfoMainConfig.bluetoothRssi)}
                """.trimMargin().run {
                    //为低电量后更换标题为《低电量警告》
                    if ( BmsInfoMainConfig.batteryStatus.soc <= 35u && !BmsInfoMainConfig.batteryStatus.charging) {
                        replace("【实时电量反馈】", "【低电量警告】")
                    } else {
                        this
                    }
                }
    }

    /**
     * Replacements run in order on the template. {{信号}} does not consume {{信号文本}} because the
     * closing braces differ. {{计公里}} yields a Double string, e.g. capacity 12.3 gives round(30.75)
     * = "31.0".
     */
    fun formatContent(format: String): String {
        val allStr = getTextMessageStr()
        // 替换占位符
        val substituteStr = format
            .replace("{{百分比}}", BmsInfoMainConfig.batteryStatus.soc.toString())
            .replace("{{容量}}", BmsInfoMainConfig.battery8909Status.capacity.toString())
            .replace("{{电流}}", BmsInfoMainConfig.batteryStatus.current.toString())
            .replace("{{电压}}", BmsInfoMainConfig.batteryStatus.voltage.toString())
            .replace("{{实时评价}}", BmsInfoMainConfig.visualizationBatteryStatus().toString())
            .replace("{{状态}}", BmsInfoMainConfig.visualizationBatteryStatus().toString())
            .replace("{{信号}}", BmsInfoMainConfig.bluetoothRssi.toString())
            .replace("{{信号文本}}", BmsInfoMainConfig.bluetoothRssiStr(BmsInfoMainConfig.bluetoothRssi).toString())
            //低电量布尔值
            .replace("{{低电布尔}}", (BmsInfoMainConfig.batteryStatus.soc <= 35u && !BmsInfoMainConfig.batteryStatus.charging).toString())
            .replace("{{电源}}", if (BmsInfoMainConfig.batteryStatus.charging) "充电中" else if(BmsInfoMainConfig.batteryStatus.current >= 0.1)"放电中" else "静置中")
            .replace("{{标题}}", allStr.split("\n").getOrNull(0) ?: "")
            .replace("{{充时长}}",  chargingTimeStr().toString() )
            .replace("{{计公里}}",  round(BmsInfoMainConfig.battery8909Status.capacity * 2.5).toString() ) // 1ah = 2.5 公里
            .replace("{{消息全量}}", allStr)

        return substituteStr
    }

    // 判断字符串是否是JSON
    fun isJSON(jsonStr: String):Boolean {
            // Only an object or array counts. A bare number or quoted string parses but returns
            // false, and malformed text throws and returns false.
            try {
                val jsonElement: JsonElement = JsonParser.parseString(jsonStr)
                return jsonElement.isJsonObject || jsonElement.isJsonArray
            } catch (e: Exception) {
                return false
            }
    }

    // 执行get请求
    fun Get(callback: ((String) -> Unit)? = null) {
        // execute() blocks, so each call runs on its own new thread with a new OkHttpClient;
        // Android rejects network calls on the main thread.
        Thread {
            try {
                    OkHttpClient().newCall(
                        Request.Builder()
                            .url(theUrl)

                            .get()
                            .build()
                    ).execute().use { response ->
                        // 设置消息发送状态
                        this.isSending.set(false)
                        if (!response.isSuccessful) {
                            callback?.invoke("执行失败代码 [${response.code}]")
                            return@use
                        }
                        this.successSentTime = System.currentTimeMillis()
                        callback?.let {
                            val bodyStr =  response.body?.string() ?: ""
                            // Pulls the value of a "msg" field, e.g.
                            // {"code":0,"msg":"ok","data":1} gives ok. If the pattern does not
                            // match, the whole body is passed on unchanged.
                            val messageStr = bodyStr.replace(".+?msg\":\"(.+?)\".+".toRegex(), "$1")
                            it(messageStr)
                        }
                    }
                }catch (e:Exception){
                    this.isSending.set(false)
                    callback?.invoke("创建连接失败")
                }
        }.start()
    }

    // 执行post请求
    fun post(callback: ((String) -> Unit)? = null) {

        Thread {
            try {
                    val client = OkHttpClient()
                    var mediaType: MediaType? = null

                    // The content type follows the message itself: a template that renders to a
                    // JSON object or array is sent as JSON, anything else as plain text.
                    if (this.isJSON(this.contentInput)) {
                        mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                    } else {
                        mediaType = "text/plain; charset=utf-8".toMediaTypeOrNull()
                    }


                        // 直接丢到url里
                        var body :RequestBody = if(urlOid.contains("{{内容}")){
                            "".toRequestBody(mediaType)
                        }else{
                            // Used only when the raw URL has no content placeholder; otherwise the
                            // body is left empty because the content already travels in theUrl.
                            this.contentInput.toRequestBody(mediaType)
                        }

                        client.newCall(
                            Request.Builder()
                                .url(this.theUrl)
                                .post(body)
                                .build()
                        ).execute().use { response ->
                            // 设置消息发送状态
                            this.isSending.set(false)
                            if (!response.isSuccessful) {
                                callback?.invoke("失败代码 [${response.code}]")
                                return@use
                            }
                            this.successSentTime = System.currentTimeMillis()
                            // A missing body yields an empty string, and the msg extraction works
                            // as in Get.
                            callback?.invoke(response.body?.string()?.replace(".+?msg\":\"(.+?)\".+".toRegex(), "$1") ?: "")
                        }

                }catch (e:Exception){
                    this.isSending.set(false)
                    callback?.invoke("创建连接失败")
                }
        }.start()
    }





    fun sendRoutine(){
        // A new instance re-reads config and current readings, so each routine send carries fresh
        // values rather than this instance's snapshot. Types other than exactly "GET" or "POST"
        // send nothing.
        val newInst = WebHookManager(bConfig.webHook.webHookUrl,bConfig.webHook.messageFormat)
        if(bConfig.webHook.webHookType == "GET"){
            newInst.Get()
        }
        if(bConfig.webHook.webHookType == "POST"){
            newInst.post()
        }
    }

}
