// Stand-in for the Mapbox maps SDK (its native renderer can't load here): a point on the map.
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)
