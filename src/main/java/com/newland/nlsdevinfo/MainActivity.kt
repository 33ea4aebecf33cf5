/*
 * Shows device information in a full-screen Compose UI built around one activity. The activity
 * asks for phone-state permission, passes the Android ID to the native stringFromJNI call, parses
 * the returned "key: value" lines into per-category lists and hands them to DevInfoScreen.
 * DevInfoScreen draws one tab per DeviceCategory and sends each tab to OpenTabContent,
 * LocalTabContent or the shared InfoGrid. LocalTabContent gathers addresses, location and weather
 * itself, and restarts its first load when locationPermissionChangeTick changes. The activity owns
 * deviceDetails and the tick as Compose state, so writes from updateInfo and from the permission
 * callback recompose the screen.
 */
package com.newland.nlsdevinfo

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.newland.nlsdevinfo.ui.theme.NLSDevInfoTheme
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Runs when the companion is initialised, which happens as MainActivity is loaded, so the
         * native library is in place before stringFromJNI is first called; if loading fails,
         * System.loadLibrary throws UnsatisfiedLinkError and the activity cannot start.
         */
        init {
            System.loadLibrary("nlsdevinfo")
        }
    }

    /**
     * Parsed native output grouped by category, held in Compose state so that assigning it in
     * updateInfo recomposes DevInfoScreen. It starts empty, so grid tabs show only their header
     * row until the first update lands.
     */
    private var deviceDetails by mutableStateOf<Map<DeviceCategory, List<Pair<String, String>>>>(emptyMap())
    /**
     * A state holder read through intValue; DevInfoScreen passes its value down to
     * LocalTabContent, whose first LaunchedEffect is keyed on it and restarts whenever it changes.
     */
    private var locationPermissionChangeTick = mutableIntStateOf(0)

    /**
     * Registered in a property initializer so it exists before the activity starts, as
     * registerForActivityResult requires. One launcher serves both the READ_PHONE_STATE and the
     * ACCESS_FINE_LOCATION requests, so a grant of either permission bumps the tick, and every
     * result, granted or denied, calls updateInfo again.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                locationPermissionChangeTick.intValue++
            }
            updateInfo()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while this activity's window is showing.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            val view = LocalView.current
            // Takes the window from the hosting view's context, which must be an Activity for the
            // cast to succeed; this local shadows the activity's own window property inside
            // setContent.
            val window = (view.context as Activity).window

            // Runs after every successful recomposition, so immersive mode is applied again each
            // time. API 30 and later use WindowInsetsController; older versions fall back to the
            // deprecated systemUiVisibility flags, where IMMERSIVE_STICKY lets swiped-in bars hide
            // again.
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

            // Held only in composition memory, not saved state, so the theme returns to light
            // whenever the activity is recreated.
            var isDarkTheme by remember { mutableStateOf(false) }
            // Collected with NONE as the starting value, so the status row shows the red
            // no-connection look until the flow's first emission.
            val connectionType by LocalInfo.observeConnection(this@MainActivity)
                .collectAsState(initial = LocalInfo.ConnectionType.NONE)
            // Checked once and remembered. A false result hides the info screen, but
            // checkPermissionAndDisplayInfo still runs below and fills deviceDetails.
            val isNewland = remember { LocalInfo.isNewlandDevice() }
            
            NLSDevInfoTheme(darkTheme = isDarkTheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    if (isNewland) {
                        DevInfoScreen(
                            infoMap = deviceDetails,
                            onClose = { finish() },
                            isDarkTheme = isDarkTheme,
                            onToggleTheme = { isDarkTheme = it },
                            locationPermissionChangeTick = locationPermissionChangeTick.intValue,
                            requestLocationPermission = {
                                requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                            },
                            connectionType = connectionType
                        )
                    } else {
                        UnsupportedDeviceScreen(onClose = { finish() })
                    }
                }
            }
        }

        // Called after setContent, so the first frame renders with an empty deviceDetails map;
        // data arrives either at once or after the permission dialog returns.
        checkPermissionAndDisplayInfo()
    }

    private fun checkPermissionAndDisplayInfo() {
        // Only READ_PHONE_STATE gates the native call here; location permission is requested later
        // from the Local tab's Grant button.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
        } else {
            updateInfo()
        }
    }

    /**
     * Substitutes "N/A" when ANDROID_ID is null, passes the id to the native layer and regroups
     * the returned text. It runs on the calling thread, which is the main thread for both callers,
     * onCreate and the launcher callback.
     */
    private fun updateInfo() {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "N/A"
        val output = stringFromJNI(androidId)
        
        // Decides whether an "ETH Mac" line survives categorizeInfo.
        val showEth = LocalInfo.hasEthernetSupport(this)
        deviceDetails = categorizeInfo(output, showEth)
    }

    /**
     * Every DeviceCategory gets an entry, even an empty one, so a lookup for any tab finds a list
     * rather than null.
     */
    private fun categorizeInfo(rawInfo: String, hasEthSupport: Boolean): Map<DeviceCategory, List<Pair<String, String>>> {
        // Lines without ": " are dropped. Splitting with limit 2 keeps any later ": " inside the
        // value, so "Model: A: B" gives key "Model" and value "A: B", while "Model: " gives an
        // empty value.
        val detailsList = rawInfo.lines()
            .filter { it.isNotBlank() && it.contains(": ") }
            .map { line ->
                val parts = line.split(": ", limit = 2)
                if (parts.size == 2) Pair(parts[0], parts[1]) else Pair(parts[0], "")
            }

        val grouped = mutableMapOf<DeviceCategory, MutableList<Pair<String, String>>>()
        DeviceCategory.values().forEach { grouped[it] = mutableListOf() }

        detailsList.forEach { (key, value) ->
            if (key == "ETH Mac" && (!hasEthSupport || value == "N/A" || value.isBlank())) {
                return@forEach
            }

            // Keys are matched by substring, and the first matching branch wins. A hypothetical
            // key "BT SN" would land in NEWLAND rather than HARDWARE because the "SN" test comes
            // first. Unmatched keys fall into HARDWARE, the same as the explicit hardware keys.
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
            
            // Only the exact key "Hardware" is relabelled "CPU", which also lets it match the
            // first entry of hardwarePriority.
            var displayKey = key
            if (category == DeviceCategory.HARDWARE && key == "Hardware") {
                displayKey = "CPU"
            }
            // Duplicate keys are not merged; each one becomes its own row in arrival order.
            grouped[category]?.add(Pair(displayKey, value))
        }

        // Rows are ranked by the first priority entry their key contains, and sortedBy is stable,
        // so equal ranks keep native order. For example, "Build ID", "SDK", "OS Release" rank 4,
        // 1, 0 and come out as OS Release, SDK, Build ID.
        val osPriority = listOf("OS Release", "SDK", "Security Patch", "Android ID", "Build ID", "Firmware")
        grouped[DeviceCategory.OS] = grouped[DeviceCategory.OS]
            ?.sortedBy { item -> 
                val index = osPriority.indexOfFirst { item.first.contains(it) }
                if (index == -1) Int.MAX_VALUE else index
            }
            ?.toMutableList() ?: mutableListOf()

        // The same ranking applies to hardware rows. Entries are tested in list order, so "IMEI1"
        // and "IMEI2" get separate ranks, while a bare "IMEI" key contains neither and sorts last
        // along with other unmatched keys.
        val hardwarePriority = listOf("CPU", "WIFI", "BT", "ETH Mac", "IMEI1", "IMEI2")
        grouped[DeviceCategory.HARDWARE] = grouped[DeviceCategory.HARDWARE]
            ?.sortedBy { item -> 
                val index = hardwarePriority.indexOfFirst { item.first.contains(it) }
                if (index == -1) Int.MAX_VALUE else index
            }
            ?.toMutableList() ?: mutableListOf()

        return grouped
    }

    /**
     * Implemented in the nlsdevinfo library loaded by the companion. categorizeInfo expects its
     * result as newline-separated "key: value" lines.
     */
    external fun stringFromJNI(androidId: String): String
}

