/*
 * Sends log messages to XLog file output, and also to Android output in debug mode, buffering
 * anything logged before XLog is ready. Until bXLogInitOK is set, XLOG_ReadyTickSendLog stores
 * each message in two parallel lists, one for text and one for level. initXLog sets up printers
 * and the level from bConfig, sets the flag, then replays and empties those lists and writes a
 * start-up banner. Once the flag is set, each XLOG_ReadyTickSendLog call first drains any leftover
 * buffered entries, so older messages print before the new one. isCrashApp and dumpLogcat supply
 * the crash check and the logcat text used in that start-up output.
 */
package com.cytador.kkbms.assistant.util

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import com.dylanc.mmkv.getJSON
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.Flattener2
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2
import com.google.gson.Gson
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bXLogInitOK
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * [XLOG_READ_BEFORE_INIT_MAG_LIST]
 * 初始化前的所有日志记录
 * 会在 [initXLog] 初始化中,被重放到日志文件中
 *
 */
val XLOG_READ_BEFORE_INIT_MAG_LIST: MutableList<String> = ArrayList<String>()


/**
 * [XLOG_READ_BEFORE_INIT_MAG_LEVEL_LIST]
 * 初始化前的所有日志记录等级
 * 会在 [initXLog] 初始化中,被重放到日志文件中
 *
 */
val XLOG_READ_BEFORE_INIT_MAG_LEVEL_LIST: MutableList<Int> = ArrayList<Int>()

/**
 * 上一次进程是否异常退出(低内存、崩溃、native 崩溃、ANR)
 */
fun isCrashApp(context: Context): Boolean {
    // Any Throwable, such as a failed system service call, is caught and reported as false, so
    // callers never see an exception.
    return try {
        // ApplicationExitInfo only exists from API 30 (R), so older devices always report no
        // abnormal exit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A null package name means the caller's own package, pid 0 matches all processes, and
        // maxNum 1 keeps only the most recent exit record; with no record, info is null and every
        // comparison below is false.
        val info = am?.getHistoricalProcessExitReasons(null, 0, 1)?.firstOrNull()
        info?.reason == ApplicationExitInfo.REASON_LOW_MEMORY ||
                info?.reason == ApplicationExitInfo.REASON_CRASH ||
                info?.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                info?.reason == ApplicationExitInfo.REASON_ANR
    } catch (_: Throwable) {
        false
    }

}



/**
 * Returns the device log buffer as text, or an error line if the command cannot run, so callers
 * always get a string to print.
 */
fun dumpLogcat(): String{
    return try {
        // "-d" dumps the current buffer and exits instead of following it, and "*:W" keeps warning
        // and higher entries for every tag.
        val p = Runtime.getRuntime().exec(arrayOf("logcat", "-d","*:W"))
        try {
            // The whole output is read before the finally block runs, so the process is destroyed
            // only after its text has been captured.
            p.inputStream.bufferedReader().use { it.readText() }
        } finally {
            p.outputStream.close()
            p.errorStream.close()
            p.destroy()
        }
    } catch (e: Exception) {
        "logcat dump failed: ${e.message}"
    }
}

/**
 * One line per entry in the form the log viewer reads: `[date time] [LEVEL] [tag] message`.
 */
class MyFlattener : Flattener2 {
    /**
     * A null tag prints as "null" through the string template, and the timestamp uses the device's
     * default time zone with millisecond precision.
     */
    override fun flatten(timeMillis: Long, logLevel: Int, tag: String?, message: String?): CharSequence =
        "[${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date(timeMillis))}] [${LogLevel.getLevelName(logLevel)}] [$tag] $message"
}

