/*
 * Top-level helpers: a counter and timestamp pair updated by a runnable that triggers BLE device
 * activity detection, and lookups of this app's own package info. Each lookup catches a failed
 * package query and returns a default (0 or an empty name) instead of throwing.
 */
package com.cytador.kkbms.assistant

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicLong

var singerThresholdsCRC16List: MutableList<Long> =
    mutableListOf()

val bScheduleNextRunnableNextIndex = AtomicLong(0)

val bScheduleNextRunnableNextTime = AtomicLong(0)

/**
 * 计数并检测蓝牙设备活动状态，记录执行时间
 * */
val scheduleNextRunnable = Runnable {
    // The counter is bumped before detection runs, so if detection throws, the count still grows
    // while the timestamp keeps the previous run's value.
    bScheduleNextRunnableNextIndex.getAndAdd(1)
    BmsInfoMainConfig.detectBleDeviceActiveStatus()
    bScheduleNextRunnableNextTime.set(System.currentTimeMillis())
}


/**
 * 获取当前程序的版本号
 * */
fun getAppVersionCode(context: Context): Long {
    var appVersionCode: Long = 0
    try {
        appVersionCode = (context.applicationContext.packageManager.getPackageInfo(
            context.packageName, 0
        ).run {
            // From Android P, longVersionCode holds the full 64-bit code; older releases only
            // expose the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
        })
    } catch (e: PackageManager.NameNotFoundException) {
        Log.e("", e.message!!)
    }
    return appVersionCode
}


/**
 * 获取当前程序的版本名
 */
fun getAppVersionName(context: Context): String? {
    var versionName: String? = ""
    try {
        // ---get the package info---
        val pi: PackageInfo =
            context.applicationContext.packageManager.getPackageInfo(context.packageName, 0)
        versionName = pi.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        Log.e("", e.message!!)
    }
    return versionName
}


/**
 *
 * 获取app最后更新时间
 * */
fun getAppLastAppUpdateTime(context: Context): Long {
    var time = 0L
    try {
        // ---get the package info---
        context.applicationContext.packageManager.getPackageInfo(context.packageName, 0)

            .apply {
                // This return inside apply leaves the function directly, so time is returned only
                // when getPackageInfo throws.
                return lastUpdateTime
            }
    } catch (_: Exception) {
    }
    return time
}

/**
 * 获取app第一次安装时间
 * */
fun getAppFirstInstallTime(context: Context): Long {
    var time = 0L
    try {
        // ---get the package info---
        context.applicationContext.packageManager.getPackageInfo(context.packageName, 0)
            .apply {
                return firstInstallTime
            }
    } catch (_: Exception) {

    }
    return time
}
