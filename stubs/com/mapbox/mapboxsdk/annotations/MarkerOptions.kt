// Stand-in for the Mapbox maps SDK (its native renderer can't load here): a marker's place.
package com.mapbox.mapboxsdk.annotations

import com.mapbox.mapboxsdk.geometry.LatLng

class MarkerOptions {
    var position: LatLng? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
}