fun initXLog(FilesDir: File) {

    // Log files are written inside a "Console" folder under the given directory.
    val config = File(FilesDir, "Console")

    // Debug builds keep files of up to 5 MiB with up to 10 backups; otherwise files roll over at 2
    // MiB with 2 backups.
    val filePrinter: Printer = FilePrinter.Builder(config.absolutePath)
        .backupStrategy(
            if (bConfig._debug.isDebug) FileSizeBackupStrategy2(5 * 1024 * 1024L, 10)
            else FileSizeBackupStrategy2(2 * 1024 * 1024L, 2)
        )
        .flattener(MyFlattener())
        .build()

    // Matching is case-sensitive, so "warn" or any unknown text falls back to ERROR.
    val Level_XLog = when (bConfig._debug.level) {
        "ALL" -> LogLevel.ALL
        "NONE" -> LogLevel.NONE
        "INFO" -> LogLevel.INFO
        "WARN" -> LogLevel.WARN
        "DEBUG" -> LogLevel.DEBUG
        "VERBOSE" -> LogLevel.VERBOSE
        "ERROR" -> LogLevel.ERROR
        else -> LogLevel.ERROR
    }


    // Debug mode writes to both the file and Android logcat; otherwise only the file printer is
    // used.
    if (bConfig._debug.isDebug) {
        XLog.init(if (bConfig._debug.isDebug) Level_XLog else LogLevel.WARN, filePrinter, AndroidPrinter())
    } else {
        XLog.init(Level_XLog, filePrinter)
    }
    // The flag is set only after XLog.init, so XLOG_ReadyTickSendLog stops buffering only once
    // XLog has its printers.
    bXLogInitOK.set(true)
    Shake.set("initXLog", 150) {
        try {

            // i stays 0 because each pass removes the entry at i, so the lists shrink from the
            // front until they are empty.
            var i = 0

            while (true) {

                if (i<XLOG_READ_BEFORE_INIT_MAG_LEVEL_LIST.size){
                    when (XLOG_READ_BEFORE_INIT_MAG_LEVEL_LIST[i]) {
                        // Entries at levels other than DEBUG, INFO or ERROR are removed without
                        // being printed.
                        LogLevel.DEBUG -> XLog.d(XLOG_READ_BEFORE_INIT_MAG_LIST[i])
                        LogLevel.INFO -> XLog.i(XLOG_READ_BEFORE_INIT_MAG_LIST[i])
                        LogLevel.ERROR -> XLog.e(XLOG_READ_BEFORE_INIT_MAG_LIST[i])
                    }
                    XLOG_READ_BEFORE_INIT_MAG_LEVEL_LIST.removeAt(i)
                    XLOG_READ_BEFORE_INIT_MAG_LIST.removeAt(i)
                }else{
                    break
                }
            }

        }catch (e:Throwable){}

        // The banner reads bConfig.isAppCrash before the block at the end of this lambda resets
        // it, so it shows the value from this start.
        XLog.i("""
        |
        |***********************************************************************************************
        |                                 <----   initXLog     ---->
        |***********************************************************************************************
        |KK BMS Assistant  start  at ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())}
        |VERSION     : KK BMS Assistant   ${bConfig.appVersionName} build(${bConfig.appVersionCode})
        |PRODUCT     ：${Build.PRODUCT}
        |MANUFACTURER：${Build.MANUFACTURER}
        |MODEL       ：${Build.MODEL}
        |BRAND       ：${Build.BRAND}
        |BOARD       ：${Build.BOARD}
        |FINGERPRINT ：${Build.FINGERPRINT}
        |ID          ：${Build.ID}
        |USER        ：${Build.USER}
        |TAGS        ：${Build.TAGS}
        |SDK_INT     ：${Build.VERSION.SDK_INT}
        |Android     ：${Build.VERSION.RELEASE}
        |DEVICE      ：${Build.DEVICE}
        |DISPLAY     ：${Build.DISPLAY}
        |HARDWARE    ：${Build.HARDWARE}
        |HOST        ：${Build.HOST}
        |TYPE        ：${Build.TYPE}
        |TIME        ：${Build.TIME}
        |SHA256      : ${bConfig.apkSha256}
        |IS_DEBUG    : ${bConfig._debug.isDebug}
        |IS_APP_CRASH: ${bConfig.isAppCrash}
        |***********************************************************************************************
    """.trimMargin())

        if (bConfig._debug.isDebug) {
            XLog.d("***********************************************************************************************")
            XLog.d("                                 <----   bConfig     ---->                                    ")
            XLog.d("***********************************************************************************************")

            // Each sensitive value is masked by plain text replacement wherever it occurs in the
            // serialized JSON; ifEmpty turns an empty field into a call that replaces "*****" with
            // itself, so nothing changes.
            val bConfigJson = Gson().run {
                val json = toJson(bConfig, bConfig::class.java)
                var s = json
                s = s.replace(bConfig.mail.token.ifEmpty { "*****" }, "*****")
                s = s.replace(bConfig.mail.account.ifEmpty { "*****" }, "*****")
                s = s.replace(bConfig.mail.sendAccount.ifEmpty { "*****" }, "*****")


                s = s.replace(bConfig.pushPush.token.ifEmpty { "*****" }, "*****")

                s = s.replace(bConfig.position.locationName.ifEmpty { "*****" }, "*****")
                s = s.replace(bConfig.position.locationAddress.ifEmpty { "*****" }, "*****")

                s = s.replace(bConfig.webHook.webHookUrl.ifEmpty { "*****" }, "*****")
                s = s.replace(bConfig.registrationCode.ifEmpty { "*****" }, "*****")

                // These replace every occurrence of the three field names in the text, so the
                // printed keys differ from the serialized names.
                s = s.replace("registrationCode", "DebugStackRemovalReservation")
                s = s.replace("abnormalQualification", "isPrivacyModelAll")
                s = s.replace("registrationUser", "isTowerType2")


                s
            }
            // A coordinate below 0.1 makes its call replace "*.****" with itself, leaving the text
            // unchanged.
            XLog.d(
                bConfigJson
                    .replace(
                        if (bConfig.position.AMAPpositioningLatitude >= 0.1) bConfig.position.AMAPpositioningLatitude.toString() else "*.****", "*.****"
                    )
                    .replace(
                        if (bConfig.position.AMAPpositioningLongitude >= 0.1) bConfig.position.AMAPpositioningLongitude.toString() else "*.****", "*.****"
                    )
                    .replace(
                        if (bConfig.position.TXpositioningLatitude >= 0.1) bConfig.position.TXpositioningLatitude.toString() else "*.****", "*.****"
                    )
                    .replace(
                        if (bConfig.position.TXpositioningLongitude >= 0.1) bConfig.position.TXpositioningLongitude.toString() else "*.****", "*.****"
                    )
                    .replace(
                        bConfig.workWeChat.urlWX, bConfig.workWeChat.urlWX.replace(Regex("key.+"), "key=*****")
                    )

            )

            XLog.d("***********************************************************************************************")
            XLog.d("                                 <----   device     ---->                                    ")
            XLog.d("***********************************************************************************************")
            XLog.d(BmsInfoMainConfig.device.getJSON())

            XLog.d("***********************************************************************************************")
            XLog.d("                                 <----   dumpLogcat     ---->                                    ")
            if (bConfig._debug.isDebug){
                // 只有debug 模式下才去读取 Logcat
                XLog.w(dumpLogcat())
            }
            XLog.d("                                 <----   dumpLogcat END     ---->                                    ")

        }

        // After an abnormal exit, the logcat buffer is written at error level whatever the debug
        // setting, and the flag is cleared so the next start does not dump it again.
        if (bConfig.isAppCrash) {
            XLog.e("发现APP 异常退出 强制打印堆栈信息")
            XLog.d("***********************************************************************************************")
            XLog.d("                                 <----   dumpLogcat     ---->                                    ")
            XLog.e(dumpLogcat())
            XLog.d("                                 <----   dumpLogcat END     ---->                                    ")
            XLog.d("***********************************************************************************************")
            bConfig.isAppCrash = false
        }
    }
}