/**
 * A Composable function that displays a special screen when the device is not supported by the application.
 * It informs the user that the app is designed for Newland devices and provides an option to close the app.
 *
 * @param onClose A lambda function to be executed when the close button is clicked, which should
 *                terminate the application.
 */
@Composable
fun UnsupportedDeviceScreen(onClose: () -> Unit) {
    // Centres the warning in both axes; the 24 dp padding keeps the text off the screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = "Warning",
            modifier = Modifier.size(64.dp),
            tint = Color.Red
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "Unsupported Device",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "This application is designed to support Newland devices only. Your device is not recognized as a supported Newland product.",
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(32.dp))
        // MainActivity wires this to finish(), which closes the activity.
        Button(onClick = onClose) {
            Text(
                text = "Close App",
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}


/**
 * The main Composable function responsible for displaying the Device Information screen.
 * It constructs a user interface with multiple tabs to show different categories of device information.
 * It also includes a theme switch and a close button.
 *
 * @param infoMap A map that groups different categories of device information.
 * @param onClose A lambda to be called when the close button is pressed.
 * @param isDarkTheme A boolean indicating whether the dark theme is currently active.
 * @param onToggleTheme A lambda to be called when the theme switch is toggled.
 * @param connectionType The current network connection type (WIFI, ETH, etc.).
 */
@Composable
fun DevInfoScreen(
    infoMap: Map<DeviceCategory, List<Pair<String, String>>>,
    onClose: () -> Unit,
    isDarkTheme: Boolean,
    onToggleTheme: (Boolean) -> Unit,
    // Changes whenever the location permission changes; restarts loading of the local info
    locationPermissionChangeTick: Int,
    // Callback to request location permission
    requestLocationPermission: () -> Unit,
    connectionType: LocalInfo.ConnectionType
) {
    // Remembered but not saved, so the selection resets to the first tab on recreation; it indexes
    // straight into tabs below, so it must stay within DeviceCategory's range.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Tab order follows the declaration order of DeviceCategory.
    val tabs = DeviceCategory.values()

    val lightCardBg = Color(0xFFBBDEFB)
    val headerBackgroundColor = if (isDarkTheme) MaterialTheme.colorScheme.primaryContainer else lightCardBg
    val tabBackgroundColor = if (isDarkTheme) Color(0xFF1F2937) else Color(0xFFE3F2FD)
    val cardBackgroundColor = if (isDarkTheme) MaterialTheme.colorScheme.surfaceVariant else lightCardBg
    val onCardColor = if (isDarkTheme) MaterialTheme.colorScheme.onSurfaceVariant else Color.DarkGray
    val alternatingRowColor = Color(if (isDarkTheme) 0x20FFFFFF else 0x10000000)

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

        // --- Connection Status & Theme Switch ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Connection Status
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A when expression over the enum without else must be exhaustive, so adding a
                // ConnectionType value breaks compilation until an icon is chosen for it.
                val icon = when (connectionType) {
                    LocalInfo.ConnectionType.WIFI -> Icons.Filled.Wifi
                    LocalInfo.ConnectionType.ETH -> Icons.Filled.SettingsEthernet
                    LocalInfo.ConnectionType.GSM -> Icons.Filled.CellTower
                    LocalInfo.ConnectionType.NONE -> Icons.Filled.WifiOff
                }
                val color = if (connectionType == LocalInfo.ConnectionType.NONE) Color.Red else MaterialTheme.colorScheme.primary
                Icon(
                    imageVector = icon,
                    contentDescription = connectionType.label,
                    modifier = Modifier.size(24.dp),
                    tint = color
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = connectionType.label,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (connectionType == LocalInfo.ConnectionType.NONE) Color.Red else MaterialTheme.colorScheme.onBackground
                )
            }

            // Theme Switch
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Names the mode the switch would change to, not the current one.
                Text(
                    text = if (isDarkTheme) "Light Mode" else "Dark Mode",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(end = 8.dp)
                )
                // onToggleTheme gets the new checked state; MainActivity stores it in isDarkTheme,
                // which re-themes the whole tree.
                Switch(
                    checked = isDarkTheme,
                    onCheckedChange = onToggleTheme
                )
            }
        }

        ScrollableTabRow(
            selectedTabIndex = selectedTab,
            modifier = Modifier.padding(bottom = 8.dp),
            containerColor = tabBackgroundColor,
            contentColor = MaterialTheme.colorScheme.primary,
            edgePadding = 16.dp
        ) {
            tabs.forEachIndexed { index, category ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = {
                        Text(
                            text = category.title,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                )
            }
        }
        // weight(1f) gives the card all height left after the header rows, tabs and close button.
        val currentCategory = tabs[selectedTab]
        Card(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBackgroundColor),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            // OPEN and LOCAL build their own content. Every other category reads its rows from
            // infoMap, falling back to an empty list when the key is missing.
            if (currentCategory == DeviceCategory.OPEN) {
                OpenTabContent()
            } else if (currentCategory == DeviceCategory.LOCAL) {
                // Providing required dependencies to LocalTabContent
                LocalTabContent(
                    isDarkTheme = isDarkTheme,
                    cardBackgroundColor = cardBackgroundColor,
                    locationPermissionChangeTick = locationPermissionChangeTick,
                    requestLocationPermission = requestLocationPermission
                )
            } else {
                val currentInfoList = infoMap[currentCategory] ?: emptyList()
                InfoGrid(
                    infoList = currentInfoList,
                    headerBackgroundColor = headerBackgroundColor,
                    alternatingRowColor = alternatingRowColor,
                    valueTextColor = onCardColor
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onClose,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(
                text = "Close Dev Info",
                style = MaterialTheme.typography.labelLarge
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * A specialized Composable to display the "Local" category information.
 * This view dynamically fetches and displays network and location-related details.
 * It handles displaying permission requests and updating data when permissions are granted.
 */
@Composable
fun LocalTabContent(
    isDarkTheme: Boolean,
    cardBackgroundColor: Color,
    locationPermissionChangeTick: Int,
    requestLocationPermission: () -> Unit
) {
    val context = LocalContext.current
    // Time zone, date and time are captured once when this composable enters composition and are
    // not refreshed while the tab stays open. Switching to another tab disposes this content, so
    // coming back recomputes them and resets all the state below.
    val localTimeZone = remember { LocalInfo.getTimeZoneInfo() }
    val formattedDate = remember { LocalInfo.getCurrentLocalDateFormatted() }
    val formattedTime = remember { LocalInfo.getCurrentLocalTimeFormatted() }
    // States for IPv4 and IPv6
    var ipv4Addresses by remember { mutableStateOf(emptyList<String>()) }
    var ipv6Addresses by remember { mutableStateOf(emptyList<String>()) }

    // Stays "N/A" until the first load runs. The literal "No permission" is also compared further
    // down to show the permission card and to skip the weather fetch, so these strings must stay
    // in step.
    var gpsStatus by remember { mutableStateOf("N/A") }

    // Null until a fix is found. It is stored as "lat, lon" text, which the weather effect parses
    // back into numbers.
    var locationDetails by remember { mutableStateOf<String?>(null) }
    var countryCity by remember { mutableStateOf<String?>(null) }
    var weatherInfo by remember { mutableStateOf("N/A") }

    // Fetch one-time address + location info
    LaunchedEffect(Unit, locationPermissionChangeTick) {
        // Keep retry behavior for IP addresses: retry several times when none found
        var attempts = 0
        // Failed attempts each wait one second after incrementing, so five failures cost about
        // five seconds of delay plus the calls themselves.
        val maxAttempts = 5

        while (attempts < maxAttempts) {
            // Each attempt overwrites both address lists, so the last attempt's result is what the
            // grid shows.
            val (v4, v6) = LocalInfo.getIpv4AndIpv6Addresses(context)
            ipv4Addresses = v4
            ipv6Addresses = v6

            // reuse existing location snapshot for status/coordinates/place
            val snap = LocalInfo.getLocationSnapshot(context)
            // Missing permission takes precedence over provider state; "Enabled" means at least
            // one of the GPS or network providers is on.
            gpsStatus = when {
                !snap.hasPermission -> "No permission"
                !snap.gpsEnabled && !snap.networkEnabled -> "Disabled"
                else -> "Enabled"
            }

            // cache coordinates and place when available
            if (snap.latitude != null && snap.longitude != null) {
                locationDetails = String.format(Locale.US, "%.6f, %.6f", snap.latitude, snap.longitude)
                // Null parts are skipped and an empty join turns into null, so the row shows
                // "N/A"; a null city with a non-null country gives just the country.
                val parts = listOfNotNull(snap.city, snap.country).joinToString(", ").ifEmpty { null }
                countryCity = parts
            }

            // If we obtained at least one IPv4 or location, break out
            if (v4.isNotEmpty() || locationDetails != null) {
                break
            }

            attempts++
            delay(1000L) // wait before next attempt
        }
    }


    // --- Fetch weather for current saved coordinates ---
    LaunchedEffect(gpsStatus, locationDetails) {
        // Keyed on gpsStatus and locationDetails, so it reruns when either changes, but a
        // non-"N/A" weatherInfo returns early, so after one successful fetch it does not fetch
        // again.
        if (weatherInfo != "N/A" || gpsStatus == "No permission") return@LaunchedEffect

        // A missing fix, a part count other than two or an unparsable number each end the effect
        // quietly and leave "N/A".
        val coords = locationDetails?.split(",")?.map { it.trim().toDoubleOrNull() } ?: return@LaunchedEffect
        if (coords.size != 2) return@LaunchedEffect

        val lat = coords[0] ?: return@LaunchedEffect
        val lon = coords[1] ?: return@LaunchedEffect

        // getBriefWeather runs on the IO dispatcher, off the main thread. Its result may be null or
        // blank.
        val weather = withContext(Dispatchers.IO) { LocalInfo.getBriefWeather(lat, lon) }
        if (!weather.isNullOrBlank()) {
            // countryCity is read at this moment; if it is still unknown the suffix is left off
            // and never added later, because the weather is not fetched again.
            weatherInfo = if (!countryCity.isNullOrBlank()) "$weather — $countryCity" else weather
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The Grant button launches the shared launcher; only a granted result bumps the tick,
        // which restarts the load above and can replace this card.
        if (gpsStatus == "No permission") {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = cardBackgroundColor, contentColor = if (isDarkTheme) Color(0xFFFFCDD2) else Color(
                        0xFFB71C1C
                    )
                )
            ) {
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "Location permission required.",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Button(onClick = requestLocationPermission) {
                        Text("Grant", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }

        // Build info list dynamically from computed details
        val localInfoList = remember(gpsStatus, locationDetails, countryCity, weatherInfo, ipv4Addresses, ipv6Addresses) {
            buildList {
                add("Time Zone" to localTimeZone)
                add("Date" to formattedDate)
                add("Time" to formattedTime)

                add("GPS Status" to gpsStatus)
                // The Coordinates row appears only once a fix exists; every other row is always
                // present.
                locationDetails?.let { add("Coordinates" to it) }
                add("Country/City" to (countryCity ?: "N/A"))
                add("Weather" to weatherInfo)

                // IPv4 addresses, numbered when there is more than one
                ipv4Addresses.forEachIndexed { index, addr ->
                    add("IPv4 Address ${if (ipv4Addresses.size > 1) (index + 1).toString() else ""}".trim() to addr)
                }
                // IPv4 always gets a row, showing "N/A" when none is found, whereas IPv6 rows are
                // omitted entirely when that list is empty.
                if (ipv4Addresses.isEmpty()) {
                    add("IPv4 Address" to "N/A")
                }

                // IPv6 addresses, numbered when there is more than one
                ipv6Addresses.forEachIndexed { index, addr ->
                    add("IPv6 Address ${if (ipv6Addresses.size > 1) (index + 1).toString() else ""}".trim() to addr)
                }
            }
        }

        // Repeats the colour choices DevInfoScreen makes for its own grids, so changing one place
        // means changing both.
        InfoGrid(
            infoList = localInfoList,
            headerBackgroundColor = if (isDarkTheme) MaterialTheme.colorScheme.primaryContainer else cardBackgroundColor,
            alternatingRowColor = Color(if (isDarkTheme) 0x20FFFFFF else 0x10000000),
            valueTextColor = if (isDarkTheme) MaterialTheme.colorScheme.onSurfaceVariant else Color.DarkGray
        )
    }
}

/**
 * A specialized Composable to display the "Open" category information.
 * It shows the device model and a company logo from the assets.
 */
@Composable
fun OpenTabContent() {
    val context = LocalContext.current
    // Use remember to only load the bitmap once per composition
    val newlandLogoBitmap: Bitmap? = remember {
        // Remembered without keys, so the bitmap is decoded again each time the Open tab returns.
        // runCatching turns a missing asset or read error into null, decodeStream returns null on
        // undecodable data, and either way the fallback text is shown.
        runCatching {
            context.assets.open("NewlandLogo.png").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Device model name (title)
            Text(
                text = Build.MODEL,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp)
            )
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp),
                color = Color.Black,
                shape = RoundedCornerShape(16.dp)
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Use the pre-loaded bitmap
                    if (newlandLogoBitmap != null) {
                        // Fit scaling within 70% of the width keeps the whole logo visible inside
                        // the fixed 200 dp panel.
                        Image(
                            bitmap = newlandLogoBitmap.asImageBitmap(),
                            contentDescription = "Newland Logo",
                            modifier = Modifier
                                .fillMaxWidth(0.7f),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Text("Newland Logo Not Found", color = Color.White, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }
}

/**
 * Displays a list of device information (key-value pairs) in a grid-like format.
 * It supports alternating row colors for better readability.
 *
 * @param infoList The list of information to display.
 * @param headerBackgroundColor Background color for the header row.
 * @param alternatingRowColor Background color of odd-indexed rows, also used for the row dividers.
 * @param valueTextColor Color for the value text in each row.
 */
@Composable
fun InfoGrid(
    infoList: List<Pair<String, String>>,
    headerBackgroundColor: Color,
    alternatingRowColor: Color,
    valueTextColor: Color
) {
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header's 1 : 1.5 weights match the data rows, so the Item and Value columns line up.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(headerBackgroundColor, RoundedCornerShape(4.dp))
                .padding(8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "Item",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = "Value",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1.5f)
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the rows scroll while the header stays fixed; the fillMaxSize Box gives this
            // column a bounded height taken from the parent card.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                infoList.forEachIndexed { index, (key, value) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (index % 2 == 0) Color.Transparent else alternatingRowColor)
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            text = key,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        Text(
                            text = value,
                            style = MaterialTheme.typography.bodySmall,
                            color = valueTextColor,
                            modifier = Modifier.weight(1.5f)
                        )
                    }
                    // Dividers go only between rows, never after the last one; an empty list draws
                    // no rows at all.
                    if (index < infoList.size - 1) {
                        HorizontalDivider(thickness = 0.5.dp, color = alternatingRowColor)
                    }
                }
            }
        }
    }
}
