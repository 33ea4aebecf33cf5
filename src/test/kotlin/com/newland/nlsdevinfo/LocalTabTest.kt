/*
 * Checks the Local tab on the Newland device in four cases: place, forecast and addresses with the
 * permission granted up front; the banner-and-Grant path without it; the N/A left when the weather
 * answer carries no conditions; and the time-zone text for whole-hour and half-hour offsets.
 * install points LocalInfo at each test's own WeatherServer, which is closed after the test.
 */
package com.newland.nlsdevinfo

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.newland.nlsdevinfo.AppStart.Companion.grantLocation
import com.newland.nlsdevinfo.AppStart.Companion.openTab
import com.newland.nlsdevinfo.AppStart.Companion.rowValue
import com.newland.nlsdevinfo.AppStart.Companion.screenText
import com.newland.nlsdevinfo.stubs.NewlandDevice
import com.newland.nlsdevinfo.stubs.WeatherServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so every test gets its own server on a free port.
     */
    private val weather = WeatherServer()
    private val place = "${NewlandDevice.CITY}, ${NewlandDevice.COUNTRY}"
    /**
     * With install's values this reads "26°C, Partly cloudy — Xiamen, China".
     */
    private val forecast = "${NewlandDevice.TEMP_C}°C, ${NewlandDevice.WEATHER} — $place"

    @After
    fun stopWeather() = weather.close()

    private fun openLocalTab(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.openTab(DeviceCategory.LOCAL)
        return scenario
    }

    /**
     * The Weather row reads N/A until a forecast fills it.
     */
    private fun waitForWeather() = compose.waitUntil(10_000) { compose.rowValue("Weather") != "N/A" }

    @Test
    fun localTabShowsTheDevicePlaceWeatherAndAddresses() {
        NewlandDevice.install(weather)
        // The permission is granted before the launch, so the tab can read the location without
        // the Grant step.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openLocalTab()
        waitForWeather()
        assertEquals("Enabled", compose.rowValue("GPS Status"))
        assertEquals("24.479834, 118.089425", compose.rowValue("Coordinates"))
        assertEquals(place, compose.rowValue("Country/City"))
        assertEquals(forecast, compose.rowValue("Weather"))
        assertEquals(NewlandDevice.IPV4, compose.rowValue("IPv4 Address"))
        // NewlandDevice.IPV6 is written in compressed form, but the row shows all eight groups,
        // the form that Inet6Address.getHostAddress gives.
        assertEquals("2001:db8:0:0:0:0:0:23", compose.rowValue("IPv6 Address"))
    }

    @Test
    fun grantFillsInTheLocation() {
        NewlandDevice.install(weather)
        val scenario = openLocalTab()
        // Before the grant, the banner shows, GPS Status reads No permission and the Coordinates
        // row is left out.
        compose.onNodeWithText("Location permission required.").assertExists()
        assertEquals("No permission", compose.rowValue("GPS Status"))
        assertTrue("Coordinates" !in compose.screenText())

        compose.onNodeWithText("Grant").performClick()
        scenario.onActivity { grantLocation(it) }
        waitForWeather()
        assertEquals("24.479834, 118.089425", compose.rowValue("Coordinates"))
        assertEquals(forecast, compose.rowValue("Weather"))
        compose.onNodeWithText("Location permission required.").assertDoesNotExist()
    }

    @Test
    fun weatherErrorsLeaveWeatherNa() {
        // A fresh server with nothing reported answers 404 for this place, so getBriefWeather
        // gives null.
        LocalInfo.weatherBaseUrl = weather.baseUrl
        assertNull("404 for a place the service doesn't know", LocalInfo.getBriefWeather(1.0, 2.0))

        val requests = AtomicInteger()
        // A second server answers every path with 200 and an empty JSON object, whose two bytes
        // match the declared length, and it counts the requests.
        val noConditions = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                it.sendResponseHeaders(200, 2)
                it.responseBody.use { body -> body.write("{}".toByteArray()) }
                requests.incrementAndGet()
            }
            start()
        }
        try {
            // install sets weatherBaseUrl to the first server, so the override below must come
            // after it.
            NewlandDevice.install(weather)
            LocalInfo.weatherBaseUrl = "http://127.0.0.1:${noConditions.address.port}"
            // This direct call is the first request, so the later wait for more than one request
            // shows that the tab has sent its own.
            assertNull("no current_condition", LocalInfo.getBriefWeather(NewlandDevice.LATITUDE, NewlandDevice.LONGITUDE))

            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            openLocalTab()
            compose.waitUntil(10_000) { requests.get() > 1 }
            compose.waitForIdle()
            // The place comes from the geocoder, so it is still shown even though the weather
            // failed.
            assertEquals(place, compose.rowValue("Country/City"))
            assertEquals("N/A", compose.rowValue("Weather"))
        } finally {
            noConditions.stop(0)
        }
    }

    @Test
    fun timeZoneShowsTheOffsetAsHoursAndMinutes() {
        // The default zone is global to the JVM, so it is restored afterwards to keep it from
        // reaching other tests.
        val default = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            assertTrue(LocalInfo.getTimeZoneInfo().endsWith("(UTC+00:00)"))
            // Kolkata's offset of five and a half hours checks that minutes are shown, not only
            // hours.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
            assertTrue(LocalInfo.getTimeZoneInfo().endsWith("(UTC+05:30)"))
        } finally {
            TimeZone.setDefault(default)
        }
    }
}
