// Stand-in for the Mapbox maps SDK (its native renderer can't load here): the location component's camera and render modes.
package com.mapbox.mapboxsdk.location.modes

object CameraMode {
    const val TRACKING = 24
}

object RenderMode {
    const val COMPASS = 4
}
