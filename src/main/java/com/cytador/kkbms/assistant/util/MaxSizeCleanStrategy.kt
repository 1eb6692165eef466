/*
 * Tells XLog's file cleaning whether a log file has grown past a byte limit.
 */
package com.cytador.kkbms.assistant.util

import com.elvishew.xlog.printer.file.clean.CleanStrategy
import java.io.File

/**
 * [MaxSizeCleanStrategy]
 * 日志文件超过 [maxSizeInBytes] 时清理
 *
 * @property maxSizeInBytes Long
 */
class MaxSizeCleanStrategy(private val maxSizeInBytes: Long) : CleanStrategy {

    constructor() : this(20 * 1024 * 1024L) // 默认20M

    /**
     * A null or missing file is never cleaned, and the size must be strictly greater than the
     * limit; the default is 20 MiB, that is 20971520 bytes.
     */
    override fun shouldClean(logFile: File?): Boolean {
        return logFile != null && logFile.exists() && logFile.length() > maxSizeInBytes
    }
}
