package com.cytador.kkbms.assistant.util

import android.content.Context
import io.matthewnelson.encoding.base64.Base64
import java.math.RoundingMode
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs uiBlock on the main dispatcher from a background coroutine.
fun <T> doIOThenUI(uiBlock: () -> Unit) {
    // Fire-and-forget: no Job is returned, so this cannot be awaited or cancelled, and uiBlock
    // always runs later, never inline.
    CoroutineScope(Dispatchers.IO).launch {
        withContext(Dispatchers.Main) { uiBlock() }
    }
}

// Runs ioBlock on the IO dispatcher, then hands its result to uiBlock on the main dispatcher.
suspend fun <T> doIOThenUI(
    ioBlock: suspend () -> T,
    uiBlock: (T) -> Unit
) {
    // The caller suspends until uiBlock finishes; if ioBlock throws, the exception propagates and
    // uiBlock is skipped.
    val result = withContext(Dispatchers.IO) { ioBlock() }
    withContext(Dispatchers.Main) { uiBlock(result) }
}

/**
 * Hops from IO to Main, so block always starts after a dispatch; cancelling the returned Job
 * before then skips block.
 */
fun launchInUIThread(block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineScope(Dispatchers.IO).launch {
        withContext(Dispatchers.Main) { block() }
    }

/**
 * Each call builds a standalone scope with no parent; a failure in block is not passed to any
 * caller's scope.
 */
fun launchInMainThread(block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineScope(Dispatchers.Main).launch { block() }

fun launchInIOThread(block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineScope(Dispatchers.IO).launch { block() }

/**
 * Behaves the same as launchInUIThread.
 */
fun launchInIOMainThread(block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineScope(Dispatchers.IO).launch {
        withContext(Dispatchers.Main) { block() }
    }

/**
 * crossinline is needed because block is called inside the launched lambda, where a non-local
 * return is not allowed.
 */
inline fun runOnUI(crossinline block: () -> Unit) {
    CoroutineScope(Dispatchers.Main).launch { block() }
}

val base64: Base64 = Base64 { }

inline fun String.encodeBase64(): String = TODO()

inline fun String.encodeBase64OrNull(): String? = TODO()

inline fun String.decodeBase64(): String = TODO()

inline fun String.decodeBase64OrNull(): String? = TODO()

fun asJsonStrMap(jsonStr: String): Map<String, String> = TODO()

fun escapeJson(input: String, isQuotes: Boolean = false): String = TODO()

inline fun Double.round(decimals: Int, mode: RoundingMode = RoundingMode.HALF_UP): Double = TODO()

inline fun Float.round(decimals: Int, mode: RoundingMode = RoundingMode.HALF_UP): Float = TODO()

fun dateTimeFormat(): String = TODO()

fun formatNumberString(input: Float): String = TODO()

fun formatNumberString(input: Double): String = TODO()

// Hex-encoded SHA-256 digest of the text.
fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

fun macToLong(mac: String): Long? = TODO()

fun longToMac(value: Long): String = TODO()

fun calculateRealRatedValue(actualValue: Double, nominalPercent: Int): Double? = TODO()

@Throws(IllegalArgumentException::class)
fun calculateEnergy(voltage: Double, capacityAh: Double, efficiency: Double = 1.0): Double = TODO()

fun formatValidUUID(uuid: String): String = TODO()

fun isValidUUID(uuid: String): Boolean = TODO()

fun diffMacAddress(key1: String?, key2: String?): Boolean = TODO()

fun diffMacAddress(key1: String?, key2: Long?): Boolean = TODO()

fun diffMacAddress(key1: Long?, key2: Long?): Boolean = TODO()

fun diffMacAddress(key1: Long?, key2: String?): Boolean = TODO()

fun isValidMacAddress(mac: String): Boolean = TODO()

fun macMask(mac: String): String = TODO()

fun getAndroidId(context: Context): String = TODO()

inline fun formatElapsedTimeMs(startTimeMs: Long, endTimeMs: Long = System.currentTimeMillis()): String = TODO()
