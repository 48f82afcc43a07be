// Stand-in for the Mapbox maps SDK (its native renderer can't load here): the map view hands over a map that keeps its style, markers and camera, and draws nothing.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.location.LocationComponent

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}

class Style(val uri: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

class UiSettings {
    var compassGravity = Gravity.TOP or Gravity.END
}

class MapboxMap {
    var style: Style? = null
        private set
    var cameraPosition: CameraPosition? = null
        private set
    val markers = mutableListOf<MarkerOptions>()
    val locationComponent = LocationComponent()
    val uiSettings = UiSettings()

    fun setStyle(uri: String, onStyleLoaded: Style.OnStyleLoaded = Style.OnStyleLoaded {}) {
        val loaded = Style(uri)
        style = loaded
        onStyleLoaded.onStyleLoaded(loaded)
    }

    fun addMarker(options: MarkerOptions) {
        markers += options
    }

    fun clear() = markers.clear()

    fun animateCamera(update: CameraPosition, durationMs: Int) {
        cameraPosition = update
    }
}

class MapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val map = MapboxMap()

    // As in the SDK, the map is handed over later, never during the call.
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}
}
