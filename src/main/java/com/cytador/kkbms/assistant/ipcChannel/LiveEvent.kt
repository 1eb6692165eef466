/*
 * Passes app events over named ElegantBus channels: the companion's static helpers post values
 * such as URLs, audio sources, vibration and flash requests, notification payloads and
 * floating-window commands on the main thread. The observers that act on them are registered by
 * initIpcLiveEvent and initFloatingWindowLiveEvent. The reminder methods read the push settings
 * under bConfig.reminder and pick one delivery route: a bus notification, a local vibration or
 * flash, or one of the push managers. The companion also keeps the last notified state of charge
 * and status, so repeated identical updates are dropped. An instance holds the activity context
 * used by the Android-facing observers, and initIpcLiveEvent must be called on it to register
 * them.
 */
package com.cytador.kkbms.assistant.ipcChannel

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

import androidx.activity.ComponentActivity

import cody.bus.ElegantBus
import cody.bus.ObserverWrapper

import com.github.only52607.compose.window.ComposeFloatingWindow
import com.google.gson.JsonObject
import com.elvishew.xlog.XLog
import com.cytador.kkbms.assistant.ApplicationConfig
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.SendNotificationInfo
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bSocFloatCircle
import com.cytador.kkbms.assistant.util.launchInMainThread
import com.cytador.kkbms.assistant.util.SendMessage.FlashUtils
import com.cytador.kkbms.assistant.util.SendMessage.MessageTemplate
import com.cytador.kkbms.assistant.util.SendMessage.NotificationUtil
import com.cytador.kkbms.assistant.util.SendMessage.PushPushAddManager
import com.cytador.kkbms.assistant.util.SendMessage.VibrationUtils
import com.cytador.kkbms.assistant.util.SendMessage.WebHookManager
import com.cytador.kkbms.assistant.util.SendMessage.WorkWeChatMagManager

import org.json.JSONObject

class LiveEvent(context: ComponentActivity) {

