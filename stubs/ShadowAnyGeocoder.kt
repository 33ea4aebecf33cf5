// Stand-in for the device's geocoder service: Robolectric's ShadowGeocoder answers only the
// instance that a test holds, so this shadow (registered in robolectric.properties) answers every
// Geocoder, the app's own included, with the address it is given, through getFromLocation and its
// API 33 listener form.
package com.newland.nlsdevinfo.stubs

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Geocoder::class)
class ShadowAnyGeocoder {

    /**
     * Ignores the coordinates, so every point gives the same address, unlike Geocoder, which looks
     * up the place at the given point.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOfNotNull(address).take(maxResults)

    @Implementation(minSdk = 33)
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        listener.onGeocode(getFromLocation(latitude, longitude, maxResults))
    }

    companion object {
        /** The place of the device's fix; null when the geocoder knows none. */
        @JvmStatic
        var address: Address? = null

        @JvmStatic
        @Implementation
        fun isPresent(): Boolean = true

        @JvmStatic
        @Resetter
        fun reset() {
            address = null
        }
    }
}
