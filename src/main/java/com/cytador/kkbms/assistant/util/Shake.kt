/*
 * Keeps a process-wide set of string keys, each optionally removed after a timeout by a coroutine
 * on a shared background scope. Every key is turned into a string with toString, so keys with
 * equal strings share one entry. isset adds timed keys and remove cancels a key's timer, and the
 * other setters build on these two. Listeners registered with on hear "add" and "remove" for their
 * key.
 */
package com.cytador.kkbms.assistant.util

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Shake {
    /**
     * The timeout and createdAt fields give the remaining time; job is null for untimed and Const
     * entries.
     */
    data class ShakeEntry(val key: String, val timeout: Long, val isConst: Boolean, val onExpire : (()->Unit)?, val createdAt : Long = System.currentTimeMillis(), var job : Job? = null)
    private val entryMap = ConcurrentHashMap<String, ShakeEntry>()
    private val eventListeners = ConcurrentHashMap<String, MutableList<(String, String, Long) -> Unit>>()
    /**
     * SupervisorJob keeps one failing timer from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Returns true if the key was already present, false if this call added it.
     */
    fun isset(key : Any, timeout : Long = Long.MAX_VALUE, onExpire : (()->Unit)? = null) : Boolean {
        val keyStr = key.toString()
        if (entryMap.containsKey(keyStr)) return true
        var job : Job? = null
        if(timeout != Long.MAX_VALUE) {
            // The timer starts lazily so it cannot fire before the entry is stored.
            job = scope.launch(start = CoroutineStart.LAZY) {
                delay(timeout)
                // remove cancels this same job, but onExpire still runs because cancellation only
                // takes effect at the next suspension point.
                remove(keyStr)
                onExpire?.invoke()
            }
        }
        /**
         * Another thread may insert between the check and here; the losing call drops its own
         * timer.
         */
        if (entryMap.putIfAbsent(keyStr, ShakeEntry(keyStr, timeout, false, onExpire, job = job)) != null) {
            job?.cancel()
            return true
        }
        job?.start()
        fireEvent(keyStr, "add")
        return false
    }

    fun has(key : Any): Boolean {
        return entryMap.containsKey(key.toString())
    }

    fun set(key : Any, timeout : Long = Long.MAX_VALUE, onExpire : (()->Unit)? = null) {
        isset(key, timeout, onExpire)
    }

    /**
     * Overwrites any existing entry without a timer, so only remove ends it.
     */
    fun Const(key : Any, onExpire: (() -> Unit)? = null) {
        val keyStr = key.toString()
        val entry  = ShakeEntry(keyStr, Long.MAX_VALUE, true, onExpire)
        entryMap[keyStr] = entry
        fireEvent(keyStr, "add")
    }

    fun remove(key: Any) {
        val keyStr = key.toString()
        val entry  = entryMap.remove(keyStr)
        entry?.job?.cancel()
        // Fired even when the key was absent.
        fireEvent(keyStr, "remove")
    }

    fun GetSize(): Int { return entryMap.size }

    fun getShakeList(): Set<String> { return entryMap.keys }

    fun on(key: Any, type: String, callback: (String, Long) -> Unit) {
        val keyStr = key.toString()
        // Each wrapper filters by event type, so on(k, "remove", cb) ignores "add".
        eventListeners.computeIfAbsent(keyStr) { mutableListOf() }.add {
            eventKey, eventType, time -> if(eventType == type)callback(eventKey, time)
        }
    }

    private fun fireEvent(key: String, type: String) {
        val now = System.currentTimeMillis()
        eventListeners[key]?.forEach { it(key, type, now) }
    }

    suspend fun Sleep(ms : Long) {
        delay(ms)
    }

    /**
     * The +1 makes maxTimeout inclusive: min 100 and max 200 can draw 200.
     */
    fun Random(key : Any, minTimeout : Long, maxTimeout : Long, onExpire : (()->Unit)? = null) {
        set(key.toString(), Random.nextLong(minTimeout, maxTimeout + 1), onExpire)
    }

    /**
     * Returns null when the key is already set; otherwise the result completes once the key is
     * gone, which is checked every 50 ms.
     */
    fun wait(key: Any, timeout: Long, onCallback: (()->Unit)? = null, delayMs : Long = 0): Deferred<Boolean>? {
        val keyStr = key.toString()
        if(has(keyStr))return null
        return scope.async {
            set(keyStr, timeout + delayMs)
            var completed: Boolean
            // poll until the key has expired or been removed
            while (true) {
                if(!has(keyStr)){
                    completed = true
                    break
                }
                delay(50)
            }
            onCallback?.invoke()
            return@async completed
        }
    }

    /**
     * Returns whether the key existed before it was replaced.
     */
    fun setRep(key: Any, timeout: Long = Long.MAX_VALUE, onExpire : (()->Unit)? = null): Boolean {
        val ret = has(key)
        remove(key)
        set(key, timeout, onExpire)
        return ret
    }

    /**
     * With callComplete false, onExpire(true) runs once at the start; with true, onExpire(false)
     * runs at the start and onExpire(true) when the timeout ends.
     */
    fun setTick(key: Any, timeout: Long = Long.MAX_VALUE, delayTime : Long? = null, callComplete : Boolean = false, onExpire: ((Boolean) -> Unit)? = null): Boolean {
        if(has(key))return false
        if(delayTime != null) scope.launch {
            delay(delayTime)
            onExpire?.invoke(!callComplete)
        } else onExpire?.invoke(!callComplete)
        set(key, timeout, {
            if(callComplete)onExpire?.invoke(true)
            remove(key)
        })
        return true
    }

    fun getTimeoutRemainder(key : Any): Long {
        val keyStr = key.toString()
        val entry  = entryMap[keyStr] ?: return 0
        if (entry.isConst) return Long.MAX_VALUE - 1
        // A timeout of 5000 created 1200 ms ago gives 3800; the result can go negative before the
        // timer removes the key.
        return entry.timeout - (System.currentTimeMillis() - entry.createdAt)
    }
}
