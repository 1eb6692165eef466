package com.cytador.kkbms.assistant.util.SendMessage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * 电量提醒（状态栏通知）
 *
 * 每次都用同一个通知 id，已显示的通知会被更新而不是叠加。
 */
class NotificationUtil(private val context: Context) {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "电量提醒", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun sendOrUpdateNotification(title: String, content: String, smallIconResId: Int) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(smallIconResId)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .build()
        notificationManager.notify(NOTIFY_ID, notification)
    }

    companion object {
        const val CHANNEL_ID = "电池状态更新"
        const val NOTIFY_ID = 5004
    }
}
