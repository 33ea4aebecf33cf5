/*
 * Gathers device and environment facts for display: the connection type as a flow, Ethernet
 * presence, a vendor-device check, local date, time and time-zone text, IP address lists, a
 * location snapshot with reverse geocoding, and a one-line weather summary. Each address routine
 * with a Context first asks ConnectivityManager about the active network, and an overload without
 * a Context scans every NetworkInterface. The Context version calls that overload when the
 * platform path throws, and in some cases when it finds nothing. Each address routine keeps
 * non-link-local and link-local addresses apart and returns the link-local ones only when nothing
 * else was found. Failures are mostly caught, so callers get empty lists, nulls or false instead
 * of exceptions.
 */
package com.newland.nlsdevinfo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.core.content.ContextCompat
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import org.json.JSONObject

/**
 * Stateless helpers except for the mutable weather base address, which every weather call reads.
 */
object LocalInfo {

    // Type of the active network connection
    enum class ConnectionType(val label: String) { GSM("GSM"), WIFI("WIFI"), ETH("ETH"), NONE("Not connected") }

    /**
     * Emits the current type first and then again after each network callback. Every callback
     * re-reads the active network instead of using the Network it was given, so an event on a
     * non-default network still reports the default one. distinctUntilChanged drops repeats, so
     * WIFI, WIFI, NONE reaches the collector as WIFI then NONE. The callback is registered when
     * collection starts and removed when the collector is cancelled.
     */
    @SuppressLint("NewApi")
    fun observeConnection(context: Context): Flow<ConnectionType> = callbackFlow {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val callback = object : ConnectivityManager.NetworkCallback() {
            // trySend does not suspend and its result is ignored, so a value is dropped if the
            // channel cannot take it.
            override fun onAvailable(network: Network) { trySend(getCurrentConnectionType(cm)) }
            override fun onLost(network: Network) { trySend(getCurrentConnectionType(cm)) }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                trySend(getCurrentConnectionType(cm))
            }
        }

        // Only networks with the INTERNET capability trigger callbacks, but the value sent is
        // still the classification of whatever network is active.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Registering before the initial send means a change between the two steps is still
        // delivered, and the initial send gives collectors a value even if no callback ever fires.
        cm.registerNetworkCallback(request, callback)
        // Emit initial value
        trySend(getCurrentConnectionType(cm))

        // callbackFlow requires awaitClose; it keeps the producer open until cancellation and then
        // unregisters the callback.
        awaitClose { cm.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    // Classify the active network by its transport
    private fun getCurrentConnectionType(cm: ConnectivityManager): ConnectionType {
        // Having no active network and having no capabilities for it both map to NONE.
        val active = cm.activeNetwork ?: return ConnectionType.NONE
        val caps = cm.getNetworkCapabilities(active) ?: return ConnectionType.NONE
        // The first matching transport wins, in the order Wi-Fi, Ethernet, cellular. A network
        // with any other transport alone reports NONE, as if disconnected.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.ETH
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.GSM
            else -> ConnectionType.NONE
        }
    }

    // Detect whether any Ethernet transport/feature is present
    fun hasEthernetSupport(context: Context): Boolean {
        // Either test is enough on its own, so a device that declares the Ethernet feature reports
        // true even with no Ethernet network present.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // If any current network reports ETHERNET transport, acknowledge presence
        return cm.allNetworks.any { net ->
            cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        } || context.packageManager.hasSystemFeature(PackageManager.FEATURE_ETHERNET)
    }

    // Heuristic check for Newland devices (brand/manufacturer contains "newland", or a Newland sysfs node exists)
    fun isNewlandDevice(): Boolean {
        // A null brand or manufacturer becomes an empty string, which fails the contains test, so
        // the check moves on to the file probes. Lowercasing makes the name match
        // case-insensitive.
        val brand = Build.BRAND?.lowercase() ?: ""
        val manu = Build.MANUFACTURER?.lowercase() ?: ""
        if (brand.contains("newland") || manu.contains("newland")) return true
        // Only the existence of these nodes is tested; their contents are never read, and either
        // one present returns true.
        val paths = listOf("/sys/bus/platform/devices/newland-misc/SN", "/sys/devices/platform/newland-nq/EthernetMac")
        for (path in paths) {
            if (java.io.File(path).exists()) {
                return true
            }
        }
        return false
    }

