/*
 * Tests MainActivity under Robolectric. It covers the unsupported-device screen on a plain
 * sandbox, the tabs and close button on the Newland device, the theme switch, the connection label
 * as network callbacks arrive, the Open tab's model and logo, the rows that the device details
 * fill, and the rules of the private categorizeInfo, reached by reflection. Every Newland test
 * relies on launchOnNewland installing the device before the launch.
 */
package com.newland.nlsdevinfo

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.newland.nlsdevinfo.AppStart.Companion.openTab
import com.newland.nlsdevinfo.AppStart.Companion.rowValue
import com.newland.nlsdevinfo.AppStart.Companion.screenText
import com.newland.nlsdevinfo.AppStart.Companion.tab
import com.newland.nlsdevinfo.stubs.NewlandDevice
import com.newland.nlsdevinfo.stubs.WeatherServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val weather = WeatherServer()

    @After
    fun stopWeather() = weather.close()

    private fun launchOnNewland(): ActivityScenario<MainActivity> {
        NewlandDevice.install(weather)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * onActivity runs the block on the main thread and returns only after it finishes, so the
     * lateinit variable is set before it is read.
     */
    private fun activityOf(scenario: ActivityScenario<MainActivity>): MainActivity {
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        return activity
    }

    @Test
    fun unsupportedDeviceShowsCloseApp() {
        // There is no install here, so the sandbox's default Build values apply and the app shows
        // its unsupported-device screen.
        val activity = activityOf(ActivityScenario.launch(MainActivity::class.java))
        // The keep-screen-on flag is set even on the unsupported screen.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        compose.onNodeWithText("Unsupported Device").assertIsDisplayed()
        compose.onNodeWithText("Close App").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newlandDeviceShowsTabsAndCloseDevInfoCloses() {
        val activity = activityOf(launchOnNewland())
        DeviceCategory.values().forEach { compose.tab(it).assertExists() }
        compose.onNodeWithText("Close Dev Info").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun themeSwitchChangesItsLabel() {
        launchOnNewland()
        compose.onNodeWithText("Dark Mode").assertIsDisplayed()
        // onNode needs exactly one match, so this assumes that the theme switch is the only
        // toggleable node.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Light Mode").assertIsDisplayed()
    }

    @Test
    fun connectionStatusFollowsTheActiveNetwork() {
        launchOnNewland()
        // WIFI comes from the Wi-Fi network that install makes active.
        compose.onNodeWithText("WIFI").assertIsDisplayed()

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // connect only swaps the shadow's active network, so the app's registered callbacks are
        // then called by hand with the new Ethernet capabilities.
        NewlandDevice.connect(ConnectivityManager.TYPE_ETHERNET, NetworkCapabilities.TRANSPORT_ETHERNET)
        val eth = cm.activeNetwork!!
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(eth, cm.getNetworkCapabilities(eth)!!) }
        compose.onNodeWithText("ETH").assertIsDisplayed()

        // Clearing the active network and reporting it lost gives Not connected.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(eth) }
        compose.onNodeWithText("Not connected").assertIsDisplayed()
    }

    @Test
    fun openTabShowsModelAndLogo() {
        launchOnNewland()
        compose.openTab(DeviceCategory.OPEN)
        compose.onNodeWithText(NewlandDevice.MODEL).assertIsDisplayed()
        compose.onNodeWithContentDescription("Newland Logo").assertExists()
        assertTrue("Newland Logo Not Found" !in compose.screenText())
    }

    @Test
    fun deviceDetailsFillTheNewlandOsAndHardwareTabs() {
        launchOnNewland()
        assertEquals(NewlandDevice.BRAND, compose.rowValue("Brand"))
        assertEquals(NewlandDevice.MODEL, compose.rowValue("Model"))
        assertEquals(NewlandDevice.BOARD, compose.rowValue("Board"))

        compose.openTab(DeviceCategory.OS)
        val os = compose.screenText()
        // These labels must appear in this order, each two texts after the one before, so every
        // label is followed directly by its value; if OS Release is at index 4, SDK must be at 6
        // and Firmware at 14.
        val order = listOf("OS Release", "SDK", "Security Patch", "Android ID", "Build ID", "Firmware")
        assertEquals(order, os.filter { it in order })
        assertTrue(order.map { os.indexOf(it) }.zipWithNext().all { (a, b) -> b == a + 2 })
        assertEquals(NewlandDevice.ANDROID_ID, compose.rowValue("Android ID"))
        assertEquals(NewlandDevice.DISPLAY, compose.rowValue("Firmware"))

        compose.openTab(DeviceCategory.HARDWARE)
        // The text after the header Value is CPU, so CPU is the first Hardware row.
        assertEquals("CPU", compose.screenText().let { it[it.indexOf("Value") + 1] })
        assertEquals(NewlandDevice.HARDWARE, compose.rowValue("CPU"))
        assertEquals(NewlandDevice.IMEI1, compose.rowValue("IMEI1"))
        assertEquals(NewlandDevice.IMEI2, compose.rowValue("IMEI2"))
    }

    @Test
    fun osTabShowsNaWithoutAndroidId() {
        NewlandDevice.install(weather)
        // Run after install, this clears the ID that install set, so the row falls back to N/A.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        ActivityScenario.launch(MainActivity::class.java)
        compose.openTab(DeviceCategory.OS)
        assertEquals("N/A", compose.rowValue("Android ID"))
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun categorizeInfoRules() {
        // categorizeInfo is private, so it is looked up by reflection. Its Boolean parameter is a
        // primitive boolean on the JVM, so the lookup must name javaPrimitiveType to find it.
        launchOnNewland().onActivity { activity ->
            val categorize = MainActivity::class.java
                .getDeclaredMethod("categorizeInfo", String::class.java, Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }
            // Takes the raw "Label: value" lines and the Ethernet flag, and returns the rows for
            // each category.
            fun sort(raw: String, eth: Boolean) = categorize.invoke(activity, raw, eth) as Map<DeviceCategory, List<Pair<String, String>>>

            // An ETH Mac line is dropped when Ethernet is unsupported, and also when its value is
            // N/A even with support.
            assertEquals(emptyList<Pair<String, String>>(), sort("ETH Mac: 00:11:22:33:44:55", false)[DeviceCategory.HARDWARE])
            assertEquals(emptyList<Pair<String, String>>(), sort("ETH Mac: N/A", true)[DeviceCategory.HARDWARE])
            // Once the feature is declared, hasEthernetSupport gives true and the same line is
            // kept.
            shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_ETHERNET, true)
            val eth = LocalInfo.hasEthernetSupport(activity)
            assertEquals(listOf("ETH Mac" to "00:11:22:33:44:55"), sort("ETH Mac: 00:11:22:33:44:55", eth)[DeviceCategory.HARDWARE])

            // Only the first ": " splits a line, so the value keeps its own colon.
            assertEquals(listOf("Firmware" to "v1: beta"), sort("Firmware: v1: beta", false)[DeviceCategory.OS])
            // Hardware is relabelled CPU, and the rows come out as CPU, IMEI1, Touch Panel even
            // though the input lists them in the reverse order.
            assertEquals(
                listOf("CPU" to "x", "IMEI1" to "1", "Touch Panel" to "gt911"),
                sort("Touch Panel: gt911\nIMEI1: 1\nHardware: x", false)[DeviceCategory.HARDWARE]
            )
        }
    }
}