    companion object {
        private const val WebHOOK = "WebHOOK"
        private const val PushPlus = "PushPlus"
        private const val EmailPush = "EmailPush"
        private const val Notify = "Notify"
        private const val PhoneVibration = "PhoneVibration"
        private const val PhoneFlash = "PhoneFlash"
        private const val WeComRobot = "WeComRobot"
        /**
         * Every helper below posts through here, so all bus posts run on the main thread. A post
         * that throws is logged with the channel key and then dropped; it is never rethrown or
         * retried.
         */
        fun <T : Any> runMainSendBus(event: String, value: T) {
            launchInMainThread {
                try {
                    ElegantBus.getDefault(event).post(value)
                } catch (e: Exception) {
                    XLog.e(
                        "runMainSendBus <LiveEvent> %s   @@ KEY :: <$event>",
                        "${LiveEvent::class.java.simpleName} SendBus ERROR "
                    )
                }
            }
        }

        /**
         * Read through a getter, so each use refers to BmsInfoMainConfig at the moment of access.
         */
        private val bms get() = BmsInfoMainConfig

        /**
         * State shared by both sendNotificationSoc overloads, used to suppress repeat
         * notifications. The SOC and time start at zero and the status starts empty.
         */
        private var lastFeedbackSoc: Int = 0
        private var lastFeedbackSocTime: Long = 0L
        private var lastFeedbackStatus: String = ""

        /**
         * The Compose window (bFloatingWindow) is shown or hidden through its settings observer;
         * in native mode init runs before every show.
         */
        fun setSocFloatingWindowVisibility(isShow: Boolean) {
            // When the native window is off, the request goes to the bus and the observer in
            // initFloatingWindowLiveEvent shows or hides the Compose window. When it is on, init
            // is called before every show.
            if (!bConfig.isNativeFloatingWindow) return runMainSendBus("SEND::FloatingWindowVisibilitySettings", isShow)
            if (isShow) {
                bSocFloatCircle.init()
                bSocFloatCircle.show()
            } else {
                bSocFloatCircle.hide()
            }
        }

        /**
         * The false payload is ignored; the observer checks only the native-window flag, then
         * either refreshes the native circle's SOC or redraws the Compose window.
         */
        fun setSocFloatingWindowUpDate() {
            runMainSendBus("SEND::FloatingWindowVisibilityWindowUpdate", false)
        }

        /**
         * With no arguments the Int 0 is posted, and the observer, which parses only Strings,
         * falls back to bConfig.sendVibrationMode and sendVibrationRepeat. An argument left null
         * ends up null or absent in the JSON, and isNull is true for both, so only the given field
         * overrides the setting.
         */
        fun sendVibration(mode: String? = null, repeat: Int? = null) {
            if (mode == null && repeat == null)
                runMainSendBus("SEND_VIBRATION", 0)
            else {
                val json = JsonObject().apply {
                    addProperty("mode", mode)
                    addProperty("repeat", repeat)
                }
                val jsonStr = json.toString()
                runMainSendBus("SEND_VIBRATION", jsonStr)
            }

        }

        /**
         * Same scheme as sendVibration, on the SEND_FLASH channel and using the flash settings as
         * the defaults.
         */
        fun sendFlashing(mode: String? = null, repeat: Int? = null) {
            if (mode == null && repeat == null)
                runMainSendBus("SEND_FLASH", 0)
            else {
                val json = JsonObject().apply {
                    addProperty("mode", mode)
                    addProperty("repeat", repeat)
                }
                val jsonStr = json.toString()
                runMainSendBus("SEND_FLASH", jsonStr)
            }

        }

        fun sendOpenUrl(url: String) {
            runMainSendBus("OPEN_URL", url)
        }

        /**
         * Both overloads share one channel, and the observer tells them apart by payload type: a
         * String is treated as a data source path or URL, and an Int as a raw resource id.
         */
        fun sendPlayAudio(url: String) {
            runMainSendBus("MEDIA_PLAYER", url)
        }

        fun sendPlayAudio(audio: Int) {
            runMainSendBus("MEDIA_PLAYER", audio)
        }

        /**
         * Clears the remembered SOC so the next sendNotificationSoc(soc, status) is not suppressed
         * by the equality check. The last status is left as it is.
         */
        fun sendNotificationSoc() {
            lastFeedbackSoc = 0
            lastFeedbackSocTime = 0
            runMainSendBus("power::soc::change", SendNotificationInfo())
        }

        /**
         * The duplicate check compares the live bms.device.soc, not the soc argument, with the
         * last sent value. For example, after sending 55 with "charging", another call while the
         * device still reads 55 with "charging" returns without posting.
         */
        fun sendNotificationSoc(soc: Int, status: String? = null) {
            if (lastFeedbackSoc == bms.device.soc && lastFeedbackStatus == status) return
            // A device reading of 0 is skipped while battery8909Status.capacity is above 1.0. For
            // example, a capacity of 3.2 with a SOC of 0 posts nothing and leaves the remembered
            // values unchanged.
            if (bms.device.soc == 0) {
                if (bms.battery8909Status.capacity > 1.0) return
            }
            lastFeedbackSoc = bms.device.soc
            lastFeedbackSocTime = bms.device.lastUpdateBackUpSocTime
            runMainSendBus("power::soc::change", SendNotificationInfo(soc, status))
        }

        fun sendDeviceHeartbeatEvent(
            macAddress: String,
            deviceSN: String,
            lastExistTime: Long,
            differenceTime: Long
        ) {
        }

        enum class SendChargingStartsType {
            chargerConnectionTrigger,//充电器连接触发
            chargedFullyChargedTrigger,//充电完毕
            chargerDisconnectTrigger,//充电器断开
            chargerAboutFillTrigger,//电量即将充满
        }

        fun sendBmsNotifyStatusForChargingStarts(
            type: SendChargingStartsType,
            status: String? = null
        ) {
            // When no status is passed, the text is built from live values. For example,
            // chargerDisconnectTrigger at 80% gives "充电器断开 电量: 80%" (charger disconnected, charge
            // 80%) followed by the amount charged.
            val status = status ?: when (type) {
                SendChargingStartsType.chargerConnectionTrigger -> "充电开始 电流: ${bms.current} A (${MessageTemplate.chargingTimeStr()})"
                SendChargingStartsType.chargedFullyChargedTrigger -> "充电结束 电量: ${bms.soc}% 已充入：${bms.device.power.theChargingCapacity}"
                SendChargingStartsType.chargerDisconnectTrigger -> "充电器断开 电量: ${bms.soc}%  已充入：${bms.device.power.theChargingCapacity}"
                SendChargingStartsType.chargerAboutFillTrigger -> "电量即将充满 电量: ${bms.soc}% (${MessageTemplate.chargingTimeStr()})"
                else -> "静置中"
            }
            // Only continue when the trigger for this charging event is enabled
            when (type) {
                SendChargingStartsType.chargerConnectionTrigger -> {
                    if (!bConfig.reminder.chargerConnectionTrigger) return
                }

                SendChargingStartsType.chargedFullyChargedTrigger -> {
                    if (!bConfig.reminder.chargedFullyChargedTrigger) return
                }

                SendChargingStartsType.chargerDisconnectTrigger -> {
                    if (!bConfig.reminder.chargerDisconnectTrigger) return
                }

                SendChargingStartsType.chargerAboutFillTrigger -> {
                    if (!bConfig.reminder.chargerAboutFillTrigger) return
                }
            }
            // Every charging event type shares the chargingReminder push settings; only the enable
            // flag differs per type.
            sendMessageForReminder(bConfig.reminder.chargingReminder, status)
        }

        /**
         * Only the first enabled route in the order notify, webHOOK, pushPlus, emailPush,
         * phoneVibration, phoneFlash, weComRobot is used, even when several are enabled.
         * defaultStatus reaches only the notify route; the other routes build their own content.
         */
        fun sendMessageForReminder(reminder: ApplicationConfig.PushMethod, defaultStatus: String) {
            if (reminder.notify) {
                runMainSendBus(
                    "SEND_NOTIFICATION_FOR_BMS_STARTS",
                    SendNotificationInfo(bms.soc,  defaultStatus)
                )
            } else if (reminder.webHOOK) {
                WebHookManager().sendRoutine()
            } else if (reminder.pushPlus) {
                PushPushAddManager().goSendPostRequest(null, null)
            }else if(reminder.emailPush){
                unnamed.SendEmail.sendMail()
            }else if(reminder.phoneVibration){
                sendVibration()
            }else if(reminder.phoneFlash){
                sendFlashing()
            }else if(reminder.weComRobot){
                WorkWeChatMagManager().sendAuto()
            }
        }

        /**
         * Follows the same route order as sendMessageForReminder but uses the lowPowerReminder
         * settings. The notification payload carries only the current SOC.
         */
        fun sendBmsNotifyRoutineLowPowerStatus(status: String? = null) {
            val pushMethod=bConfig.reminder.lowPowerReminder
            if (pushMethod.notify) {
                runMainSendBus(
                    "SEND_NOTIFICATION_FOR_BMS_STARTS",
                    com.cytador.kkbms.assistant.SendNotificationInfo(bms.soc)
                )
            } else if (pushMethod.webHOOK) {
                WebHookManager().sendRoutine()
            } else if (pushMethod.pushPlus) {
                PushPushAddManager().goSendPostRequest(null, null)
            }else if(pushMethod.emailPush){
                unnamed.SendEmail.sendMail()
            }else if(pushMethod.phoneVibration){
                sendVibration()
            }else if(pushMethod.phoneFlash){
                sendFlashing()
            }else if(pushMethod.weComRobot){
                WorkWeChatMagManager().sendAuto()
            }
        }
        /**
         * Same route order again, driven by the regularReminder settings.
         */
        fun sendBmsNotifyRoutineStatus(status: String? = null) {
            val pushMethod=bConfig.reminder.regularReminder
            if (pushMethod.notify) {
                runMainSendBus(
                    "SEND_NOTIFICATION_FOR_BMS_STARTS",
                    com.cytador.kkbms.assistant.SendNotificationInfo(bms.soc)
                )
            } else if (pushMethod.webHOOK) {
                WebHookManager().sendRoutine()
            } else if (pushMethod.pushPlus) {
                PushPushAddManager().goSendPostRequest(null, null)
            }else if(pushMethod.emailPush){
                unnamed.SendEmail.sendMail()
            }else if(pushMethod.phoneVibration){
                sendVibration()
            }else if(pushMethod.phoneFlash){
                sendFlashing()
            }else if(pushMethod.weComRobot){
                WorkWeChatMagManager().sendAuto()
            }
        }


        /**
         * Installs the two observers that drive the Compose floating window, so it must run before
         * the non-native visibility and update requests can take effect. Each call registers a new
         * pair of observer objects.
         */
        fun initFloatingWindowLiveEvent(win: ComposeFloatingWindow) {
            ElegantBus.getDefault("SEND::FloatingWindowVisibilitySettings")
                .observeForever(object :
                    cody.bus.ObserverWrapper<Any>() {
                    override fun onChanged(event: Any?) {
                        if (event is Boolean) {
                            if (event) {
                                // A saved position is applied only when its coordinates sum to
                                // more than zero. For example, a saved (0, 0) leaves the window at
                                // its current parameters.
                                if ((bConfig.keepAlive.floatingX + bConfig.keepAlive.floatingY) > 0) {
                                    win.windowParams.y = bConfig.keepAlive.floatingY
                                    win.windowParams.x = bConfig.keepAlive.floatingX
                                }
                                win.show()
                            } else {
                                // On hide, the position is saved only when x + y > 0, so a window
                                // at (0, 0) keeps the previously stored coordinates.
                                if ((win.windowParams.x + win.windowParams.y) > 0) {
                                    bConfig.keepAlive.floatingY = win.windowParams.y
                                    bConfig.keepAlive.floatingX = win.windowParams.x
                                }
                                win.hide()
                            }
                        }
                    }
                })
            ElegantBus.getDefault("SEND::FloatingWindowVisibilityWindowUpdate").observeForever(
                object : cody.bus.ObserverWrapper<Any>() {
                    override fun onChanged(event: Any?) {
                        // Checked each time an event arrives, so switching the native mode at
                        // runtime changes which window is refreshed.
                        if (bConfig.isNativeFloatingWindow)
                            bSocFloatCircle.setSoc(bms.soc)
                        else
                            win.update()
                    }
                })
        }
    }


