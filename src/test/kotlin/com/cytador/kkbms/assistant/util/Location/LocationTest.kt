package com.cytador.kkbms.assistant.util.Location

import com.cytador.kkbms.assistant.initStoreGlobals
import com.cytador.kkbms.assistant.pumpMainLooper
import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.DeviceDatabase.t_LocationEvent
import com.cytador.kkbms.assistant.MainActivity
import com.cytador.kkbms.assistant.ipcChannel.IpcMain
import org.robolectric.Robolectric
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.bPowerDbHelper
import com.cytador.kkbms.assistant.ui.bmsInfo.BmsInfoStrings
import com.cytador.kkbms.assistant.ui.NAV_CONTROLLER
import com.cytador.kkbms.assistant.ui.bmsInfo.positioning.ShowPositioningSubPageElement
import com.cytador.kkbms.assistant.ui.bmsInfo.positioning.openNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LocalHttpServer
import unnamed.reverseGeocode

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val mac = "C8:47:8C:30:12:34"

    @Before
    fun setUp() {
        initStoreGlobals(app, "location-test")
        NAV_CONTROLLER = null // no screens here; an earlier test's activity may have left its own
        BmsInfoMainConfig.clear()
        BmsInfoMainConfig.openDeviceBmsWork(mac, "KKT48-20241201A1234", -60, false)
    }

    @After
    fun tearDown() = BmsInfoMainConfig.clear()

    private fun pump(ms: Long, done: () -> Boolean) = pumpMainLooper(ms, done = done)

    @Test
    fun wgs84ToGcj02KnownPoints() {
        // Beijing: the offset every GCJ-02 implementation gives for this point
        val (lat, lng) = wgs84ToGcj02(39.915, 116.404)
        assertEquals(39.91640428150164, lat, 1e-9)
        assertEquals(116.41024449916938, lng, 1e-9)
        // outside China the point stays as it is
        assertEquals(48.8566 to 2.3522, wgs84ToGcj02(48.8566, 2.3522))
    }

    /** A GPS fix is stored for the connected board, then named from the local geocoding server. */
    @Test
    fun gpsFixStoredAndNamed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // the activity takes the command (its AMap and Tencent clients cannot load here; GPS runs)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        BmsInfoMainConfig.openDeviceBmsWork(mac, "KKT48-20241201A1234", -60, false)
        IpcMain.appCommand.startPositioning(true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.915; longitude = 116.404; time = System.currentTimeMillis()
        })
        var stored: List<t_LocationEvent> = emptyList()
        pump(5000) { bPowerDbHelper.locationEvent.getAllLocationEvent().also { stored = it }.isNotEmpty() }
        assertEquals(1, stored.size)
        assertEquals(mac, stored[0].macAddress)
        assertEquals("WGS84", stored[0].coordType)
        activity.destroy()
        NAV_CONTROLLER = null

        LocalHttpServer().use { server ->
            server.serve("/v3/geocode/regeo", """{"status":"1","info":"OK","infocode":"10000","regeocode":{
                "formatted_address":"北京市东城区东华门街道天安门","addressComponent":{"country":"中国","province":"北京市",
                "city":[],"district":"东城区","township":"东华门街道","streetNumber":{"street":"东长安街","number":"1号"}}}}""".toByteArray())
            bConfig.reverseGeocodeUrl = server.url + "/v3/geocode/regeo"
            var named: t_LocationEvent? = null
            ShowPositioningSubPageElement.coordinateReverse(BmsInfoStrings(), stored[0], false) { named = it }
            pump(5000) { named != null }
            // asked for the GCJ-02 point, named from the reply, stored as the record's name
            assertTrue(server.requests.single(), server.requests.single().contains("location=116.41024%2C39.9164"))
            assertEquals("北京市东城区东华门街道东长安街", named!!.name)
            val cached = bPowerDbHelper.locationEvent.getExtractNameMatchList().filterNotNull()
            assertEquals(listOf("北京市东城区东华门街道东长安街"), cached.map { it.name })
            // a field the service sends as JSON null is left out of the name
            server.serve("/v3/geocode/regeo", """{"status":"1","info":"OK","infocode":"10000","regeocode":{
                "addressComponent":{"province":"北京市","city":[],"district":"东城区","township":null}}}""".toByteArray())
            var name: String? = null
            reverseGeocode("116.40,39.91") { _, names, _ -> name = names.first }
            pump(5000) { name != null }
            assertEquals("北京市东城区", name)
        }
    }

    @Test
    fun navigationOpensTheChosenMapApp() {
        assertTrue(openNavigation(app, "com.tencent.map", 39.9164, 116.41024))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.map", started.`package`)
        assertTrue(started.dataString!!.contains("tocoord=39.9164,116.41024"))
        // Google is not served: nothing starts
        assertFalse(openNavigation(app, "com.google.android.apps.maps", 39.9164, 116.41024))
    }
}