    // Return current local date formatted as yyyy-MM-dd
    fun getCurrentLocalDateFormatted(): String {
        // Uses the system default zone. DateTimeFormatter prints standard ASCII digits and
        // zero-pads every field.
        return try {
            val now = ZonedDateTime.now()
            now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } catch (t: Throwable) {
            // Legacy fallback
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        }
    }

    // Return current local time formatted as HH:mm:ss (24-hour)
    fun getCurrentLocalTimeFormatted(): String {
        // Same scheme as the date method: zero-padded 24-hour time in the default zone, with the
        // legacy formatter used only if java.time throws.
        return try {
            val now = ZonedDateTime.now()
            now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        } catch (t: Throwable) {
            // Legacy fallback
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        }
    }

    // Build a human-friendly time zone string: "Full name, short name (UTC+hh:mm)"
    // Falls back to the legacy TimeZone API if java.time fails
    fun getTimeZoneInfo(): String {
        // The try path uses java.time; any throwable from it switches to the TimeZone path, which
        // builds the same format by hand.
        return try {
            val zone = ZoneId.systemDefault()
            val zdt = ZonedDateTime.now(zone)
            // The id is "Z" for a zero offset; it is printed as "+00:00", as the fallback does.
            val offset = zdt.offset.id.replace("Z", "+00:00") // e.g., +00:00, +05:30, -08:00
            // Both names come from the default locale. The short form is appended only when it is
            // non-blank and differs ignoring case, so a zone whose two names match prints just
            // one, such as "Name (UTC+05:30)".
            val namePrimary = zone.getDisplayName(TextStyle.FULL, Locale.getDefault())
            val nameAlt = zone.getDisplayName(TextStyle.SHORT, Locale.getDefault())
            val optionalAlt = if (!nameAlt.isNullOrBlank() && !nameAlt.equals(namePrimary, true)) ", $nameAlt" else ""
            "${namePrimary}${optionalAlt} (UTC${offset})"
        } catch (_: Throwable) {
            val tz = TimeZone.getDefault()
            val now = Date()
            // Picking the daylight or standard name by the current instant keeps the name in step
            // with the offset printed.
            val inDst = try { tz.inDaylightTime(now) } catch (_: Throwable) { false }
            // If the display name cannot be produced, the zone id is shown as the long name
            // instead.
            val longName = try { tz.getDisplayName(inDst, TimeZone.LONG, Locale.getDefault()) } catch (_: Throwable) { tz.id }
            val shortName = try { tz.getDisplayName(inDst, TimeZone.SHORT, Locale.getDefault()) } catch (_: Throwable) { null }
            // getOffset includes any daylight saving in effect now; rawOffset, used only if that
            // throws, excludes it.
            val offsetMs = try { tz.getOffset(now.time) } catch (_: Throwable) { tz.rawOffset }
            // Integer division truncates toward zero, so abs works for negative offsets. Example:
            // offsetMs -12600000 gives -210, then abs 210, hh 3, mm 30, and the sign is taken from
            // offsetMs, giving "-03:30".
            val totalMinutes = kotlin.math.abs(offsetMs / 60000)
            val sign = if (offsetMs >= 0) "+" else "-"
            val hh = totalMinutes / 60
            val mm = totalMinutes % 60
            // Locale.US keeps the digits ASCII whatever the default locale is.
            val offsetStr = String.format(Locale.US, "%s%02d:%02d", sign, hh, mm)
            val optionalAlt = if (!shortName.isNullOrBlank() && !shortName.equals(longName, true)) ", $shortName" else ""
            "${longName}${optionalAlt} (UTC${offsetStr})"
        }
    }