    private val TAG = this::class.java.simpleName

    /**
     * These helpers are created with the activity context when the object is built and are used by
     * the vibration, flash and notification observers.
     */
    val vibrationUtils = VibrationUtils(context)
    val flashUtils = FlashUtils(context)
    val notificationUtils = NotificationUtil(context)

    private val mContext = context

    /**
     * Registers the Android-facing observers in a single try block, so an exception while
     * registering one skips all the registrations after it. Returns this so the call can be
     * chained onto the constructor.
     */
    fun initIpcLiveEvent(): LiveEvent {
        try {
            ElegantBus.getDefault("OPEN_URL").observeForever(
                object : ObserverWrapper<Any>() {
                    override fun onChanged(event: Any?) {
                        if (event is String) {
                            mContext.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(event)
                                )
                            )
                        }
                    }
                }
            )
            ElegantBus.getDefault("MEDIA_PLAYER").observeForever(
                object : ObserverWrapper<Any>() {
                    override fun onChanged(event: Any?) {
                        if (event is Int) {
                            // MediaPlayer.create prepares the raw resource synchronously, so start
                            // can follow at once. The player is released when playback completes.
                            val mp = MediaPlayer.create(mContext, event)
                            mp.start()
                            mp.setOnCompletionListener {
                                it.release()
                            }
                        }
                        if (event is String) {
                            // A path or URL is prepared asynchronously, so playback starts only in
                            // the prepared callback. The completion and error listeners both
                            // release the player.
                            val mp = MediaPlayer()
                            mp.setDataSource(event)
                            mp.prepareAsync()
                            mp.setOnPreparedListener {
                                it.start()
                            }
                            mp.setOnCompletionListener {
                                it.release()
                            }
                            // Returning true marks the error as handled, so Android does not also
                            // call the completion listener on this player after release.
                            mp.setOnErrorListener { player, _, _ ->
                                player.release()
                                true
                            }
                        }
                    }
                }
            )
            ElegantBus.getDefault("SEND_NOTIFICATION_FOR_BMS_STARTS").observeForever(
                object : ObserverWrapper<Any>() {
                    override fun onChanged(event: Any?) {
                        if (event is String) {
                            // Texts containing "尚未连接" (not yet connected) are not shown. This
                            // check applies to both the plain String form and the
                            // SendNotificationInfo form.
                            if (event.contains("尚未连接")) return
                            notificationUtils.sendOrUpdateNotification(
                                "电池状态更新",
                                event,
                                R.drawable.fic_battery_sync
                            )
                        }
                        if (event is SendNotificationInfo) {
                            if (event.content.contains("尚未连接")) return
                            notificationUtils.sendOrUpdateNotification(
                                "电池状态更新",
                                event.content,
                                R.drawable.fic_battery_sync
                            )
                        }
                    }
                }
            )
            ElegantBus.getDefault("SEND_VIBRATION").observeForever(
                object : ObserverWrapper<Any>() {
                    override fun onChanged(event: Any?) {
                        // Defaults come from the settings and are overridden only by non-null
                        // fields of a JSON String payload; any other payload, such as the Int 0,
                        // uses the defaults unchanged.
                        var mode = bConfig.sendVibrationMode
                        var repeat = bConfig.sendVibrationRepeat
                        if (event is String && event.isNotEmpty()) {
                            val json = JSONObject(event)
                            if (!json.isNull("mode")) mode = json.getString("mode")
                            if (!json.isNull("repeat")) repeat = json.getInt("repeat")
                        }
                        vibrationUtils.startVibration(mode, repeat)
                    }
                }
            )
            ElegantBus.getDefault("SEND_FLASH").observeForever(
                object : ObserverWrapper<Any>() {
                    override fun onChanged(event: Any?) {
                        var mode = bConfig.sendFlashMode
                        var repeat = bConfig.sendFlashRepeat
                        if (event is String && event.isNotEmpty()) {
                            val json = JSONObject(event)
                            if (!json.isNull("mode")) mode = json.getString("mode")
                            if (!json.isNull("repeat")) repeat = json.getInt("repeat")
                        }
                        flashUtils.startFlashing(mode, repeat)
                    }
                }
            )
        } catch (e: Exception) {
            // The failure is only logged; the method still returns this, with whatever observers
            // were registered before the error.
            Log.e("SERIOUS <$TAG> ", "LiveEvent Init ERROR ")
        }
        return this

    }
}
