package com.cytador.kkbms.assistant

import kotlin.properties.Delegates

/**
 * Every property below is created when this object is first touched, and each initial value is
 * read from BKV then, so BKV must be non-null before first access or the !! throws.
 */
object ApplicationConfig {

    val PushLogsList = PushLogsListManagement()

    val EthAddress = object : SessionObject() {

    }

    val DeviceSync = DeviceSyncObj()

    val PushMethod = PushMethod("聚合推送")

    val PushPushAdd = PushPushAdd()

    class PushPushAdd{

        // Prefix for the stored token and channel keys; renaming it orphans values already saved.
        val theKey = "PushPushAdd"

        // Only 200 means success; any code not listed falls back to the unknown-error message.
        fun codeSuccess(code: Int): String =
            when(code){
                200->"执行成功"
                302->"未登录"
                401->"请求未授权(排除开放接口功能是否启用)"
                403->"请求IP未授权(开放接口中排除是否将请求IP加入到白名单中)"
                404->"找不到服务器"
                500->"系统异常，请稍后再试"
                600->"数据异常，操作失败"
                805->"无权查看"
                888->"积分不足，需要充值"
                900->"用户账号使用受限(请求次数过多，停止继续请求)"
                903->"无效的用户令牌(发送消息使用的token不正确)"
                905->"账户未进行实名认证(实名认证后即可发送消息)"
                909-> "服务端验证错误（具体查看返回内容）"
                else-> "未知错误"
            }

        // Persisted in MMKV under "<theKey>.token"
        var token: String by Delegates.observable(BKV!!.getString("$theKey.token", "") ?: "") { _, _, newValue ->
            BKV!!.encode("$theKey.token", newValue)
        }

        // Maps a channel display name (or the current channel when null) to its API key
        fun channelKey(customChannel: String? = null) : String = when(customChannel ?: channel){
            "公众号" ->"wechat"
            "HOOK"->"webhook"
            "微应用"->"cp"
            "邮件"->"mail"
            "短信"->"sms"
            else -> "wechat"
        }

        // Persisted in MMKV under "<theKey>.channel"
        var channel: String by Delegates.observable(BKV!!.getString("$theKey.channel", "公众号") ?: "公众号") { _, _, newValue ->
            BKV!!.encode("$theKey.channel", newValue)
        }

        // Entries must match the names in channelKey; an unmatched name silently maps to "wechat".
        var channelList = listOf("公众号", "HOOK", "微应用", "邮件", "短信")
    }

    /**
     * Each flag is stored as "<keyName>.<property>", e.g. "聚合推送.PushPlus", so two instances with
     * the same keyName share values.
     */
    class PushMethod(val keyName: String){

        /**
         * Read from storage once at construction, default false; every later assignment writes
         * through, even an unchanged value.
         */
        var PushPlus: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.PushPlus", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.PushPlus", newValue)
        }

        var WeComRobot: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.WeComRobot", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.WeComRobot", newValue)
        }

        var WebHOOK: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.WebHOOK", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.WebHOOK", newValue)
        }

        var PhoneVibration: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.PhoneVibration", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.PhoneVibration", newValue)
        }

        var PhoneFlash: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.PhoneFlash", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.PhoneFlash", newValue)
        }

        var EmailPush: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.EmailPush", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.EmailPush", newValue)
        }

        var Bracelet: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.Bracelet", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.Bracelet", newValue)
        } // 手环推送

        var AlarmClock: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.AlarmClock", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.AlarmClock", newValue)
        } // 闹钟

        var DisplaysBarrage: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.DisplaysBarrage", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.DisplaysBarrage", newValue)
        } // 显示弹幕

        var BroadcastMusic: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.BroadcastMusic", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.BroadcastMusic", newValue)
        } // 播放音乐

        var Notify: Boolean by Delegates.observable(BKV!!.getBoolean("$keyName.Notify", false)) { _, _, newValue ->
            BKV!!.encode("$keyName.Notify", newValue)
        }
    }
}