    // Return list of local IP addresses with interface prefix, e.g. "wlan0: 192.168.1.23"
    // Uses the active network's link properties, preferring non-link-local addresses.
    fun getIpAddresses(context: Context): List<String> {
        // Prefer ConnectivityManager LinkProperties
        try {
            // The safe cast yields null if the service is missing, which skips straight to the
            // interface scan.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                val nonLinkLocal = mutableListOf<String>()
                val linkLocal = mutableListOf<String>()
                val activeNetwork = cm.activeNetwork
                val props = activeNetwork?.let { cm.getLinkProperties(it) }
                if (props != null) {
                    // "net" labels every address when the link properties carry no interface name.
                    val ifname = props.interfaceName ?: "net"
                    for (la in props.linkAddresses) {
                        val addr = la.address ?: continue
                        if (addr.isLoopbackAddress) continue
                        // substringBefore('%') strips an IPv6 scope suffix, so "fe80::1%wlan0"
                        // becomes "fe80::1".
                        val s = addr.hostAddress?.substringBefore('%') ?: continue
                        if (addr.isLinkLocalAddress) linkLocal.add("$ifname: $s") else nonLinkLocal.add("$ifname: $s")
                    }
                }
                // If there is no active network or it has no usable address, both lists are empty
                // and control falls through to the interface scan. Those results are bare
                // addresses without the interface prefix added here.
                if (nonLinkLocal.isNotEmpty()) return nonLinkLocal
                if (linkLocal.isNotEmpty()) return linkLocal
            }
        } catch (_: Throwable) { /* fallback below */ }

