/*
 * Builds a battery status report from the live BmsInfoMainConfig readings and posts it as JSON to
 * a push-notification HTTP endpoint on a background thread, then reports the outcome to the caller
 * as a string. goSendPostRequest is the entry point: it marks the manager as busy, stamps the send
 * time and starts a thread. That thread has formatContentForText build the body, using the
 * caller's text or, when none is given, the markdown report from getMarkdownMessageStr and
 * chargingTimeStr. The isSending flag is shared between the caller's thread and the worker, and
 * calls made while it is set are dropped until a response or exception clears it.
 */
package com.cytador.kkbms.assistant.util.SendMessage

import com.google.gson.JsonObject
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.TowerBms.chargingCalculationTime
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default token is read from bConfig when the instance is created, and the same value goes
 * into both the URL query and the JSON body.
 */
class PushPushAddManager(
    val token: String = bConfig.pushPush.token,
) {
    /**
     * 上次发送的时间戳
     */
    var lastSentTime: Long = 0

    /**
     * 上次成功发送的时间戳
     */
    var successSentTime: Long = 0

    /**
     * 是否发送中
     */
    var isSending = AtomicBoolean(false)

    /**
     * The fixed scheme and host prefix is replaced with the configured server, so requests go to
     * bConfig.pushPush.server with the token and markdown template as query parameters.
     */
    var url =
        "hhoy://www.pushplus.plus/send?token=${token}&template=markdown"
            .replace("hhoy://www.pushplus.plus", bConfig.pushPush.server)


    /**
     * 格式化文本
     */
    private fun formatContentForText(content: String?, title: String?): String {
        val postRequestJson = JsonObject()
        postRequestJson.addProperty("token", token)
        postRequestJson.addProperty(
            "title",
            title ?: "【实时电量反馈】 [ ${BmsInfoMainConfig.batteryStatus.soc} ]"
        )
        postRequestJson.addProperty("content", content ?: getMarkdownMessageStr())
        // Caller-supplied content is sent with the "txt" template, while the generated report
        // (null content) uses "markdown" so its font tags render.
        postRequestJson.addProperty("template", if (content == null) "markdown" else "txt")
        postRequestJson.addProperty("channel", bConfig.pushPush.channelKey())
        return postRequestJson.toString()
    }

    fun goSendPostRequest(contentJson:String?,sentCallback: ((String) -> Unit)?) {
        // While a previous send is in flight the call returns at once and sentCallback is never
        // invoked for it.
        if (isSending.get()){ return }
        isSending.set(true)
        lastSentTime = System.currentTimeMillis()
        Thread {
            try {
                val client = OkHttpClient()
                // 构建 JSON 请求体
                val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val jsonString = formatContentForText(contentJson, null)

                val body: RequestBody = jsonString.toRequestBody(jsonMediaType)
                // 创建请求对象
                val request: Request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
                // 执行请求并获取响应
                client.newCall(request).execute().use { response ->
                    isSending.set(false)
                    // OkHttp treats only 2xx codes as successful, so these labels reach the
                    // callback only on the failure branch below. Any code not listed falls back to
                    // "获取失败".
                    val resultMsg = when(response.code){
                        200 -> {"执行成功"}
                        302 -> {"未登录"}
                        401 -> {"请求未授权(排除开放接口功能是否启用)"}
                        403 -> {"请求IP未授权(开放接口中排除是否将请求IP加入到白名单中)"}
                        404 -> {"找不到服务器"}
                        500 -> {"系统异常，请稍后再试"}
                        600 -> {"数据异常，操作失败"}
                        805 -> {"无权查看"}
                        888 -> {"积分不足，需要充值"}
                        900 -> {"用户账号使用受限(请求次数过多，停止继续请求)"}
                        903 -> {"无效的用户令牌(发送消息使用的token不正确)"}
                        905 -> {"账户未进行实名认证(实名认证后即可发送消息)"}
                        909 -> {"服务端验证错误（具体查看返回内容）"}
                        else -> null
                    }
                    if (!response.isSuccessful) {
                        sentCallback?.invoke(resultMsg ?: "获取失败")
                        return@use
                    }
                    successSentTime = System.currentTimeMillis()
                    // Extracts the msg field from the reply; for example,
                    // {"code":200,"msg":"请求成功","data":1} yields 请求成功. If the pattern does not
                    // match, the whole body is passed through, and a missing body gives an empty
                    // string.
                    sentCallback?.invoke((response.body?.string()?:"").replace(".+?msg\":\"(.+?)\".+".toRegex(), "$1"))
                }
            } catch (e:Exception){
                // Any exception, such as a network failure or an error while building the request,
                // clears the busy flag so later sends are not blocked.
                isSending.set(false)
                sentCallback?.invoke("创建连接失败")
            }
        }.start()
    }

    // 充电汇总时间
    private fun chargingTimeStr(): String {
        // Uses the live current once it reaches 0.1 A, for example 5.2 A. At 0 A it would give no
        // usable rate, so the card's maximum charging current is used instead.
        return if (BmsInfoMainConfig.batteryStatus.current >= 0.1) {
            chargingCalculationTime(BmsInfoMainConfig.device.ratedCapacity, BmsInfoMainConfig.battery8909Status.capacity, BmsInfoMainConfig.batteryStatus.current)
        } else chargingCalculationTime(BmsInfoMainConfig.device.ratedCapacity, BmsInfoMainConfig.battery8909Status.capacity,
            BmsInfoMainConfig.batteryStatusCard.maxChargingCurrent)
    }

    // 文本消息模版
    private fun getTextMessageStr(): String {
        val textMessageStr = """【实时电量反馈】 [ ${BmsInfoMainConfig.batteryStatus.soc} ] 
          |剩余电量：${BmsInfoMainConfig.batteryStatus.soc} %
          |当前状态：${BmsInfoMainConfig.visualizationBatteryStatus()}
          |当前电流: ${BmsInfoMainConfig.batteryStatus.current} A
          |当前电压: ${BmsInfoMainConfig.batteryStatus.voltage} V
          |剩余容量: ${BmsInfoMainConfig.battery8909Status.capacity} AH
          |充电状态: ${if (BmsInfoMainConfig.batteryStatus.charging) "充电中" else if (BmsInfoMainConfig.batteryStatus.current >= 0.1) "放电中" else "静置中"}
          |预计公里数：${BmsInfoMainConfig.device.kilometersEstimatedKM} KM
          |预计充电时长: ${chargingTimeStr()} (依照历史数据)
          |电池信号强度: ${BmsInfoMainConfig.getBluetoothRssiStr(BmsInfoMainConfig.bluetoothRssi)}
        """.trimMargin()
        // Swaps the title for a low-battery warning when SOC is 35 or less and the battery is not
        // charging. For example, SOC 30 while discharging gives 【低电量警告】.
        return if (BmsInfoMainConfig.batteryStatus.soc <= 35u && !BmsInfoMainConfig.batteryStatus.charging)  textMessageStr.replace("【实时电量反馈】","【低电量警告】")
        else textMessageStr
    }

    // Markdown语法消息模版
    private fun getMarkdownMessageStr(): String {
        val markdownMessage = """
          |【实时电量反馈】 [ <font color="info">${BmsInfoMainConfig.batteryStatus.soc}</font> ] 
          |>剩余电量：<font color="info">${BmsInfoMainConfig.batteryStatus.soc} %</font>
          |>当前状态：<font color="comment">${BmsInfoMainConfig.visualizationBatteryStatus()}</font>
          |>当前电流: <font color="comment">${BmsInfoMainConfig.batteryStatus.current} A</font>
          |>当前电压: <font color="comment">${BmsInfoMainConfig.batteryStatus.voltage} V</font>
          |>剩余容量: <font color="comment">${BmsInfoMainConfig.battery8909Status.capacity} AH</font>
          |>充电状态: <font color="comment">${if (BmsInfoMainConfig.batteryStatus.charging) "充电中" else if (BmsInfoMainConfig.batteryStatus.current >= 0.1) "放电中" else "静置中"}</font>
          |>预计公里数：<font color="comment">${BmsInfoMainConfig.device.kilometersEstimatedKM} KM</font>
          |>预计充电时长: <font color="comment">${chargingTimeStr()} (依照历史数据)</font>
          |>电池信号强度: <font color="comment">${BmsInfoMainConfig.getBluetoothRssiStr(BmsInfoMainConfig.bluetoothRssi)}</font>
        """.trimMargin()
        // In the low-battery case the info colour is also changed to warning, which recolours only
        // the two SOC values tagged "info".
        return if (BmsInfoMainConfig.batteryStatus.soc <= 35u && !BmsInfoMainConfig.batteryStatus.charging)  markdownMessage.replace("【实时电量反馈】","【低电量警告】").replace("\"info\"","\"warning\"")
        else markdownMessage
    }
}
