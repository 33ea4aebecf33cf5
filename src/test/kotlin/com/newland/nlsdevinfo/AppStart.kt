/*
 * Runs the whole app under Robolectric as a walk-through that prints rather than asserts. It sets
 * up the Newland device and the weather server, launches MainActivity, then opens every tab in
 * DeviceCategory order and prints the tab's texts. The Local tab first needs the permission flow,
 * so the walk clicks Grant, answers the request and waits for the forecast before printing. The
 * companion's helpers find tabs, read screen texts and grant location, and LocalTabTest and
 * MainActivityTest import them too.
 */
package com.newland.nlsdevinfo

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.newland.nlsdevinfo.stubs.NewlandDevice
import com.newland.nlsdevinfo.stubs.WeatherServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here: puts the stand-in device in place, launches MainActivity as a device
 * would, and prints what the screen shows on each tab, clicking each tab in turn as a user would.
 * Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * An empty rule launches nothing itself; it attaches to the activity that ActivityScenario
     * starts below.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // install must come before the launch, because an activity launched without it shows the
        // unsupported-device screen. use stops the server even if the walk throws.
        WeatherServer().use { weather ->
            NewlandDevice.install(weather)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                for (category in DeviceCategory.values()) {
                    compose.openTab(category)
                    if (category == DeviceCategory.LOCAL) {
                        // The user grants the location permission from the tab's banner.
                        compose.onNodeWithText("Grant").performClick()
                        // Clicking Grant first makes the activity issue its request, and
                        // grantLocation then answers that request on the activity's thread.
                        scenario.onActivity { grantLocation(it) }
                        // Waits until some text holds °C, which means the forecast has arrived;
                        // waitUntil throws after 10,000 ms.
                        compose.waitUntil(10_000) { compose.screenText().any { "°C" in it } }
                    }
                    println("== ${category.title} ==")
                    compose.screenText().forEach { println("  $it") }
                }
            }
        }
    }

    companion object {
        /**
         * Requiring Role.Tab keeps other nodes that show the same text from matching.
         */
        fun ComposeTestRule.tab(category: DeviceCategory) =
            onNode(hasText(category.title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

        fun ComposeTestRule.openTab(category: DeviceCategory) = tab(category).performScrollTo().performClick()

        /** Every text on the screen, in the order it is laid out. */
        fun ComposeTestRule.screenText(): List<String> {
            val texts = mutableListOf<String>()
            // Walks depth-first over the unmerged tree, parent before children, so each text node
            // gives its own strings and the list keeps layout order.
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
            return texts
        }

        /** The value on the grid row of this item. */
        fun ComposeTestRule.rowValue(item: String): String = screenText().let { it[it.indexOf(item) + 1] }

        /** Answers the activity's pending location request with a grant, as the system does. */
        fun grantLocation(activity: MainActivity) {
            val request = shadowOf(activity).lastRequestedPermission
            // Granting in the shadow application first means that a permission check made inside
            // the callback sees the grant.
            shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // Robolectric records the request but never answers it, so the result is passed to the
            // callback by hand.
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
            )
        }
    }
}
