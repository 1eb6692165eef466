package com.cytador.kkbms.assistant.service

import android.content.Context
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkManagerSchedulerTest {
    @Test
    fun periodicWorkIsEnqueuedOnceUnderItsName() {
        // Android creates the manifest's providers at process start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerScheduler.schedulePeriodicWork(context)
        WorkManagerScheduler.schedulePeriodicWork(context)
        val infos = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(WorkManagerScheduler.UNIQUE_WORK_NAME).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), infos.map { it.state })
        assertEquals(15 * 60 * 1000L, infos[0].periodicityInfo?.repeatIntervalMillis)
    }
}
