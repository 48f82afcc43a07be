/*
 * Tests the current-location map screen against a Robolectric shadow of the platform Geocoder. The
 * shadow answers from a shared list of addresses and, like a network call, fails on the main
 * thread. Each test fills that list through open, which also grants location, enables GPS with a
 * fixed last fix and captures the map. Tests then use await to wait for lookups that answer off
 * the main thread. They cover moving the camera to the geocoded address, text and voice search
 * with markers, map styles, returning to the current location and sharing a maps link.
 */
package com.mirezo.smarttool.utilities.toolbox.view

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mirezo.smarttool.utilities.toolbox.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/**
 * The platform's geocoder, answering from [places]: Robolectric leaves the name lookup unshadowed.
 * Its lookups go over the network, so like network calls it refuses the main thread.
 */
@Implements(Geocoder::class)
class PlatformGeocoder {
    /**
     * Returns up to max of the known places whatever the coordinates, but refuses to run on the
     * main looper's thread.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, max: Int) = offMain { places.take(max) }

    /**
     * Hands the listener up to max places whose first address line contains the name, ignoring
     * case; the four bounding values are not used.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int, a: Double, b: Double, c: Double, d: Double, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(offMain { places.filter { it.getAddressLine(0).contains(name, true) }.take(max) })

    companion object {
        // Static and shared across tests, so open clears it before filling it.
        val places = mutableListOf<Address>()

        // Throws NetworkOnMainThreadException on the main looper's thread and otherwise returns
        // answer's result, so lookups succeed only when the screen runs them on another thread.
        fun <T> offMain(answer: () -> T): T =
            if (Looper.getMainLooper().isCurrentThread) throw NetworkOnMainThreadException() else answer()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlatformGeocoder::class])
class CurrentLocationTest {
    /**
     * Each address has coordinates that differ from the GPS fix set in open, which lets the tests
     * tell a geocoded position from the raw fix.
     */
    private val home = Address(Locale.UK).apply { setAddressLine(0, "10 Downing Street, London"); latitude = 51.5034; longitude = -0.1276 }
    private val tower = Address(Locale.UK).apply { setAddressLine(0, "Eiffel Tower, Paris"); latitude = 48.8584; longitude = 2.2945 }

    /** Opens the screen with a GPS fix, once the geocoder knows [known]; returns it with its map. */
    private fun open(vararg known: Address): Pair<CurrentLocation, MapboxMap> {
        // The places are set before the activity is created, so even its first lookup sees them.
        PlatformGeocoder.places.apply { clear(); addAll(known) }
        val controller = Robolectric.buildActivity(CurrentLocation::class.java).create()
        val activity = controller.get()
        // Permission, provider and last known location are set after create, so they are in place
        // before start and resume run.
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(activity.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12 })
        }
        controller.start().resume().visible()
        ShadowLooper.idleMainLooper()
        lateinit var map: MapboxMap
        // Captures the map through the view's ready callback for the assertions on style, camera
        // and markers.
        activity.findViewById<MapView>(R.id.liveLocation).getMapAsync { map = it }
        // Setup counts as complete once the screen shows an address or has raised a toast, which
        // it does when no place is known.
        await { assertTrue(activity.shown().isNotEmpty() || ShadowToast.shownToastCount() > 0) }
        return activity to map
    }

    /** Runs the main looper until [check] passes, as lookups answer from their own thread. */
    private fun await(check: () -> Unit) {
        // Gives up after five seconds of wall time and rethrows the last failed assertion.
        val end = System.currentTimeMillis() + 5000
        while (true) try {
            ShadowLooper.idleMainLooper()
            // Returning check's result ends the loop on the first pass that throws no
            // AssertionError; a failed pass sleeps 5 ms and retries.
            return check()
        } catch (e: AssertionError) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(5)
        }
    }

    private fun Activity.shown() = findViewById<TextView>(R.id.currentLocationText).text.toString()

    private fun Activity.search(text: String) {
        findViewById<EditText>(R.id.editText).setText(text)
        findViewById<View>(R.id.searchBtn).performClick()
    }

    @Test
    fun mapReadyMovesCameraToCurrentAddress() {
        val (activity, map) = open(home)
        assertEquals("mapbox://styles/mapbox/streets-v11", map.style!!.uri)
        assertSame(map.style, map.locationComponent.activationOptions!!.style)
        assertTrue(map.locationComponent.isLocationComponentEnabled)
        assertEquals(CameraMode.TRACKING, map.locationComponent.cameraMode)
        // The camera goes to the geocoded home address, 51.5034, -0.1276, rather than to the raw
        // fix at 51.5, -0.12.
        assertEquals(LatLng(51.5034, -0.1276), map.cameraPosition!!.target)
        assertEquals("10 Downing Street, London", activity.shown())
        // With no known places the first lookup finds nothing, and the screen toasts.
        open()
        assertEquals("Location not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchMarksTheFirstMatch() {
        val (activity, map) = open(home, tower)
        activity.search("eiffel")
        await { assertEquals("Eiffel Tower, Paris", activity.shown()) }
        // The match's full address line replaces the typed text, and exactly one marker sits on
        // it.
        assertEquals("Eiffel Tower, Paris", activity.findViewById<EditText>(R.id.editText).text.toString())
        assertEquals(listOf(LatLng(48.8584, 2.2945)), map.markers.map { it.position })
        assertEquals(LatLng(48.8584, 2.2945), map.cameraPosition!!.target)
        // Whitespace alone raises no toast.
        activity.search("  ")
        assertNull(ShadowToast.getLatestToast())
        activity.search("Atlantis")
        await { assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast()) }
        // A failed search keeps the earlier marker.
        assertEquals(1, map.markers.size)
    }

    @Test
    fun voiceResultIsSearched() {
        val (activity, map) = open(home, tower)
        activity.findViewById<View>(R.id.voiceBtn).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" Eiffel Tower ")))
        // Because the geocoder matches substrings, the padded " Eiffel Tower " can only match once
        // its outer spaces are removed.
        await { assertEquals("Eiffel Tower, Paris", activity.shown()) }
        assertEquals(1, map.markers.size)
        // With activity checking on, starting speech recognition fails because no activity
        // resolves it, and the screen toasts speech_not_supported.
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<View>(R.id.voiceBtn).performClick()
        assertEquals(activity.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stylesMyLocationAndShare() {
        val (activity, map) = open(home, tower)
        // The map's style is read back after each button click.
        mapOf(R.id.dark to "dark-v10", R.id.street to "streets-v11", R.id.satellite to "satellite-streets-v11").forEach { (button, style) ->
            activity.findViewById<View>(button).performClick()
            assertEquals("mapbox://styles/mapbox/$style", map.style!!.uri)
        }
        activity.search("eiffel")
        await { assertEquals(LatLng(48.8584, 2.2945), map.cameraPosition!!.target) }
        activity.findViewById<View>(R.id.my_location).performClick()
        // My location returns the camera to the home address.
        await { assertEquals(LatLng(51.5034, -0.1276), map.cameraPosition!!.target) }
        activity.findViewById<View>(R.id.btnShare).performClick()
        // The share intent is read from EXTRA_INTENT of the intent the activity started.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The link uses the raw GPS fix, 51.5, -0.12, not the geocoded address.
        assertEquals("https://www.google.com/maps/?q=51.5,-0.12", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