/**
 * Builds "tag" plus two spaces plus the throwable's message, with an empty string when the message
 * is null, and always logs it at ERROR.
 */
fun XLOG_ReadyTickSendLog(tag: String, tr: Throwable) {
    XLOG_ReadyTickSendLog("$tag  ${tr.message ?: ""}", LogLevel.ERROR)
}

fun XLOG_ReadyTickSendLog(message: String, level: Int = LogLevel.INFO) {

    // Before initialization, the message and its level are appended at the same index so the
    // replay can pair them.
    if (!bXLogInitOK.get()) {
        XLOG_READ_BEFORE_INIT_MAG_LIST.add(message)
        XLOG_READ_BEFORE_INIT_MAG_LEVEL_LIST.add(level)
        return
    }

    if (bXLogInitOK.get()) {
        var i = 0
        // Buffered entries are drained before the new message, keeping output in the order the
        // calls were made.
        while (i<XLOG_READ_BEFORE_INIT_MAG_LEVEL_LIST.size){
            when (XLOG_READ_BEFORE_INIT_MAG_LEVEL_LIST[i]) {
                LogLevel.DEBUG -> XLog.d(XLOG_READ_BEFORE_INIT_MAG_LIST[i])
                LogLevel.INFO -> XLog.i(XLOG_READ_BEFORE_INIT_MAG_LIST[i])
                LogLevel.ERROR -> XLog.e(XLOG_READ_BEFORE_INIT_MAG_LIST[i])
            }

            XLOG_READ_BEFORE_INIT_MAG_LEVEL_LIST.removeAt(i)
            XLOG_READ_BEFORE_INIT_MAG_LIST.removeAt(i)
        }
        when (level) {
            LogLevel.DEBUG -> XLog.d(message)
            LogLevel.INFO -> XLog.i(message)
            LogLevel.ERROR -> XLog.e(message)
            else -> {}
        }
    }
}
