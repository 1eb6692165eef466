package com.cytador.kkbms.assistant.util

import com.elvishew.xlog.XLog

/**
 * Writes an uncaught exception to the XLog files, then hands it to the handler that was in place.
 */
class CrashHandler : Thread.UncaughtExceptionHandler {
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        XLog.e("CrashHandler <${t.name}>", e)
        defaultHandler?.uncaughtException(t, e)
    }
}
