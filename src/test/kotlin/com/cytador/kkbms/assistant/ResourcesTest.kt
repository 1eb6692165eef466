package com.cytador.kkbms.assistant

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appResourcesKeepTheirIds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("raw/low_battery_b15", context.resources.getResourceEntryName(R.raw.low_battery_b15).let { "raw/$it" })
        assertEquals(2131558401, R.raw.low_battery_b15)
        assertEquals("KKBMS助手", context.getString(R.string.app_name))
    }
}
