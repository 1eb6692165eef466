/*
 * Runs a stored action on Dispatchers.Main in the given scope, either after delayTime milliseconds
 * or at once. Every scheduling call cancels the pending delayed job first, so retryJob holds at
 * most one delayed run.
 */
package com.cytador.kkbms.assistant.util.TowerBms

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class RetryManager(
    private val scope: CoroutineScope,
    private var delayTime: Long,
    private val action: () -> Unit
) {
    private var retryJob: Job? = null

    fun scheduleRetry() {
        cancel()
        retryJob = scope.launch(Dispatchers.Main) {
            delay(delayTime)
            action()
        }
    }

    fun startImmediately() {
        cancel()
        scope.launch(Dispatchers.Main) { action() }
    }

    fun endImmediately() {
        cancel()
    }

    /**
     * The new delay also applies to later scheduleRetry calls.
     */
    fun reschedule(newDelay: Long) {
        delayTime = newDelay
        scheduleRetry()
    }

    private fun cancel() {
        retryJob?.cancel()
        retryJob = null
    }
}
