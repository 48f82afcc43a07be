/*
 * Tracks the device location for callers that read latitude and longitude. The constructor
 * subscribes this listener to the enabled providers and seeds it with their last known fixes.
 * stopUsingLocation ends those subscriptions.
 */
package com.mirezo.smarttool.utilities.toolbox

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

/**
 * Keeps the newest fix from every enabled provider: the last known one at start, then each update
 * until stopUsingLocation. Without a fix both coordinates read 0.
 */
@SuppressLint("MissingPermission")
class GpsTracker(context: Context) : LocationListener {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Shared by every provider; onLocationChanged replaces it only with a fix at least as new.
     */
    private var location: Location? = null
    val latitude: Double
        get() = location?.latitude ?: 0.0
    val longitude: Double
        get() = location?.longitude ?: 0.0

    init {
        try {
            // getProviders(true) lists only enabled providers; with none enabled, location stays
            // null.
            for (provider in locationManager.getProviders(true)) {
                // Updates arrive at most about once per second, with no minimum distance.
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, 0f, this)
                locationManager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    fun stopUsingLocation() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        // Comparing fix times keeps an older last-known fix from one provider from replacing a
        // newer fix from another; on equal times the later arrival wins.
        if (this.location == null || location.time >= this.location!!.time) this.location = location
    }

    companion object {
        private const val MIN_TIME_BW_UPDATES = 1000L
    }
}
