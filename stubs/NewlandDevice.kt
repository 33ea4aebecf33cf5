// Stand-in for the device: makes the Robolectric sandbox report a Newland handheld (Build fields,
// ANDROID_ID, READ_PHONE_STATE, IMEIs, an active Wi-Fi network with its addresses, a GPS fix, the
// place that the geocoder gives for it and the weather that the stand-in server reports there),
// so that the app's own code runs on it. Shared by the start (AppStart) and the tests.
package com.newland.nlsdevinfo.stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.newland.nlsdevinfo.LocalInfo
import java.net.InetAddress
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

object NewlandDevice {
    const val BRAND = "Newland"
    const val MODEL = "MT90"
    const val BOARD = "mt90"
    const val HARDWARE = "mt6765"
    const val BUILD_ID = "NLS-MT90.250101"
    const val DISPLAY = "MT90_V15.1.0"
    const val RELEASE = "15"
    const val SECURITY_PATCH = "2025-01-05"
    const val ANDROID_ID = "5f3c9a12b7e04d61"
    const val IMEI1 = "867530012345671"
    const val IMEI2 = "867530012345689"
    const val IPV4 = "192.0.2.23"
    const val IPV6 = "2001:db8::23"
    const val LATITUDE = 24.479834
    const val LONGITUDE = 118.089425
    const val CITY = "Xiamen"
    const val COUNTRY = "China"
    const val TEMP_C = "26"
    const val WEATHER = "Partly cloudy"

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Puts the whole device in place; [weather] is the stand-in weather service it reaches. */
    fun install(weather: WeatherServer) {
        ShadowBuild.setBrand(BRAND)
        ShadowBuild.setManufacturer(BRAND)
        ShadowBuild.setModel(MODEL)
        ShadowBuild.setBoard(BOARD)
        ShadowBuild.setHardware(HARDWARE)
        ShadowBuild.setId(BUILD_ID)
        ShadowBuild.setVersionRelease(RELEASE)
        ShadowBuild.setVersionSecurityPatch(SECURITY_PATCH)
        ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", DISPLAY)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setImei(0, IMEI1)
        telephony.setImei(1, IMEI2)
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = LATITUDE
            longitude = LONGITUDE
            time = System.currentTimeMillis()
        }
        // This sets only the last known fix; unlike a real LocationManager, nothing here delivers
        // location updates to listeners.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        ShadowAnyGeocoder.address = Address(Locale.US).apply {
            locality = CITY
            countryName = COUNTRY
        }
        weather.report(LATITUDE, LONGITUDE, TEMP_C, WEATHER)
        LocalInfo.weatherBaseUrl = weather.baseUrl
    }

    /** Makes a network of this type and transport the active one, with the device's addresses. */
    fun connect(type: Int, transport: Int) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val shadow = shadowOf(cm)
        shadow.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
        shadow.setNetworkCapabilities(network, caps)
        shadow.setLinkProperties(network, LinkProperties().apply {
            interfaceName = if (transport == NetworkCapabilities.TRANSPORT_WIFI) "wlan0" else "eth0"
            addLinkAddress(LinkAddress(InetAddress.getByName(IPV4), 24))
            addLinkAddress(LinkAddress(InetAddress.getByName(IPV6), 64))
        })
    }
}
