/*
 * Shows a Mapbox map that follows the device, lets the user look up a place by typed or spoken
 * text, switch map styles and share the current coordinates. onCreate sets up Mapbox, the views, a
 * GpsTracker and a Geocoder, then loads the map asynchronously. onMapReady loads a style, turns on
 * the location component and wires every button. Forward and reverse geocoding run on worker
 * threads and hand results back through runOnUiThread to update the address text, marker and
 * camera. The lifecycle callbacks forward to the MapView, stop the tracker and remove engine
 * updates.
 */
package com.mirezo.smarttool.utilities.toolbox.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mirezo.smarttool.utilities.toolbox.GpsTracker
import com.mirezo.smarttool.utilities.toolbox.R
import java.util.Locale

/**
 * Implements OnMapReadyCallback so that mapView.getMapAsync(this) delivers the loaded map to
 * onMapReady.
 */
class CurrentLocation : AppCompatActivity(), OnMapReadyCallback{

    /**
     * Created in onCreate and then read from the worker threads in searchForLocation and
     * moveCameraToCurrentLocation.
     */
    var geocoder: Geocoder? = null
    /**
     * Reset to an empty list when a search starts, then replaced on the UI thread with the lookup
     * result; only entry 0 is used for the text, marker and camera.
     */
    var listAddress: List<Address>? = null
    /**
     * Null until onMapReady runs; all buttons that use it are wired inside onMapReady, so their
     * clicks come after it is set.
     */
    private var mMap: MapboxMap? = null
    private var mapView: MapView? = null
    private var cameraPosition: CameraPosition? = null
    private lateinit var permissionsManager: PermissionsManager
    /**
     * Built in onCreate before the map is ready, because enableLocationComponent passes it with !!
     * once the style loads; onStop and onDestroy remove updates with this same instance.
     */
    @SuppressLint("MissingPermission")
    
