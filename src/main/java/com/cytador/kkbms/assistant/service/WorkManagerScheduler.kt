/*
 * Schedules and cancels a single named periodic WorkManager job that runs PeriodicWorker. Both
 * calls use the application context and the same unique name, so there is at most one such job.
 */
package com.cytador.kkbms.assistant.service

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object WorkManagerScheduler {

    const val UNIQUE_WORK_NAME = "kk_periodic_work"

    fun schedulePeriodicWork(context: Context) {
        // Runs every 15 minutes, which is WorkManager's minimum periodic interval. The first run
        // comes after a one-minute delay.
        val periodicRequest = PeriodicWorkRequestBuilder<PeriodicWorker>(
            15, TimeUnit.MINUTES,
        )
            .setInitialDelay(1, TimeUnit.MINUTES)
            .addTag("background_task")
            .build()
        // With UPDATE, calling this again updates any existing job with this name instead of
        // adding a duplicate.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequest
            )
    }

    fun cancelWork(context: Context) {
        WorkManager.getInstance(context.applicationContext)
            .cancelUniqueWork(UNIQUE_WORK_NAME)
    }
}