        // Fallback: Java networking (NetworkInterface)
        return getIpAddresses()
    }

    // Overload for callers without a Context: addresses of all non-loopback interfaces
    fun getIpAddresses(): List<String> {
        // Scans every interface rather than just the active network, and returns bare addresses
        // with no interface label.
        val nonLinkLocal = mutableListOf<String>()
        val linkLocal = mutableListOf<String>()
        try {
            // Any throwable during enumeration, including from the interface list itself, ends the
            // scan and keeps what was already collected.
            val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in ifaces) {
                // Loopback interfaces are skipped whole, and loopback addresses on other
                // interfaces are skipped too.
                if (nif.isLoopback) continue
                for (addr in Collections.list(nif.inetAddresses)) {
                    if (addr.isLoopbackAddress) continue
                    val raw = addr.hostAddress ?: continue
                    val ip = raw.substringBefore('%')
                    if (addr.isLinkLocalAddress) linkLocal.add(ip)
                    else nonLinkLocal.add(ip)
                }
            }
        } catch (_: Throwable) { /* ignore and return whatever we collected */ }

        // Link-local addresses are returned only when no other address was found; both empty gives
        // an empty list.
        return if (nonLinkLocal.isNotEmpty()) nonLinkLocal else linkLocal
    }

    // Return only IPv4 addresses of the active network as pair(list, ipv6Present)
    fun getIpv4AddressesAndIpv6Presence(context: Context): Pair<List<String>, Boolean> {
        // Prefer ConnectivityManager LinkProperties
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                val v4NonLL = mutableListOf<String>()
                val v4LL = mutableListOf<String>()
                var ipv6 = false
                val activeNetwork = cm.activeNetwork
                val props = activeNetwork?.let { cm.getLinkProperties(it) }
                if (props != null) {
                    for (la in props.linkAddresses) {
                        val addr = la.address ?: continue
                        if (addr.isLoopbackAddress) continue
                        // Only IPv4 addresses are collected as text. Any IPv6 address, link-local
                        // included, just sets the flag.
                        if (addr is Inet4Address) {
                            val s = addr.hostAddress?.substringBefore('%') ?: continue
                            if (addr.isLinkLocalAddress) v4LL.add(s) else v4NonLL.add(s)
                        } else if (addr is Inet6Address) {
                            ipv6 = true
                        }
                    }
                }
                // Unlike getIpAddresses(context), this returns even when both lists are empty. So
                // the interface scan runs only if ConnectivityManager is missing or something
                // throws, and no active network gives an empty list and false.
                val list = if (v4NonLL.isNotEmpty()) v4NonLL else v4LL
                return list to ipv6
            }
        } catch (_: Throwable) { /* fallback below */ }

        // Fallback: Java networking
        return getIpv4AddressesAndIpv6Presence()
    }

    // IPv4 addresses of all interfaces with IPv6 presence: returns pair(list, ipv6Present)
    // Prefers non-link-local IPv4s; falls back to link-local if that's all we have
    fun getIpv4AddressesAndIpv6Presence(): Pair<List<String>, Boolean> {
        // Same selection as the Context version, but over every non-loopback interface at once.
        val v4NonLL = mutableListOf<String>()
        val v4LL = mutableListOf<String>()
        var ipv6 = false
        try {
            val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in ifaces) {
                if (nif.isLoopback) continue
                for (addr in Collections.list(nif.inetAddresses)) {
                    if (addr.isLoopbackAddress) continue
                    if (addr is Inet4Address) {
                        val ip = addr.hostAddress?.substringBefore('%') ?: continue
                        if (addr.isLinkLocalAddress) v4LL.add(ip) else v4NonLL.add(ip)
                    } else if (addr is Inet6Address) {
                        ipv6 = true
                    }
                }
            }
        } catch (_: Throwable) { /* ignore */ }
        // An IPv6 address on any interface sets the flag, even when the IPv4 list comes from a
        // different interface.
        val list = if (v4NonLL.isNotEmpty()) v4NonLL else v4LL
        return list to ipv6
    }

    // Return separate lists for IPv4 and IPv6 of the active network
    fun getIpv4AndIpv6Addresses(context: Context): Pair<List<String>, List<String>> {
        // Prefer ConnectivityManager LinkProperties
        try {
            // Here too the result is returned whenever ConnectivityManager exists, even when both
            // lists are empty; only a missing service or a throwable reaches the interface scan.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                val v4NonLL = mutableListOf<String>()
                val v4LL = mutableListOf<String>()
                val v6NonLL = mutableListOf<String>()
                val v6LL = mutableListOf<String>()
                val activeNetwork = cm.activeNetwork
                val props = activeNetwork?.let { cm.getLinkProperties(it) }
                if (props != null) {
                    for (la in props.linkAddresses) {
                        val addr = la.address ?: continue
                        if (addr.isLoopbackAddress) continue
                        val raw = addr.hostAddress ?: continue
                        val txt = raw.substringBefore('%')

                        // The when has no else, so address types other than IPv4 and IPv6 are
                        // ignored.
                        when (addr) {
                            is Inet4Address -> if (addr.isLinkLocalAddress) v4LL.add(txt) else v4NonLL.add(txt)
                            is Inet6Address -> if (addr.isLinkLocalAddress) v6LL.add(txt) else v6NonLL.add(txt)
                        }
                    }
                }

                // Combine preferring non-link-local if available
                val ipv4 = if (v4NonLL.isNotEmpty()) v4NonLL else v4LL
                // Each family chooses on its own, so a link-local IPv4 list can be returned
                // together with a global IPv6 list.
                val ipv6 = if (v6NonLL.isNotEmpty()) v6NonLL else v6LL
                return ipv4 to ipv6
            }
        } catch (_: Throwable) {
            // ignore and fallback
        }

        // Reached only when the service is missing or something above threw.
        return getIpv4AndIpv6Addresses()
    }

    /**
     * Splits addresses from every non-loopback interface into two unlabeled lists, so addresses of
     * several interfaces mix in each list.
     */
    fun getIpv4AndIpv6Addresses(): Pair<List<String>, List<String>> {
        val v4NonLL = mutableListOf<String>()
        val v4LL = mutableListOf<String>()
        val v6NonLL = mutableListOf<String>()
        val v6LL = mutableListOf<String>()
        try {
            val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in ifaces) {
                if (nif.isLoopback) continue
                for (addr in Collections.list(nif.inetAddresses)) {
                    if (addr.isLoopbackAddress) continue
                    val raw = addr.hostAddress ?: continue
                    val txt = raw.substringBefore('%')
                    when (addr) {
                        is Inet4Address -> if (addr.isLinkLocalAddress) v4LL.add(txt) else v4NonLL.add(txt)
                        is Inet6Address -> if (addr.isLinkLocalAddress) v6LL.add(txt) else v6NonLL.add(txt)
                    }
                }
            }
        } catch (_: Throwable) {
            // ignore
        }

        val ipv4 = if (v4NonLL.isNotEmpty()) v4NonLL else v4LL
        val ipv6 = if (v6NonLL.isNotEmpty()) v6NonLL else v6LL
        return ipv4 to ipv6
    }

    // Location / GPS style snapshot. Requires ACCESS_FINE_LOCATION for coordinates.
    data class LocationSnapshot(
        val hasPermission: Boolean,
        val gpsEnabled: Boolean,
        val networkEnabled: Boolean,
        val latitude: Double?,
        val longitude: Double?,
        val accuracyMeters: Float?,
        val provider: String?,
        val city: String?,
        val country: String?
    )

    // Get a snapshot of location state and last known coordinates (if permitted).
    fun getLocationSnapshot(context: Context): LocationSnapshot {
        /**
         * Only fine location is checked, so a grant of coarse location alone counts as no
         * permission. A throwing check is treated as denied.
         */
        val hasPerm = try {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } catch (_: Throwable) { false }

        /**
         * The provider flags are read before the permission test, so the early return still
         * reports them.
         */
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val gpsEnabled = try { lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false } catch (_: Throwable) { false }
        val netEnabled = try { lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false } catch (_: Throwable) { false }

        /**
         * Without permission or a LocationManager, every coordinate and place field is null.
         */
        if (!hasPerm || lm == null) {
                return LocationSnapshot(
                hasPermission = hasPerm,
                gpsEnabled = gpsEnabled,
                networkEnabled = netEnabled,
                latitude = null,
                longitude = null,
                accuracyMeters = null,
                provider = null,
                city = null,
                country = null
            )
        }

        // Take the newest last known location from the GPS and network providers
        var loc: Location? = null
        try {
            // Each provider has its own try, so a failure in one still lets the other supply a
            // fix.
            loc = considerLocation(loc, lm.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        } catch (_: Throwable) {}
        try {
            loc = considerLocation(loc, lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
        } catch (_: Throwable) {}

    /**
     * All four values are null when neither provider has a cached fix, and geocoding is then
     * skipped.
     */
    val lat: Double? = loc?.latitude
    val lon: Double? = loc?.longitude
    val acc: Float? = loc?.accuracy
    val prov: String? = loc?.provider

        // Reverse geocode City & Country if possible.
        var city: String? = null
        var country: String? = null
        try {
            // Geocoder.isPresent() being false leaves city and country null.
            if (lat != null && lon != null && android.location.Geocoder.isPresent()) {
                val geocoder = android.location.Geocoder(context, Locale.getDefault())
                // Prefer API 33 async geocoding using reflection to avoid compile-time dependency
                val address = if (Build.VERSION.SDK_INT >= 33) {
                    // On API 33 and later the listener-based call is used through reflection, with
                    // a bounded wait.
                    geocodeAsync(geocoder, lat, lon)
                } else {
                    // The synchronous call can block while it looks up the address.
                    geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()
                }
                if (address != null) {
                    // The first non-null of locality, sub-admin area and admin area is used as the
                    // city.
                    city = address.locality ?: address.subAdminArea ?: address.adminArea
                    country = try { address.countryName } catch (_: Throwable) { null }
                }
            }
        } catch (_: Throwable) { /* ignore geocoding errors */ }

        return LocationSnapshot(
            hasPermission = hasPerm,
            gpsEnabled = gpsEnabled,
            networkEnabled = netEnabled,
            latitude = lat,
            longitude = lon,
            accuracyMeters = acc,
            provider = prov,
            city = city,
            country = country
        )
    }

    /**
     * Keeps the fix with the later timestamp. On a tie the current one stays, so a GPS fix beats a
     * network fix with the same time because GPS is considered first.
     */
    private fun considerLocation(current: Location?, candidate: Location?): Location? {
        if (candidate == null) return current
        if (current == null) return candidate
        return if (candidate.time > current.time) candidate else current
    }

    // Use reflection to call Android 33+ Geocoder.getFromLocation(lat, lon, maxResults, listener)
    private fun geocodeAsync(geocoder: android.location.Geocoder, lat: Double, lon: Double): android.location.Address? {
        // Every callback outcome counts the latch down once, so the waiting thread wakes on a
        // result, on an error or on a throwable inside the handler.
        val latch = CountDownLatch(1)
        var resultAddr: android.location.Address? = null

        try {
            // Class.forName throws when the listener type is absent, which sends control to the
            // synchronous call in the catch below.
            val listenerIface = Class.forName("android.location.Geocoder\$GeocodeListener")
            // Create a Proxy implementing the GeocodeListener interface
            val proxy = Proxy.newProxyInstance(
                listenerIface.classLoader,
                arrayOf(listenerIface)
            ) { _, method, args ->
                try {
                    when (method.name) {
                        "onGeocode" -> {
                            // args[0] is List<Address>
                            val list = args?.getOrNull(0) as? List<*>
                            // Only the first Address is kept. A missing, empty or wrongly typed
                            // list leaves the result null.
                            val first = if (!list.isNullOrEmpty()) list[0] as? android.location.Address else null
                            if (first != null) resultAddr = first
                            latch.countDown()
                            null
                        }
                        "onError" -> {
                            latch.countDown()
                            null
                        }
                        else -> null
                    }
                } catch (_: Throwable) {
                    latch.countDown()
                    null
                }
            }

            // public void getFromLocation(double, double, int, GeocodeListener)
            val method = android.location.Geocoder::class.java.getMethod(
                "getFromLocation", Double::class.javaPrimitiveType, Double::class.javaPrimitiveType, Int::class.javaPrimitiveType, listenerIface
            )
            // invoke returns at once, and the Address arrives later through the proxy. If the
            // invoke throws, the synchronous call in the catch is used instead, and a throwable
            // from that call goes up to getLocationSnapshot, which drops it.
            method.invoke(geocoder, lat, lon, 1, proxy)

            // Wait briefly for result. If callback doesn't fire (unlikely), fall through.
            try {
                // Waits at most 600 ms. On timeout the method returns null even if the callback
                // fires afterwards.
                latch.await(600, TimeUnit.MILLISECONDS)
            } catch (_: Throwable) {}
        } catch (_: Throwable) {
            // Reflection failed: fall back to the synchronous call
            @Suppress("DEPRECATION")
            val list = geocoder.getFromLocation(lat, lon, 1)
            // Takes only the first address; a null or empty list leaves the result null.
            if (!list.isNullOrEmpty()) resultAddr = list[0]
        }

        // Null means no address was found, the wait timed out or the lookup failed.
        return resultAddr
    }

    // Base address of the weather service that getBriefWeather asks.
    var weatherBaseUrl = "https://wttr.in"

    // Minimal brief weather via wttr.in (no key required). Returns a short one-line summary or null if unavailable.
    fun getBriefWeather(lat: Double, lon: Double, locale: Locale = Locale.getDefault()): String? {
        // Any throwable, such as a malformed URL, a network failure or bad JSON, makes the method
        // return null.
        return try {
            // The coordinates are printed with Double.toString, so 48.85 and 2.35 become
            // "48.85,2.35", and a tiny value such as 0.0001 prints as "1.0E-4".
            val url = URL("$weatherBaseUrl/$lat,$lon?format=j1")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                // Connect and read each wait up to 5 seconds. The call does blocking network I/O,
                // which Android refuses on the main thread.
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "NLSDeviceInfo/1.0 (Android)")
                setRequestProperty("Accept", "application/json")
                // The locale tag, for example "de-DE", asks the service for text in that language.
                setRequestProperty("Accept-Language", locale.toLanguageTag())
                // HttpURLConnection follows redirects only within the same protocol.
                instanceFollowRedirects = true
            }
            try {
                val code = conn.responseCode
                // Any status outside 2xx returns null, and the finally block still disconnects.
                if (code !in 200..299) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(body)
                // Only the first current_condition entry is read; a missing or empty array returns
                // null.
                val current = root.optJSONArray("current_condition")?.optJSONObject(0) ?: return null
                // A missing field gives an empty string, and a JSON null can come back as the text
                // "null", which is why both cases are rejected below.
                val tempC = current.optString("temp_C", "")
                val desc = current.optJSONArray("weatherDesc")?.optJSONObject(0)?.optString("value", "") ?: ""
                val parts = mutableListOf<String>()
                // Example: temp_C "21" and description "Sunny" give "21°C, Sunny". Only a
                // description gives "Sunny", and neither gives null.
                if (tempC.isNotBlank() && tempC != "null") parts += "${tempC}°C"
                if (desc.isNotBlank() && desc != "null") parts += desc
                if (parts.isEmpty()) null else parts.joinToString(", ")
            } finally {
                // Disconnect errors are ignored, so they never replace the result already
                // computed.
                try { conn.disconnect() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {
            null
        }
    }
}
