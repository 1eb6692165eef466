/*
 * Builds Work WeChat group-robot webhook messages from the current battery state and posts them as
 * JSON. A public send method reads live values from BmsInfoMainConfig, renders them into a text or
 * Markdown body, and wraps that body in the robot's message JSON. It then hands the JSON to one
 * shared sender that posts it on a new background thread. The isSending flag lets only one request
 * run at a time, and the callback always receives either the response body or an exception, never
 * both.
 */
package com.cytador.kkbms.assistant.util.SendMessage

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 企业微信消息管理
 */
class WorkWeChatMagManager(
    webHookUrl: String = bConfig.workWeChat.urlWX
) {

    /**
     * Set when a request starts, so it records every attempt, including ones that later fail.
     */
    var lastSentTime: Long = 0//上次发送时间
    /**
     * Updated only after a 2xx response, before the callback runs.
     */
    var successSentTime: Long = 0//上次发送成功的时间
    /**
     * Cleared on every completion path of the background thread; while it is true, new sends are
     * dropped.
     */
    var isSending = AtomicBoolean(false)//状态
    var url: String = webHookUrl

    /**
     * 获取纯文本消息
     */
    private fun formatContentForText(
        content: String,
        mentionedList: List<String>?
    ): String {
        // The result has the form {"msgtype":"text","text":{"content":...}}.
        val json = JsonObject()
        json.addProperty("msgtype", "text")

        val textObj = JsonObject()
        textObj.addProperty("content", content)
        // 添加被@的成员列表（可选）
        if (!mentionedList.isNullOrEmpty()) {
            // The mentioned_list key is added only for a non-empty list, so null and an empty list
            // give the same JSON.
            val mentionedArr = JsonArray()
            mentionedList.forEach { mentionedArr.add(it) }
            textObj.add("mentioned_list", mentionedArr)
        }
        json.add("text", textObj)
        return json.toString()
    }

    /**
     * 获取Markdown消息
     */
    private fun formatContentForMarkdown(
        content: String
    ): String {
        val json = JsonObject()
        json.addProperty("msgtype", "markdown")

        val textObj = JsonObject()
        textObj.addProperty("content", content)
        json.add("markdown", textObj)
        return json.toString()
    }

    /**
     * 获取图片消息
     */
    private fun formatContentForImage(
        base64Image: String,  // 图片Base64编码
        imageMd5: String // 图片MD5值
    ): String {
        // Builds the image payload, with the Base64 data and its MD5 nested under the "image" key.
        val json = JsonObject()
        json.addProperty("msgtype", "image")

        val imageObj = JsonObject()
            imageObj.addProperty("base64", base64Image)
            imageObj.addProperty("md5", imageMd5)

        json.add("image", imageObj)
        return json.toString()
    }

    /**
     * 真实的发送方法
     *
     * @param contentJson 详情json文本
     * @param callback 回调 1：返回结果，2：返回错误信息
     */
    private fun goSendPostRequest(
        contentJson : String,            // 要发送的 json 文本
        callback: ((String?, Exception?) -> Unit)?
    ) {
        // A send made while another is in flight returns here without invoking its callback.
        if (isSending.get()) {
            // 如果正在发送中，直接返回
            return
        }
        isSending.set(true)// 设置发送标签为正在发送中
        // The timestamp is taken before the thread starts, so it marks when the request was queued
        // rather than when it finished.
        lastSentTime = System.currentTimeMillis()//记录本次发送时间
        // 在后台线程中执行网络请求
        Thread {
            try {
                // Each send builds its own OkHttpClient and posts to the url value read when the
                // thread runs.
                val client = OkHttpClient()
                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val requestBody = contentJson.toRequestBody(mediaType)
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
                // use closes the response on every exit path. The flag is cleared before the
                // callback runs, so a callback can start the next send.
                client.newCall(request).execute().use { response ->
                    isSending.set(false)// 请求完成后设置发送标签为未发送中
                    // A non-2xx status becomes an Exception carrying the HTTP status message, and
                    // successSentTime is left unchanged.
                    if (!response.isSuccessful) {
                        // 请求失败，返回错误信息
                        callback?.invoke(null, Exception(response.message))
                        // This exits the thread lambda, and use still closes the response.
                        return@Thread
                    }
                    // 记录成功发送时间
                    successSentTime = System.currentTimeMillis()
                    // 请求成功，返回响应体
                    callback?.invoke(response.body?.string(), null)
                }
            } catch (e: IOException) {
                // 请求失败，返回错误信息
                isSending.set(false)// 请求完成后设置发送标签为未发送中
                // Network failures such as timeouts or refused connections arrive here with the
                // flag already reset.
                callback?.invoke(null, e)
            } catch (e: Exception) {
                // 请求失败，返回错误信息
                isSending.set(false)// 请求完成后设置发送标签为未发送中
                // Catches other errors, such as Request.Builder rejecting a malformed url.
                callback?.invoke(null, e)
            }
        }.start()
    }

    /**
     * 获取Text文本消息
     */
    private fun getTextMessageStr(): String {
        // Values are read when the message is built, so each send reports a fresh snapshot.
        val info = BmsInfoMainConfig
        // 纯文本消息
        var markdownContent = """
            |【实时电量反馈】 [ ${info.batteryStatus.soc.toString()} ] 
            |剩余电量：${info.batteryStatus.soc.toString()} %
            |当前状态：${info.visualizationBatteryStatus()}
            |当前电流: ${info.batteryStatus.current} A
            |当前电压: ${info.batteryStatus.voltage} V
            |剩余容量: ${info.battery8909Status.capacity} AH
            |充电状态: ${if (info.batteryStatus.charging) "充电中" else if (info.batteryStatus.current >= 0.1) "放电中" else "静置中"}
            |预计公里数：${info.device.kilometersEstimatedKM} KM
            |预计充电时长: ${MessageTemplate.chargingTimeStr()} (依照历史数据)
            |电池信号强度: ${info.getBluetoothRssiStr(info.bluetoothRssi)}
        """.trimMargin()

        // 电量不高于35%且未充电，更新内容中的标题为【低电量警告】
        if (
            info.batteryStatus.soc.toInt().toUByte() <= 35u &&
            !info.batteryStatus.charging
        ) {
            // The title changes only when the state of charge is at most 35 and the battery is not
            // charging. For example, 35 gives the warning title and 36 does not. The value is
            // converted through an 8-bit unsigned byte before the comparison.
            markdownContent = markdownContent.replace("【实时电量反馈】", "【低电量警告】")
        }
        return markdownContent
    }

    /**
     * 获取Markdown文本消息
     *
     * 获取当前消息模板
     *
     * 第一步 Markdown消息
     * 第二步 判断电量，如果电量大于35%或正在充电，则markdown中info颜色，如果电量在35%以内且未充电，则markdown中warning颜色，且更换【实时电量反馈】=>【低电量警告】
     */
    private fun getMarkdownMessageStr(): String {
        // Renders the same fields as the plain-text message inside font color tags, with each line
        // after the title quoted by a leading ">".
        val info = BmsInfoMainConfig
        // Markdown消息
        var markdownContent = """
            |【实时电量反馈】 [ <font color="info">${info.batteryStatus.soc.toString()}</font> ] 
            |>剩余电量：<font color="info">${info.batteryStatus.soc.toString()} %</font>
            |>当前状态：<font color="comment">${info.visualizationBatteryStatus()}</font>
            |>当前电流: <font color="comment">${info.batteryStatus.current} A</font>
            |>当前电压: <font color="comment">${info.batteryStatus.voltage} V</font>
            |>剩余容量: <font color="comment">${info.battery8909Status.capacity} AH</font>
            |>充电状态: <font color="comment">${if (info.batteryStatus.charging) "充电中" else if (info.batteryStatus.current >= 0.1) "放电中" else "静置中"}</font>
            |>预计公里数：<font color="comment">${info.device.kilometersEstimatedKM} KM</font>
            |>预计充电时长: <font color="comment">${MessageTemplate.chargingTimeStr()} (依照历史数据)</font>
            |>电池信号强度: <font color="comment">${info.getBluetoothRssiStr(info.bluetoothRssi)}</font>
        """.trimMargin()

        // 电量不高于35%且未充电，更新内容中的标题为【低电量警告】
        if (
            info.batteryStatus.soc.toInt().toUByte() <= 35u &&
            !info.batteryStatus.charging
        ) {
            // Only the quoted "info" color attributes on the title and charge lines turn to
            // "warning"; the "comment" colored lines keep their color.
            markdownContent = markdownContent
                .replace("【实时电量反馈】", "【低电量警告】")
                .replace("\"info\"", "\"warning\"")
        }

        return markdownContent
    }

    /**
     * 发送纯文本
     *
     * @param mentionedList 提到的人
     * @param callback 回调 1：返回结果，2：返回错误信息
     */
    fun sendForText(
        mentionedList: List<String>? = null,
        callback: ((String?, Exception?) -> Unit)? = null
    ) {
        // 纯文本消息内容
        val content = getTextMessageStr()
        // 格式化为JSON字符串
        val jsonString = formatContentForText(content,mentionedList)
        // 发送消息
        goSendPostRequest(jsonString, callback)
    }

    /**
     * 发送Markdown消息
     *
     * @param callback 回调 1：返回结果，2：返回错误信息
     */
    fun sendForMarkdown(
        callback: ((String?, Exception?) -> Unit)? = null
    ) {
        // Markdown消息内容
        val contentMarkdown = getMarkdownMessageStr()
        // 格式化为JSON字符串
        val jsonString = formatContentForMarkdown(contentMarkdown)
        // 发送消息
        goSendPostRequest(jsonString, callback)
    }

    /**
     * 根据当前消息类型进行发送
     *
     * 在后台线程中执行网络请求
     */
    fun sendAuto(
        callback: ((String?, Exception?) -> Unit)? = null
    ) {
        val messageTypeWX = bConfig.workWeChat.messageTypeWX
        val atAllWX = bConfig.workWeChat.atAllWX
        // Re-reads the config on every call, so changes to the URL or the message type apply
        // without creating a new manager.
        val urlWX = bConfig.workWeChat.urlWX
        // 使用当前 WechatMagManager 对象，并设置 webhook 地址
        url = urlWX
        // The url assignment above applies to this same instance, so later direct sendForText or
        // sendForMarkdown calls also use the new URL.
        val manager = this

        // The type names are matched exactly. Image and card types send Markdown, and any other
        // value sends nothing and never invokes the callback.
        when(messageTypeWX){
            "Markdown"->{
                manager.sendForMarkdown(callback)
            }
            "纯文本"->{
                // When atAllWX is on, the "@all" entry in mentioned_list mentions every group
                // member.
                val mentionedList = if (atAllWX) listOf("@all") else null
                manager.sendForText(mentionedList,callback)
            }
            "图片" -> {
                // 暂未实现，按Markdown发送
                manager.sendForMarkdown(callback)
            }
            "卡片" -> {
                // 暂未实现，按Markdown发送
                manager.sendForMarkdown(callback)
            }
            else -> {
                // 未知类型不发送
            }
        }
    }
}
