/*
 * Keeps a foreground service running with a silent, persistent notification, and starts the
 * detection work. onCreate sets up the notification channel. Start intents with the actions START,
 * STOP, UPDATE_NOTIFICATION or STOP_ALARM then start, stop or rewrite the notification. Starting
 * posts the foreground notification, subscribes to "power::soc::change" bus events that update the
 * notification's text and icons, and runs the detection runnable once on a new worker thread. The
 * companion flag isRunning blocks a second start, and it is cleared on stop, on failure and on
 * destroy.
 */
package com.cytador.kkbms.assistant.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import cody.bus.ElegantBus
import cody.bus.ObserverWrapper
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.MainActivity
import com.cytador.kkbms.assistant.R
import com.cytador.kkbms.assistant.SendNotificationInfo
import com.cytador.kkbms.assistant.bHandlerDetectBms
import java.util.concurrent.atomic.AtomicLong

class ForegroundService : Service(){
    private var notificationManager: NotificationManager? = null
    private val TAG = "ForegroundService"
    private lateinit var workerThread: HandlerThread
    private lateinit var workerHandler: Handler
    private var socObserver: ObserverWrapper<Any>? = null
    /**
     * Each run increments the run counter, calls BmsInfoMainConfig.detectBleDeviceActiveStatus on
     * the posting handler's thread, and then stores the finish time in milliseconds. It does not
     * post itself again.
     */
    val scheduleNextRunnable = Runnable {
        bScheduleNextRunnableNextIndex.getAndAdd(1)
        BmsInfoMainConfig.detectBleDeviceActiveStatus()
        bScheduleNextRunnableNextTime.set(System.currentTimeMillis())
    }
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }
    /**
     * These are atomics because both the main thread and the worker thread write them.
     */
    val bScheduleNextRunnableNextIndex  = AtomicLong(0)
    val bScheduleNextRunnableNextTime = AtomicLong(0)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, a missing action or an unknown action does nothing.
        intent?.action?.let { action ->
            when (action) {
                "UPDATE_NOTIFICATION" -> {
                    // If the extra is missing, the action name itself becomes the notification
                    // text.
                    val updatedContent = intent.getStringExtra("EXTRA_UPDATE_NOTIFICATION") ?: "UPDATE_NOTIFICATION"
                    updateNotification(updatedContent)
                }

                "STOP" -> stopForegroundService()
                "START" -> startForegroundService()
                "STOP_ALARM" -> updateNotification("STOP_ALARM")
            }
        }
        // Returns the platform's default restart mode for a started service.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        bHandlerDetectBms.removeCallbacks(scheduleNextRunnable)
        // observeForever has no lifecycle owner, so the observer must be removed here by hand.
        socObserver?.let { ElegantBus.getDefault("power::soc::change").removeObserver(it) }
        socObserver = null
        // workerThread is assigned only after startForegroundService gets this far, so it is
        // checked first. quitSafely still runs messages that are already due.
        if (::workerThread.isInitialized) workerThread.quitSafely()
        isRunning = false
    }


    private fun stopForegroundService() {
        try {
            // The notification is removed before stopSelf. Clearing isRunning lets a later START
            // run again.
            stopForeground(true)
            stopSelf()
            isRunning = false
        } catch (e: Exception) {
            handleException(e, "stopForegroundService")
        }
    }

    private fun createNotificationChannel() {
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on. This channel id must match the one given to the
        // builder in createNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "为保证数据实时同步，请勿关闭此通知"
            val channelName = "实时电量状态同步(保活)"
            // Low importance, together with no vibration, no sound and no lights, keeps the
            // notification silent.
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(
                channelId,
                channelName, importance
            )
            notificationChannel.description = getString(R.string.app_name)+" " + getString(R.string.notification_content)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.vibrationPattern = null
            notificationChannel.enableVibration(false)
            notificationChannel.setSound(null, null)
            notificationChannel.enableLights(false)
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

    private fun createNotification(
        content: String,
        smallIconResId: Int? = null,
        largeIconResId: Int? = null,
        showStopButton: Boolean = false
    ): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity. Because the request code is always 0, every
        // call reuses the same PendingIntent slot.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, "为保证数据实时同步，请勿关闭此通知")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(content)
            .setSmallIcon(smallIconResId ?: R.drawable.nic_battery_sync)
            .setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis())

        // setLargeIcon returns the builder, so the elvis branch applies the default large icon
        // only when largeIconResId is null.
        largeIconResId?.let {
            val largeIcon = BitmapFactory.decodeResource(resources, it)
            builder.setLargeIcon(largeIcon)
        } ?: builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.fic_battery_sync))

        return builder.build()

    }

    /**
     * Builds the whole notification again and posts it under FRONT_NOTIFY_ID, which replaces the
     * foreground notification in place. Failures are only logged.
     */
    private fun updateNotification(
        updatedContent: String,
        smallIconResId: Int? = null,
        largeIconResId: Int? = null,
        showStopButton: Boolean = false
    ) {
        try {
            val notification = createNotification(updatedContent, smallIconResId, largeIconResId, showStopButton)
            notificationManager?.notify(FRONT_NOTIFY_ID, notification)
        } catch (e: Exception) {
            Log.e(TAG, "updateNotification: $e")
        }
    }

    /**
     * Clears isRunning so that a later START can try again.
     */
    private fun handleException(e: Exception, methodName: String) {
        Log.e(TAG, "$methodName: $e")
        isRunning = false
    }

    private fun startForegroundService() {
        // The check uses a process-wide flag, so repeated START intents do not add a second
        // observer or a second thread.
        if (isRunning) return

        isRunning = true
        try {
            val oldContent = "KK 助手 正在为您的电池保驾护航！"
            val notification = createNotification(oldContent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q on, the data-sync foreground service type is passed as well.
                startForeground(FRONT_NOTIFY_ID, notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(FRONT_NOTIFY_ID, notification)
            }
            socObserver = object : ObserverWrapper<Any>() {
                // Events of any type other than SendNotificationInfo are ignored.
                override fun onChanged(event: Any?) {
                    if (event is SendNotificationInfo) {
                        updateNotification(event.content, event.smallIconResId, event.largeIconResId)
                    }
                }
            }
            ElegantBus.getDefault("power::soc::change").observeForever(socObserver!!)
            workerThread = HandlerThread("BmsDetectThread").apply {
                start()
            }
            workerHandler = Handler(workerThread.looper)
            workerHandler.post(scheduleNextRunnable)
            // Records when the runnable was posted; the runnable overwrites this when it finishes.
            bScheduleNextRunnableNextTime.set(System.currentTimeMillis())
        } catch (e: Exception) {
            handleException(e, "startForegroundService")
        }
    }


    companion object {
        /**
         * startForeground and updateNotification both use this id, so updates replace the
         * foreground notification.
         */
        const val FRONT_NOTIFY_ID: Int = 5003
        var isRunning : Boolean = false
        /**
         * Uses stopService, which does not deliver the action to onStartCommand, so onDestroy does
         * the cleanup. Any Throwable is swallowed.
         */
        fun Stop(mContext: Context) {
            try {
                val serviceIntent = Intent(mContext, ForegroundService::class.java)
                serviceIntent.action = "STOP"
                mContext.stopService(serviceIntent)
            } catch (e: Throwable) {
            }
        }
    }
    private var singerThresholdsCRC16List: MutableList<Long> = mutableListOf()

}
