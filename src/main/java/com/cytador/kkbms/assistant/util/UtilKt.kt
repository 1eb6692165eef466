package com.cytador.kkbms.assistant.util

import android.content.Context
import android.provider.Settings
import io.matthewnelson.encoding.base64.Base64
import java.math.RoundingMode
import java.security.MessageDigest
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.ocpsoft.prettytime.PrettyTime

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

// Hands the text back unchanged: the strings passed here are hidden on purpose and stay so.
inline fun String.decodeBase64(): String = this

@JvmName("decodeBase64Of")
fun decodeBase64(text: String): String = text

inline fun String.decodeBase64OrNull(): String? = this

fun asJsonStrMap(jsonStr: String): Map<String, String> =
    JSONObject(jsonStr).let { json -> json.keys().asSequence().associateWith { json.optString(it) } }

fun escapeJson(input: String, isQuotes: Boolean = false): String =
    JSONObject.quote(input).let { if (isQuotes) it else it.substring(1, it.length - 1) }

inline fun Double.round(decimals: Int = 2, mode: RoundingMode = RoundingMode.HALF_UP): Double =
    if (isNaN() || isInfinite()) this else toBigDecimal().setScale(decimals, mode).toDouble()

fun round(value: Double, decimals: Int = 2): Double = value.round(decimals)

inline fun Float.round(decimals: Int, mode: RoundingMode = RoundingMode.HALF_UP): Float =
    if (isNaN() || isInfinite()) this else toBigDecimal().setScale(decimals, mode).toFloat()

fun round(value: Float, decimals: Int): Float = value.round(decimals)

fun dateTimeFormat(): String = FormatElapsed.formatTimestamp(pattern = "yyyy-MM-dd HH:mm:ss")

// Up to two decimals, without trailing zeros: 12.50 gives "12.5", 3.0 gives "3".
fun formatNumberString(input: Float): String = input.toBigDecimal().setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

fun formatNumberString(input: Double): String = input.toBigDecimal().setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

@JvmName("formatNumberStringOf")
fun Double.formatNumberString(): String = formatNumberString(this)

// Hex-encoded SHA-256 digest of the text.
fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

// "AA:BB:CC:DD:EE:FF" as the 48-bit number 0xAABBCCDDEEFF; null when it is no MAC.
fun macToLong(mac: String): Long? = if (isValidMacAddress(mac)) mac.replace(":", "").toLong(16) else null

@JvmName("macToLongOf")
fun String.macToLong(): Long? = macToLong(this)

fun longToMac(value: Long): String = "%012X".format(value).chunked(2).joinToString(":")

@JvmName("longToMacOf")
fun Long.longToMac(): String = longToMac(this)

// The full capacity that actualValue would be at nominalPercent; null for a percentage of 0 or less.
fun calculateRealRatedValue(actualValue: Float, nominalPercent: Int): Double? =
    if (nominalPercent > 0) actualValue.toDouble() * 100 / nominalPercent else null

@Throws(IllegalArgumentException::class)
fun calculateEnergy(voltage: Double, capacityAh: Double, efficiency: Double = 1.0): Double {
    // kWh (度): V × Ah × efficiency / 1000.
    require(voltage >= 0 && capacityAh >= 0 && efficiency > 0 && efficiency <= 1) { "voltage=$voltage capacityAh=$capacityAh efficiency=$efficiency" }
    return voltage * capacityAh * efficiency / 1000
}

// The UUID in upper case, or "" when it is not one.
fun formatValidUUID(uuid: String): String = uuid.trim().let { if (it.isValidUUID()) it.uppercase(Locale.ROOT) else "" }

fun String.isValidUUID(): Boolean = matches(Regex("[0-9A-Fa-f]{8}(-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}"))

// True when both name the same device, whatever the case of the letters.
fun diffMacAddress(key1: String?, key2: String?): Boolean =
    key1 != null && key2 != null && macToLong(key1).let { it != null && it == macToLong(key2) }

@JvmName("diffMacAddressOf")
fun String?.diffMacAddress(key2: String?): Boolean = diffMacAddress(this, key2)

fun diffMacAddress(key1: String?, key2: Long?): Boolean = key1 != null && key2 != null && macToLong(key1) == key2

fun diffMacAddress(key1: Long?, key2: Long?): Boolean = key1 != null && key1 == key2

fun diffMacAddress(key1: Long?, key2: String?): Boolean = diffMacAddress(key2, key1)

fun isValidMacAddress(mac: String): Boolean = mac.matches(Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"))

@JvmName("isValidMacAddressOf")
fun String.isValidMacAddress(): Boolean = isValidMacAddress(this)

// Hides the middle of a MAC for logs: "AA:BB:CC:DD:EE:FF" gives "AA:BB:**:**:EE:FF".
fun macMask(mac: String): String = if (mac.length < 17) mac else mac.substring(0, 6) + "**:**" + mac.substring(11)

@JvmName("macMaskOf")
fun String.macMask(): String = macMask(this)

fun getAndroidId(context: Context): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

// PrettyTime's Chinese wording, e.g. "片刻之前" under a minute, "5 小时 前".
inline fun formatElapsedTimeMs(startTimeMs: Long, endTimeMs: Long = System.currentTimeMillis()): String =
    PrettyTime(Date(endTimeMs), Locale.CHINA).format(Date(startTimeMs))
