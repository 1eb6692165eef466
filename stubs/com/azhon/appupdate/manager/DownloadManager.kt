// Stand-in for AppUpdate's DownloadManager (com.azhon.appupdate), which is not served: the builder
// and download(), built on Android's HttpURLConnection: download() fetches apkUrl on a background
// thread into the app's cache folder as apkName.
package com.azhon.appupdate.manager

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class DownloadManager private constructor(
    private val context: Context,
    private val apkUrl: String,
    private val apkName: String,
) {
    @Volatile
    var downloading = false
        private set

    fun download(): Thread? {
        if (downloading) return null
        downloading = true
        return thread(name = "AppUpdate") {
            try {
                val dir = context.externalCacheDir ?: context.cacheDir
                val connection = URL(apkUrl).openConnection() as HttpURLConnection
                try {
                    connection.inputStream.use { input ->
                        File(dir, apkName).outputStream().use { input.copyTo(it) }
                    }
                } finally {
                    connection.disconnect()
                }
            } finally {
                downloading = false
            }
        }
    }

    class Builder(private val context: Context) {
        private var apkUrl = ""
        private var apkName = "update.apk"

        fun apkUrl(apkUrl: String) = apply { this.apkUrl = apkUrl }

        fun apkName(apkName: String) = apply { this.apkName = apkName }

        fun build() = DownloadManager(context.applicationContext, apkUrl, apkName)
    }
}