    private var locationCallback: LocationListeningCallback? = null
    /**
     * Stays null until a style has loaded and initializeLocationEngine has run, hence the ?. calls
     * in onStop and onDestroy.
     */
    private var locationEngine: LocationEngine? = null
   /**
    * Replaced with a new instance on every onResume and stopped in onPause, onStop and onDestroy.
    */
   private var gpsTracker: GpsTracker? = null
    /**
     * Sent with the speech intent and matched again in onActivityResult to pick out the
     * recognizer's reply.
     */
    private var REQ_CODE_SPEECH_INPUT = 1234
    @SuppressLint("Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Mapbox needs its access token before the layout that holds the MapView is inflated, so
        // this call comes before setContentView.
        Mapbox.getInstance(this, resources.getString(R.string.access_token))

        setContentView(R.layout.activity_current_location)


        val editText = findViewById<EditText>(R.id.editText)
        // Keeps the search query on one line.
        editText.setSingleLine()


        gpsTracker = GpsTracker(this)

        mapView = findViewById(R.id.liveLocation)
        mapView!!.getMapAsync(this)
        // Hands the saved state to the MapView, as the MapView lifecycle requires.
        mapView!!.onCreate(savedInstanceState)


        locationCallback = LocationListeningCallback(this)

        geocoder = Geocoder(this, Locale.getDefault())
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
        mMap = mapboxMap
        // The style loads asynchronously and the location component needs a loaded style, so it is
        // enabled and the camera is moved only inside this callback.
        mMap!!.setStyle("mapbox://styles/mapbox/streets-v11") { style ->
            enableLocationComponent(style)

            moveCameraToCurrentLocation()
        }
        val search = findViewById<ImageButton>(R.id.searchBtn)
        search.setOnClickListener {
            searchForLocation()
            hideKeyboard(it)
        }

        val voiceBtn = findViewById<ImageButton>(R.id.voiceBtn)

        voiceBtn.setOnClickListener {
            promptSpeechInput()

        }
        val dark = findViewById<ImageView>(R.id.dark)
        dark.setOnClickListener{
            mMap!!.setStyle("mapbox://styles/mapbox/dark-v10")
        }

        val street = findViewById<ImageView>(R.id.street)
        street.setOnClickListener{
            mMap!!.setStyle("mapbox://styles/mapbox/streets-v11")
        }

        val satellite = findViewById<ImageView>(R.id.satellite)
        satellite.setOnClickListener{
            mMap!!.setStyle("mapbox://styles/mapbox/satellite-streets-v11")
        }
        val currentLocation = findViewById<ImageButton>(R.id.my_location)
        currentLocation.setOnClickListener {
            moveCameraToCurrentLocation()

        }

        // The shared text is a maps query link whose q parameter holds latitude, then longitude,
        // joined by a comma, e.g. 48.85 and 2.35 give q=48.85,2.35. Any exception here is only
        // printed.
        val btnShare = findViewById<ImageView>(R.id.btnShare)
        btnShare.setOnClickListener {
            try {
                val latitude = gpsTracker!!.latitude.toString()
                val longitude = gpsTracker!!.longitude
                val locationUri = "https://www.google.com/maps/?q=$latitude,$longitude"
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, locationUri)
                }
                val shareIntent = Intent.createChooser(sendIntent, "Share via")
                startActivity(shareIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Asks for free-form recognition in the device locale. If no app can handle the intent,
     * ActivityNotFoundException is caught and a toast is shown only while the activity is not
     * finishing.
     */
    private fun promptSpeechInput() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
            putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt))
        }
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT)
        } catch (exception: ActivityNotFoundException) {
            if (!isFinishing) {
                showMessage(getString(R.string.speech_not_supported))
            }
        }
    }

    private fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Only an OK result with the speech request code is handled; cancelled or other results fall
     * through. The first candidate from EXTRA_RESULTS is trimmed of leading and trailing
     * characters up to the space character, put in the search box and searched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == RESULT_OK && requestCode == REQ_CODE_SPEECH_INPUT -> {
                val result =
                    data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                val spokenResult = result!![0].trim { it <= ' ' }
                val editText = findViewById<EditText>(R.id.editText)
                editText.setText(spokenResult)
                searchForLocation()
            }
        }
    }


    /**
     * Does nothing when the box is empty or blank. The query text is read on the UI thread before
     * the worker starts, so the worker never touches views.
     */
    private fun searchForLocation() {
        val editText = findViewById<EditText>(R.id.editText)

        if (!editText.text.isNullOrBlank()){
            listAddress = mutableListOf()
            val query = editText.text.toString()
            // The lookup may wait on the network, so it runs on its own thread and the result is
            // shown on the UI thread.
            Thread {
                try {

                    // Asks the geocoder for at most one match. An exception from the lookup is
                    // printed and told to the user.
                    val found = geocoder!!.getFromLocationName(query, 1)
                    // All view and map changes happen here on the UI thread.
                    runOnUiThread {
                        listAddress = found
                        if(listAddress!!.isNotEmpty()){
                            findViewById<EditText>(R.id.editText).setText(listAddress!![0].getAddressLine(0))
                            findViewById<TextView>(R.id.currentLocationText).text =listAddress!![0].getAddressLine(0)

                            // Clears earlier markers so only the newest search result is marked.
                            if (mMap != null) {
                                mMap!!.clear()
                            }

                            mMap!!.addMarker(MarkerOptions().position(
                                LatLng(
                                    listAddress!![0].latitude,
                                    listAddress!![0].longitude
                                )))

                            // Zoom 16 on the found address, animated over 2000 ms.
                            cameraPosition = CameraPosition.Builder()
                                .zoom(16.0)
                                .target(LatLng(listAddress!![0].latitude, listAddress!![0].longitude))
                                .build()
                            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition!!),2000)

                        }else{
                            // An empty result list ends in this toast and leaves the map
                            // unchanged.
                            Toast.makeText(this, "Result Not Found", Toast.LENGTH_SHORT).show()
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(this, "Search failed", Toast.LENGTH_SHORT).show() }
                }
            }.start()

        }

    }
    /**
     * Hides the soft keyboard using the window token of the clicked view.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @SuppressLint("MissingPermission")
    private fun enableLocationComponent(loadedMapStyle:Style) {

        // Turns on tracking gesture handling and colours the accuracy circle with the app's green.
        val customLocationComponentOptions = LocationComponentOptions.builder(this)
            .trackingGesturesManagement(true)
            .accuracyColor(ContextCompat.getColor(this, R.color.mapboxGreen))
            .build()

        val locationComponentActivationOptions =
            LocationComponentActivationOptions.builder(this, loadedMapStyle)
                .locationComponentOptions(customLocationComponentOptions)
                .build()

        // The component must be activated before it is enabled; TRACKING keeps the camera on the
        // user and COMPASS draws the heading.
        mMap!!.locationComponent.apply {
            activateLocationComponent(locationComponentActivationOptions)

            isLocationComponentEnabled = true

            cameraMode = CameraMode.TRACKING

            renderMode = RenderMode.COMPASS
        }

        // Moves the compass to the start side of the map.
        mMap!!.uiSettings.compassGravity = Gravity.START

        // Starts the engine only here, so engine updates begin only after a style has loaded.
        initializeLocationEngine(locationCallback!!)
    }
    @SuppressLint("MissingPermission")
    fun initializeLocationEngine(callback: LocationListeningCallback) : LocationEngine {
        locationEngine = LocationEngineProvider.getBestLocationEngine(this)

        val request = LocationEngineRequest.Builder(1000L)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .setMaxWaitTime(5000L)
            .build()
        locationEngine!!.requestLocationUpdates(request, callback, Looper.getMainLooper())
        locationEngine!!.getLastLocation(callback)
        return locationEngine!!
    }

    override fun onResume() {
        super.onResume()
        mapView!!.onResume()


        // A fresh tracker is made here because the previous one was stopped in onPause.
        gpsTracker = GpsTracker(this@CurrentLocation)
    }

    override fun onPause() {
        super.onPause()
        mapView!!.onPause()

        gpsTracker!!.stopUsingLocation()
    }

    override fun onStop() {
        super.onStop()
        mapView!!.onStop()

        gpsTracker!!.stopUsingLocation()

        // Stops engine updates while the activity is not visible.
        locationEngine?.removeLocationUpdates(locationCallback!!)
    }

    override fun onDestroy() {
        super.onDestroy()

        gpsTracker!!.stopUsingLocation()

        mapView!!.onDestroy()

        locationEngine?.removeLocationUpdates(locationCallback!!)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView!!.onLowMemory()
    }

    override fun onStart() {
        super.onStart()
        mapView!!.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView!!.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Passes the permission result to the Mapbox PermissionsManager.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

/**
 * Reverse geocodes the tracker's latitude and longitude to one address, shows its first line and
 * animates over 5000 ms at zoom 16 to that address's coordinates rather than the raw tracker
 * position. An empty result shows a toast; an exception is printed and reported.
 */
@SuppressLint("SetTextI18n")
private fun moveCameraToCurrentLocation() {
    // Reverse geocoding may wait on the network, so it runs on its own thread and the result is
    // shown on the UI thread.
    Thread {
        try {
            val addresses = geocoder!!.getFromLocation(gpsTracker!!.latitude , gpsTracker!!.longitude , 1)

            runOnUiThread {
                if (addresses.isNotEmpty()) {
                    findViewById<TextView>(R.id.currentLocationText).text = addresses[0].getAddressLine(0)
                    val cameraPosition = CameraPosition.Builder()
                        .target(LatLng(addresses[0].latitude, addresses[0].longitude))
                        .zoom(16.0)
                        .build()
                    mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 5000)
                } else {
                    Toast.makeText(this, "Location not found", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread { Toast.makeText(this, "Location lookup failed", Toast.LENGTH_SHORT).show() }
        }
    }.start()
}


    /**
     * Given to the engine in initializeLocationEngine and removed with the same instance in onStop
     * and onDestroy; both callbacks have empty bodies.
     */
    inner class LocationListeningCallback (mapActivity: Activity) : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(result: LocationEngineResult) {

        }

        override fun onFailure(exception: Exception) {

        }
    }
}
