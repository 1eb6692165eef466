package com.cytador.kkbms.assistant

import com.cytador.kkbms.assistant.util.SendMessage.WorkWeChatMagManager
import kotlin.properties.Delegates

// Holds the nested WebHook and WorkWeChat settings. Each setting is read from MMKV and
// exposed as an observable property.
object ApplicationConfig {

    class WebHook {

        val theKey: String = "WebHook"

        /**
         * The initial value is read once when an instance is built, so BKV must be set by then or
         * the !! throws; later writes are skipped while BKV is null.
         */
        var webHookUrl: String by Delegates.observable(
            BKV!!.getString("$theKey.webHookUrl", "hhoy://xxx.xx/?message={{内容}}") ?: ""
        ) { _, _, newValue ->
            BKV?.encode("$theKey.webHookUrl", newValue)
        }


        var webHookType: String by Delegates.observable(
            BKV!!.getString("$theKey.webHookType", "GET") ?: "GET"
        ) { _, _, newValue ->
            BKV?.encode("$theKey.webHookType", newValue)
        }

        /**
         * The webHookType setter does not check against this list.
         */
        val webHookTypeList: List<String> = listOf("GET", "POST")


        val defaultMessageObject =
            """
剩余电量： {{百分比}} %
当前状态： {{状态}}
当前电流： {{电流}} A
当前电压： {{电压}} V
剩余容量： {{容量}} AH
充电状态： {{电源}}
预计公里数： {{计公里}} KM
预计充电时长： {{充时长}} (依照历史数据)
电池信号强度： {{信号}}
        """.trimIndent()

        /**
         * Stored under "messageObject", not "messageFormat"; renaming the key would orphan values
         * already saved.
         */
        var messageFormat: String by Delegates.observable(
            BKV!!.getString("$theKey.messageObject", defaultMessageObject) ?: defaultMessageObject
        ) { _, _, newValue ->
            BKV?.encode("$theKey.messageObject", newValue)
        }


        var isJSON: Boolean by Delegates.observable(
            BKV!!.getBoolean("$theKey.isJSON", false)
        ) { _, _, newValue ->
            BKV?.encode("$theKey.isJSON", newValue)
        }


    }


    class WorkWeChat {


        /**
         * These keys carry no prefix, unlike the "WebHook." keys.
         */
        var urlWX: String by Delegates.observable(
            BKV!!.getString("urlWX", "") ?: ""
        ) { _, _, newValue ->
            BKV?.encode("urlWX", newValue)
        }

        var atAllWX: Boolean by Delegates.observable(
            BKV!!.getBoolean("atAllWX", false)
        ) { _, _, newValue ->
            BKV?.encode("atAllWX", newValue)
        }
        var messageTypeWX: String by Delegates.observable(
            BKV!!.getString("messageTypeWX", "纯文本") ?: "纯文本"
        ) { _, _, newValue ->
            BKV?.encode("messageTypeWX", newValue)
        }


        fun sendTestMessageWX(callBack: (cmd: String, e: Exception?) -> Unit) {

            // A type outside these four sends nothing and never invokes callBack.
            when (messageTypeWX) {
                "卡片" -> {
                    val manager = WorkWeChatMagManager(urlWX)

                    manager.sendForMarkdown(callBack)
                }

                "图片" -> {
                    val manager = WorkWeChatMagManager(urlWX)

                    manager.sendForMarkdown(callBack)
                }

                "纯文本" -> {
                    val manager = WorkWeChatMagManager(urlWX)

                    // Only plain text carries the mention list; with atAllWX off, null is passed
                    // rather than an empty list.
                    val atUserIdList: List<String>? = if (atAllWX) listOf("@all") else null
                    manager.sendForText(atUserIdList, callBack)

                }

                "Markdown" -> {
                    val manager = WorkWeChatMagManager(urlWX)

                    manager.sendForMarkdown(callBack)
                }

            }

        }
    }


}
