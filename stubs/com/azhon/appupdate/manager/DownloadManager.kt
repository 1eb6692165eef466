// Stand-in for AppUpdate's DownloadManager (com.azhon.appupdate), which is not served: the builder
// and download(), built on Android's HttpURLConnection and NotificationManager: download() fetches
// apkUrl on a background thread into the app's cache folder as apkName, with a progress
// notification under smallIcon.
package com.azhon.appupdate.manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class DownloadManager private constructor(
    private val context: Context,
    private val apkUrl: String,
    private val apkName: String,
    private val smallIcon: Int,
) {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notify(done: Long, total: Long) {
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL, apkName, NotificationManager.IMPORTANCE_LOW)
        )
        val finished = total in 1..done
        notificationManager.notify(NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(smallIcon)
            .setContentTitle(apkName)
            .setOngoing(!finished)
            .setProgress(if (finished) 0 else 100, if (total > 0) (done * 100 / total).toInt() else 0, total <= 0)
            .build())
    }

    @Volatile
    private var downloading = false

    fun download(): Thread? {
        if (downloading) return null
        downloading = true
        return thread(name = "AppUpdate") {
            try {
                val dir = context.externalCacheDir ?: context.cacheDir
                val connection = URL(apkUrl).openConnection() as HttpURLConnection
                try {
                    val total = connection.contentLengthLong
                    connection.inputStream.use { input ->
                        File(dir, apkName).outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var done = 0L
                            var shown = -1L
                            var read = input.read(buffer)
                            while (read >= 0) {
                                output.write(buffer, 0, read)
                                done += read
                                // One notification per percent (per 64 KiB when the size is unknown).
                                val step = if (total > 0) done * 100 / total else done shr 16
                                if (step != shown) notify(done, total).also { shown = step }
                                read = input.read(buffer)
                            }
                            notify(done, done)
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            } finally {
                downloading = false
            }
        }
    }

    private companion object {
        const val CHANNEL = "appUpdate"
        const val NOTIFICATION_ID = 1011
    }

    class Builder(private val context: Context) {
        private var apkUrl = ""
        private var apkName = "update.apk"
        private var smallIcon = android.R.drawable.stat_sys_download

        fun apkUrl(apkUrl: String) = apply { this.apkUrl = apkUrl }

        fun apkName(apkName: String) = apply { this.apkName = apkName }

        fun smallIcon(smallIcon: Int) = apply { this.smallIcon = smallIcon }

        fun build() = DownloadManager(context.applicationContext, apkUrl, apkName, smallIcon)
    }
}
