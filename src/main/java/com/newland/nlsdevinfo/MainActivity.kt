package com.newland.nlsdevinfo

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import com.newland.nlsdevinfo.ui.theme.NLSDevInfoTheme

class MainActivity : ComponentActivity() {

    companion object {
        init {
            // Loaded when the class initialises, before any stringFromJNI call.
            System.loadLibrary("nlsdevinfo")
        }
    }

    /**
     * Assigning a new map triggers recomposition of DevInfoScreen.
     */
    private var deviceDetails by mutableStateOf<Map<DeviceCategory, List<Pair<String, String>>>>(emptyMap())
    private var locationPermissionChangeTick = mutableIntStateOf(0)

    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // This launcher serves both READ_PHONE_STATE and location requests, so any grant
                // bumps the tick. updateInfo still runs on denial.
                locationPermissionChangeTick.intValue++
            }
            updateInfo()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            val view = LocalView.current
            val window = (view.context as Activity).window

            // Re-applied after every composition, so the bars are hidden again after the system
            // shows them.
            SideEffect {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.setDecorFitsSystemWindows(false)
                    window.insetsController?.let {
                        // Hide both status bars (signal, time) and navigation bars (bottom buttons)
                        it.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                        // Allow user to swipe to show bars temporarily
                        it.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                } else {
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility = (
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
                }
            }

            var isDynamicColor by remember { mutableStateOf(false) }
            val connectionType by LocalInfo.observeConnection(this@MainActivity)
                .collectAsState(initial = LocalInfo.ConnectionType.NONE)
            // Remembered, so the device check runs once rather than on every recomposition.
            val isNewland = remember { LocalInfo.isNewlandDevice() }
            
            NLSDevInfoTheme(darkTheme = isDynamicColor) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    if (isNewland) {
                        DevInfoScreen(
                            details = deviceDetails,
                            onExit = { finish() },
                            isDarkMode = isDynamicColor,
                            onToggleTheme = { isDynamicColor = it },
                            locationChangeTick = locationPermissionChangeTick.intValue,
                            onRequestLocationPermission = {
                                requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                            },
                            connectionType = connectionType
                        )
                    } else {
                        UnsupportedDeviceScreen(onExit = { finish() })
                    }
                }
            }
        }

        // Runs after setContent, so the first frame shows an empty map until updateInfo assigns
        // deviceDetails.
        checkPermissionAndDisplayInfo()
    }

    private fun checkPermissionAndDisplayInfo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
        } else {
            updateInfo()
        }
    }

    private fun updateInfo() {
        // ANDROID_ID can be null. "N/A" keeps the native argument non-null.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "N/A"
        val output = stringFromJNI(androidId)
        
        val showEth = LocalInfo.hasEthernetSupport(this)
        deviceDetails = categorizeInfo(output, showEth)
    }

    private fun categorizeInfo(rawInfo: String, hasEthSupport: Boolean): Map<DeviceCategory, List<Pair<String, String>>> {
        val detailsList = rawInfo.lines()
            .filter { it.isNotBlank() && it.contains(": ") }
            .map { line ->
                val parts = line.split(": ", limit = 2)
                // The limit of 2 keeps any later ": " inside the value, so "Firmware: v1: beta"
                // becomes ("Firmware", "v1: beta"). The filter above already requires ": ", so
                // both parts are present.
                if (parts.size == 2) Pair(parts[0], parts[1]) else Pair(parts[0], "")
            }

        val grouped = mutableMapOf<DeviceCategory, MutableList<Pair<String, String>>>()
        // Every category is seeded with an empty list, so the map always has all categories and
        // the add below never hits a missing key.
        DeviceCategory.values().forEach { grouped[it] = mutableListOf() }

        detailsList.forEach {
            val key = it.first
            val value = it.second
            
            // ETH Mac is dropped when the device lacks ethernet or the native side reports "N/A"
            // or a blank value.
            if (key == "ETH Mac" && (!hasEthSupport || value == "N/A" || value.isBlank())) {
                return@forEach
            }

            // Order matters: a key containing "SN" goes to NEWLAND before the OS or HARDWARE tests
            // run. Any key that matches nothing also lands in HARDWARE.
            val category = when {
                key.contains("SN") || key.contains("Scanner") || key == "Brand" || key == "Model" || key == "Board" ->
                    DeviceCategory.NEWLAND
                key.contains("Android ID") || key.contains("OS Release") || 
                key.contains("SDK") || key.contains("Security Patch") ||
                key.contains("Build ID") || key.contains("Firmware") ->
                    DeviceCategory.OS
                key.contains("WIFI") || key.contains("BT") || 
                key.contains("ETH Mac") || key.contains("IMEI") || key == "Hardware" ->
                    DeviceCategory.HARDWARE
                else -> DeviceCategory.HARDWARE
            }
            
            var displayKey = key
            // Renamed so the entry matches "CPU", the first entry of hardwarePriority.
            if (category == DeviceCategory.HARDWARE && key == "Hardware") {
                displayKey = "CPU"
            }
            grouped[category]?.add(Pair(displayKey, value))
        }

        val osPriority = listOf("OS Release", "SDK", "Security Patch", "Android ID", "Build ID", "Firmware")
        grouped[DeviceCategory.OS] = grouped[DeviceCategory.OS]
            ?.sortedBy { item -> 
                val index = osPriority.indexOfFirst { item.first.contains(it) }
                if (index == -1) Int.MAX_VALUE else index
            }
            ?.toMutableList() ?: mutableListOf()

        val hardwarePriority = listOf("CPU", "WIFI", "BT", "ETH Mac", "IMEI1", "IMEI2")
        grouped[DeviceCategory.HARDWARE] = grouped[DeviceCategory.HARDWARE]
            ?.sortedBy { item -> 
                val index = hardwarePriority.indexOfFirst { item.first.contains(it) }
                if (index == -1) Int.MAX_VALUE else index
            }
            ?.toMutableList() ?: mutableListOf()

        return grouped
    }

    external fun stringFromJNI(androidId: String): String
}
