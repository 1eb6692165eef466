package com.cytador.kkbms.assistant.util

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object TimerManager {
    /**
     * SupervisorJob keeps one failing timer from cancelling the shared scope and every other
     * timer.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val idCounter = AtomicInteger(0)
    internal val jobs = ConcurrentHashMap<Int, Job>()

    /**
     * Simulate setTimeout
     * @param delayMillis time in milliseconds to wait before executing the block
     * @param block suspend function to be executed
     * @return timerId to cancel the timer
     */
    fun setTimeout(delayMillis: Long, block: suspend () -> Unit): Int {
        // Ids start at 1 and come from one counter shared with intervals, so ids never collide
        // across timer kinds.
        val timerId = idCounter.incrementAndGet()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(delayMillis)
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                jobs.remove(timerId)
            }
        }
        jobs[timerId] = job
        job.start()
        return timerId
    }

    fun setTimeout(minTimeout: Long, maxTimeout: Long, block: suspend () -> Unit): Int {
        val timerId = idCounter.incrementAndGet()
        // nextLong excludes its upper bound, so the +1 makes maxTimeout reachable: 100 and 200
        // give a delay from 100 to 200 inclusive. minTimeout must not exceed maxTimeout.
        val delayMillis = Random.nextLong(minTimeout, maxTimeout + 1)
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(delayMillis)
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                jobs.remove(timerId)
            }
        }
        jobs[timerId] = job
        job.start()
        return timerId
    }

    /**
     * Cancel a timer before it executes
     * @param id timerId value returned from setTimeout
     */
    fun clearTimeout(id: Int) {
        // An unknown or finished id is a no-op.
        jobs[id]?.cancel()
        jobs.remove(id)
    }

    /**
     * Simulate setInterval
     * @param intervalMillis interval in milliseconds
     * @param block suspend function to execute every interval
     * @return timerId to cancel the interval
     */
    fun setInterval(intervalMillis: Long, block: suspend () -> Unit): Int {
        val timerId = idCounter.incrementAndGet()
        val job = scope.launch {
            // Each run waits first, so runs are spaced by intervalMillis plus the block's own
            // duration.
            while (isActive) {
                delay(intervalMillis)
                try {
                    block()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        jobs[timerId] = job
        return timerId
    }

    fun clearInterval(id: Int) {
        jobs[id]?.cancel()
        jobs.remove(id)
    }
}
