// Stand-in for the Mapbox maps SDK (its native renderer can't load here): the location component keeps the options it was activated with and its modes.
package com.mapbox.mapboxsdk.location

import android.content.Context
import com.mapbox.mapboxsdk.maps.Style

class LocationComponentOptions(val accuracyColor: Int, val trackingGesturesManagement: Boolean) {
    class Builder {
        private var accuracyColor = 0
        private var trackingGesturesManagement = false

        fun trackingGesturesManagement(enabled: Boolean) = apply { trackingGesturesManagement = enabled }
        fun accuracyColor(color: Int) = apply { accuracyColor = color }
        fun build() = LocationComponentOptions(accuracyColor, trackingGesturesManagement)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}

class LocationComponentActivationOptions(val style: Style, val locationComponentOptions: LocationComponentOptions?) {
    class Builder(private val style: Style) {
        private var options: LocationComponentOptions? = null

        fun locationComponentOptions(options: LocationComponentOptions) = apply { this.options = options }
        fun build() = LocationComponentActivationOptions(style, options)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(style)
    }
}

class LocationComponent {
    var activationOptions: LocationComponentActivationOptions? = null
        private set
    /**
     * This stub accepts the enabled flag and both modes at any time, unlike the Mapbox SDK, which
     * throws if they are set before activation.
     */
    var isLocationComponentEnabled = false
    var cameraMode = 0
    var renderMode = 0

    /**
     * This stub only stores the options, while the SDK also sets up the location layers on the
     * given style.
     */
    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        activationOptions = options
    }
}
