/*
 * Defines a coroutine WorkManager worker whose doWork does nothing and always reports success, so
 * every scheduled run finishes at once.
 */
package com.cytador.kkbms.assistant.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PeriodicWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val TAG = "PeriodicWorker"
    }

    override suspend fun doWork(): Result {
        return Result.success()
    }
}
