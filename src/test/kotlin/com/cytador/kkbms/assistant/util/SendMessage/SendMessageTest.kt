package com.cytador.kkbms.assistant.util.SendMessage

import com.cytador.kkbms.assistant.initConfigGlobals
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.ipcChannel.LiveEvent
import com.google.gson.JsonParser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.LocalHttpServer
import unnamed.SendEmail
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Each alert channel against a stand-in on 127.0.0.1: [LocalHttpServer] for WeCom, PushPlus and the
 * webhook, GreenMail for SMTP.
 */
@RunWith(JakartaMailTestRunner::class)
class SendMessageTest {
    private val server = LocalHttpServer()
    private val base = server.url
    private val results = LinkedBlockingQueue<String>()

    private fun result() = results.poll(10, TimeUnit.SECONDS)!!

    // The n-th request (from 1) as "METHOD /path?query" (decoded) and its body, waiting for it.
    private fun request(n: Int): Pair<String, String> {
        val until = System.currentTimeMillis() + 10000
        while (server.requestBodies.size < n && System.currentTimeMillis() < until) Thread.sleep(20)
        return URLDecoder.decode(server.requests[n - 1], "UTF-8") to server.requestBodies[n - 1]
    }

    @Before
    fun setUp() {
        initConfigGlobals(ApplicationProvider.getApplicationContext<Context>(), "mmkv.default")
        BmsInfoMainConfig.batteryStatus.soc = 57u
        BmsInfoMainConfig.batteryStatus.charging = true
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun weComRobotSendsTextAndMarkdownAndReportsAnError() {
        server.serve("/cgi-bin/webhook/send", """{"errcode":0,"errmsg":"ok"}""".toByteArray())
        bConfig.workWeChat.urlWX = "$base/cgi-bin/webhook/send?key=k1"
        bConfig.workWeChat.atAllWX = true
        val callback = { r: String?, e: Exception? -> results.add("$r|${e?.message}"); Unit }

        bConfig.workWeChat.messageTypeWX = "纯文本"
        bConfig.workWeChat.sendTestMessageWX(callback)
        assertEquals("""{"errcode":0,"errmsg":"ok"}|null""", result())
        val (line, body) = request(1)
        assertEquals("POST /cgi-bin/webhook/send?key=k1", line)
        var json = JsonParser.parseString(body).asJsonObject
        assertEquals("text", json["msgtype"].asString)
        assertTrue(json["text"].asJsonObject["content"].asString.startsWith("【实时电量反馈】 [ 57 ] \n剩余电量：57 %"))
        assertEquals("@all", json["text"].asJsonObject["mentioned_list"].asJsonArray[0].asString)

        bConfig.workWeChat.messageTypeWX = "Markdown"
        bConfig.workWeChat.sendTestMessageWX(callback)
        result()
        json = JsonParser.parseString(request(2).second).asJsonObject
        assertEquals("markdown", json["msgtype"].asString)
        assertTrue(json["markdown"].asJsonObject["content"].asString.startsWith("【实时电量反馈】 [ <font color=\"info\">57</font> ]"))

        // An HTTP error reaches the callback as an exception carrying the status message.
        server.status = 500
        bConfig.workWeChat.sendTestMessageWX(callback)
        assertEquals("null|Internal Server Error", result())
    }

    @Test
    fun pushPlusPostsJsonAndMapsItsErrorCodes() {
        server.serve("/send", """{"code":200,"msg":"请求成功","data":"1"}""".toByteArray())
        bConfig.pushPush.server = base
        bConfig.pushPush.token = "t0k"
        PushPushAddManager(bConfig.pushPush.token).goSendPostRequest(null) { results.add(it) }
        assertEquals("请求成功", result())
        val (line, body) = request(1)
        assertEquals("POST /send?token=t0k&template=markdown", line)
        val json = JsonParser.parseString(body).asJsonObject
        assertEquals("t0k", json["token"].asString)
        assertEquals("【实时电量反馈】 [ 57 ]", json["title"].asString)
        assertEquals("markdown", json["template"].asString)
        assertEquals("wechat", json["channel"].asString)
        assertTrue(json["content"].asString.startsWith("【实时电量反馈】 [ <font color=\"info\">57</font> ]"))

        server.status = 403
        PushPushAddManager(bConfig.pushPush.token).goSendPostRequest(null) { results.add(it) }
        assertEquals("请求IP未授权(开放接口中排除是否将请求IP加入到白名单中)", result())
    }

    @Test
    fun webHookGetFillsTheUrlAndPostSendsTheBody() {
        server.serve("/hook", """{"code":0,"msg":"ok","t":1}""".toByteArray())
        WebHookManager("$base/hook?text={{内容}}", "电量{{百分比}} {{电源}}").Get { results.add(it) }
        assertEquals("ok", result())
        assertEquals("GET /hook?text=电量57 充电中", request(1).first)

        WebHookManager("$base/hook", """{"soc":{{百分比}},"low":{{低电布尔}}}""").post { results.add(it) }
        assertEquals("ok", result())
        assertEquals("POST /hook" to """{"soc":57,"low":false}""", request(2))
        // the default template holds "%" and newlines: they reach the server encoded in the URL
        val manager = WebHookManager("$base/hook?text={{内容}}", bConfig.webHook.defaultMessageObject)
        manager.Get { results.add(it) }
        assertEquals("ok", result())
        assertEquals("GET /hook?text=" + manager.contentInput, request(3).first)

        server.status = 502
        WebHookManager("$base/hook?text={{内容}}", "{{百分比}}").Get { results.add(it) }
        assertEquals("执行失败代码 [502]", result())
        WebHookManager("$base/hook", "{{百分比}}").post { results.add(it) }
        assertEquals("失败代码 [502]", result())
    }

    @Test
    fun emailGoesOutWithTheSocInTheSubject() {
        val mail = GreenMail(ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
        mail.start()
        try {
            mail.setUser("bms@outlook.com", "bms@outlook.com", "secret")
            bConfig.mail.account = "bms@outlook.com"
            bConfig.mail.token = "secret"
            bConfig.mail.sendAccount = "owner@qq.com"
            bConfig.mail.host = "127.0.0.1"
            bConfig.mail.port = mail.smtp.port
            SendEmail.sendMail()
            assertTrue(mail.waitForIncomingEmail(10000, 1))
            val message = mail.receivedMessages[0]
            assertEquals("【实时电量反馈】 [ 57 ]", message.subject)
            assertEquals("owner@qq.com", message.allRecipients[0].toString())
            assertTrue((message.content as String).contains("剩余电量：<span style=\"color: rgb(54, 118, 166);\"><b>57 %</b>"))
        } finally {
            mail.stop()
        }
    }

    @Test
    fun reminderSendsOnTheFirstEnabledChannelOnly() {
        server.serve("/hook", "ok".toByteArray())
        server.serve("/send", "ok".toByteArray())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        LiveEvent(activity).initIpcLiveEvent()
        val method = bConfig.reminder.regularReminder
        method.notify = true
        method.webHOOK = true
        method.pushPlus = true
        bConfig.webHook.webHookUrl = "$base/hook?text={{内容}}"
        bConfig.webHook.webHookType = "GET"
        bConfig.webHook.messageFormat = "电量{{百分比}}"
        bConfig.pushPush.server = base

        // The notification comes first: nothing goes to the server.
        LiveEvent.sendBmsNotifyRoutineStatus()
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("电池状态更新", shadowOf(shown).contentTitle)
        assertTrue(shadowOf(shown).contentText.startsWith("当前电量 【 57 】"))

        // Without it the webhook is next, and PushPlus stays silent.
        method.notify = false
        LiveEvent.sendBmsNotifyRoutineStatus()
        assertEquals("GET /hook?text=电量57", request(1).first)
        Thread.sleep(500)
        assertEquals(1, server.requests.size)

        // With vibration first, the phone vibrates the set pattern: one 100 ms step per sign.
        method.webHOOK = false
        method.pushPlus = false
        method.phoneVibration = true
        bConfig.sendVibrationMode = "==__"
        bConfig.sendVibrationRepeat = 2
        LiveEvent.sendBmsNotifyRoutineStatus()
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(LongArray(8) { 100L }, shadowOf(activity.getSystemService(Vibrator::class.java)).pattern)
    }
}
