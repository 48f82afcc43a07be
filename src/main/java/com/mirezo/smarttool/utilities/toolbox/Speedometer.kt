/*
 * Shows live GPS speed on an image gauge, with the maximum and average speed, in a unit picked by
 * a stored index, and hosts an adaptive banner ad. onCreate wires up the views, reads preferences
 * and registers this activity for GPS updates. The play/pause layout flips isPlay, and
 * onLocationChanged passes fixes to new_loc only while isPlay is true. new_loc turns each fix into
 * whole km/h and updates the running max, sum and count kept in fields. It then redraws the gauge
 * and labels in the chosen unit: 0 raw km/h, 1 mph, 2 m/s, 3 knots, 4 ft/s. The banner loads once,
 * after the first layout, and onDestroy removes the location updates.
 */
package com.mirezo.smarttool.utilities.toolbox

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.github.anastr.speedviewlib.ImageSpeedometer
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class Speedometer : AppCompatActivity(), LocationListener {
    var speedometer: ImageSpeedometer? = null
    var startStopTextView: TextView? = null
    var startStopImage: ImageView? = null
    var playPause: LinearLayout? = null
    var txtAvgSpeed: TextView? = null
    var txtMaxSpeed: TextView? = null
    private var adView: AdView? = null
    var locationManager: LocationManager? = null
    /**
     * Unit index read from MY_SHARED_PREF under KEY_SAVED_RADIO_BUTTON_INDEX, 0 when unset; a
     * value outside 0..4 leaves the km/h display from new_loc's first block in place.
     */
    var radio_val: Int = 0
    /**
     * Running statistics are kept in km/h for the life of the activity and are not reset in this
     * class; maxSpeed and shownMaxSpeed are always set together, and unit conversion happens only
     * when they are drawn.
     */
    var maxSpeed: Int = 0
    var shownMaxSpeed: Int = 0
    var speedSum: Int = 0
    var avgSpeed: Int = 0
    var count: Int = 0
    var savedDistance = 0F
    /**
     * Gate for onLocationChanged: GPS fixes keep arriving while this is false but are dropped, so
     * the statistics stay frozen during a pause.
     */
    var isPlay: Boolean = false
    var distancePref: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null
    var last_loc: Location? = null
    /**
     * Guards loadBanner, because the global layout listener fires on every layout pass and the
     * banner must be added and loaded only once.
     */
    private var initialLayoutComplete = false
    var prefs: SharedPreferences? = null
    var preferences: SharedPreferences? = null
    val KEY_SAVED_RADIO_BUTTON_INDEX: String = "SAVED_RADIO_BUTTON_INDEX"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speedometer)
        preferences = this.getSharedPreferences("Mynewpreferences", Context.MODE_PRIVATE)
        adView = AdView(this)
        val adContainer=findViewById<FrameLayout>(R.id.ad_view)
        // Waiting for the first layout lets adSize read the container's real width instead of 0.
        adContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!initialLayoutComplete) {
                    initialLayoutComplete = true
                    loadBanner()
                }
            }
        })
        findViewById<ImageView?>(R.id.back_arrow_speed).setOnClickListener { onBackPressed() }
        prefs = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE)
        radio_val = prefs!!.getInt(KEY_SAVED_RADIO_BUTTON_INDEX, 0)
        if (supportActionBar != null) {
            supportActionBar?.hide()
        }
        distancePref = applicationContext.getSharedPreferences("distance", 0)
        txtAvgSpeed = findViewById(R.id.averageSpeed)
        txtMaxSpeed = findViewById(R.id.maxSpeed)
        speedometer = findViewById(R.id.imageSpeedometer)
        startStopTextView = findViewById(R.id.startStopText)
        playPause = findViewById(R.id.playLayout)
        startStopImage = findViewById(R.id.startStopImage)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        prefs = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE)
        radio_val = prefs!!.getInt(KEY_SAVED_RADIO_BUTTON_INDEX, 0)
        last_loc = null
        // Registers only if GPS is on and a location permission is already held; otherwise no
        // fixes arrive until the play button calls this again.
        setLocationManager()
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        )
        startStopTextView!!.text = "Start"
        try {

            val h = Handler(mainLooper)
            val delay = 10
            h.postDelayed(object : Runnable {
                override fun run() {
                    h.postDelayed(this, 1000)
                }
            }, delay.toLong())
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

        // Each start runs setLocationManager again, so turning on GPS or granting permission after
        // launch takes effect on the next press; pausing does not unregister, it only clears
        // isPlay.
        playPause!!.setOnClickListener {
            if (!isPlay) {
                isPlay = true
                startStopImage!!.setImageResource(R.drawable.ic_pause)
                startStopTextView!!.text = "Pause"
                setLocationManager()
            } else {
                isPlay = false
                startStopImage!!.setImageResource(R.drawable.ic_play)
                startStopTextView!!.text = "Play"
            }
        }
    }

    private fun setLocationManager() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager != null) {
            if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Returns without registering when neither fine nor coarse permission is held; no
                // permission is requested here.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                // With a 5 ms and 0 m threshold the provider may deliver every fix it gets;
                // requesting again with this same listener replaces the earlier request rather
                // than adding a second one.
                locationManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES.toFloat(), this
                )
            }
        }
    }

    fun new_loc(loc: Location) {
        // Read again on every fix, so a unit change saved under this key applies from the next
        // fix.
        prefs = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE)
        radio_val = prefs!!.getInt(KEY_SAVED_RADIO_BUTTON_INDEX, 0)
        // loc.speed is in m/s; multiplying by 3600 and then integer-dividing by 1000 truncates to
        // whole km/h. For example, 12.5 m/s gives 45000/1000 = 45, while 0.2 m/s gives 720/1000 =
        // 0, so anything under 1 km/h counts as stopped.
        val spd: Int = (loc.speed * 60 * 60).toInt() / 1000
        if (spd > 0) {
            last_loc = loc
        }
        // Zero-padded to three digits, so 7 becomes "007"; toFloat later turns it back into 7.0,
        // and the padding does not change the gauge value.
        val paddedSpeed = String.format("%03d", spd)


        // savedDistance is written under "saved_distance" and then read back; apply() updates the
        // in-memory preferences at once, so the read returns the value just put.
        editor = distancePref!!.edit()

        editor!!.putFloat("saved_distance", savedDistance)
        editor!!.apply()
        savedDistance = distancePref!!.getFloat("saved_distance", 0f)
        if (spd > 0) {
            // maxSpeed only ever rises and holds the maximum. speedSum and count take every
            // positive reading, so avgSpeed is the mean of the readings.
            if (maxSpeed < spd) {
                maxSpeed = spd
                shownMaxSpeed = spd
            }
            // Worked average: readings 30, 50 and 40 give speedSum 120 and count 3, so avgSpeed is
            // 40; integer division drops remainders, so 30 and 45 give 37.
            speedSum = speedSum + spd
            count++
            // count is at least 1 here, as every positive reading increments it.
            avgSpeed = speedSum / count

            // maxSpeed is the maximum, so it is at least spd, and a reading that just set a new
            // maximum moves the needle and the labels too.
            if (maxSpeed >= spd) {
                // This draws km/h; for units 1 to 4 the block below redraws the gauge and labels
                // in that unit during the same call.
                speedometer!!.speedTo(paddedSpeed.toFloat())
                txtMaxSpeed!!.text = shownMaxSpeed.toString()
            }
            txtAvgSpeed!!.text = avgSpeed.toString()
        } else {

            // On a zero reading the gauge drops to 0 in every unit, while max and average keep
            // their earlier values.
            speedometer!!.speedTo(paddedSpeed.toFloat())
            txtMaxSpeed!!.text = shownMaxSpeed.toString()
            txtAvgSpeed!!.text = avgSpeed.toString()
        }
        // This block runs after the update above has already set maxSpeed to spd, so its own
        // maxSpeed < spd check is false and nothing is counted twice.
        if (radio_val == 0) {
            if (spd > 0) {
                if (maxSpeed < spd) {
                    maxSpeed = spd
                    shownMaxSpeed = spd
                    speedSum = speedSum + spd
                    count++
                }
                avgSpeed = speedSum / count

                if (maxSpeed >= spd) {
                    speedometer!!.speedTo(paddedSpeed.toFloat())
                    txtMaxSpeed!!.text = shownMaxSpeed.toString()
                    txtAvgSpeed!!.text = avgSpeed.toString()
                }
            } else {
                speedometer!!.speedTo(paddedSpeed.toFloat())

            }
        } else if (radio_val == 1) {
            // km/h times 0.621371 miles per kilometre, truncated, so 100 km/h shows as 62 mph; max
            // and average are converted the same way from their km/h values.
            val speedMph = (spd * 0.621371).toInt()
            if (spd > 0) {
                if (maxSpeed < spd) {
                    maxSpeed = spd
                    shownMaxSpeed = spd
                    speedSum = speedSum + spd
                    count++
                }

                avgSpeed = speedSum / count
                if (maxSpeed >= spd) {
                    val paddedMph = String.format("%03d", speedMph)
                    speedometer!!.speedTo(paddedMph.toFloat())
                    val maxMph = (shownMaxSpeed * 0.621371).toInt()
                    txtMaxSpeed!!.text = maxMph.toString()
                    val avgMph = (avgSpeed * 0.621371).toInt()
                    txtAvgSpeed!!.text = avgMph.toString()
                }
            } else {
                // paddedSpeed is 0 in this branch, so the gauge needs no conversion.
                speedometer!!.speedTo(paddedSpeed.toFloat())
                val maxMph = (shownMaxSpeed * 0.621371).toInt()
                txtMaxSpeed!!.text = maxMph.toString()
                val avgMph = (avgSpeed * 0.621371).toInt()
                txtAvgSpeed!!.text = avgMph.toString()
            }
        } else if (radio_val == 2) {
            // Multiplying by 0.277778 divides by 3.6, so 50 km/h gives 13.88 and shows as 13 m/s.
            val speedMs = (spd * 0.277778).toInt()
            if (spd > 0) {
                if (maxSpeed < spd) {
                    maxSpeed = spd
                    shownMaxSpeed = spd
                    speedSum = speedSum + spd
                    count++
                }
                avgSpeed = speedSum / count
                if (maxSpeed >= spd) {
                    val paddedMs = String.format("%03d", speedMs)
                    speedometer!!.speedTo(paddedMs.toFloat())
                    val maxMs = (shownMaxSpeed * 0.277778).toInt()
                    txtMaxSpeed!!.text = maxMs.toString()
                    val avgMs = (avgSpeed * 0.277778).toInt()
                    txtAvgSpeed!!.text = avgMs.toString()
                }
            } else {
                speedometer!!.speedTo(paddedSpeed.toFloat())
                val maxMs = (shownMaxSpeed * 0.277778).toInt()
                txtMaxSpeed!!.text = maxMs.toString()
                val avgMs = (avgSpeed * 0.277778).toInt()
                txtAvgSpeed!!.text = avgMs.toString()
            }
        } else if (radio_val == 3) {
            // 0.539957 knots per km/h, so 100 km/h gives 53.99 and shows as 53 knots after
            // truncation.
            val speedKnots = (spd * 0.539957).toInt()
            if (spd > 0) {
                if (maxSpeed < spd) {
                    maxSpeed = spd
                    shownMaxSpeed = spd
                    speedSum = speedSum + spd
                    count++
                }
                avgSpeed = speedSum / count

                if (maxSpeed >= spd) {
                    val paddedKnots = String.format("%03d", speedKnots)
                    speedometer!!.speedTo(paddedKnots.toFloat())
                    val maxKnots = (shownMaxSpeed * 0.539957).toInt()
                    txtMaxSpeed!!.text = maxKnots.toString()
                    val avgKnots = (avgSpeed * 0.539957).toInt()
                    txtAvgSpeed!!.text = avgKnots.toString()
                }
            } else {
                speedometer!!.speedTo(paddedSpeed.toFloat())
                val maxKnots = (shownMaxSpeed * 0.539957).toInt()
                txtMaxSpeed!!.text = maxKnots.toString()
                val avgKnots = (avgSpeed * 0.539957).toInt()
                txtAvgSpeed!!.text = avgKnots.toString()

            }
        } else if (radio_val == 4) {
            if (spd > 0) {
                if (maxSpeed < spd) {
                    maxSpeed = spd
                    shownMaxSpeed = spd
                    speedSum = speedSum + spd
                    count++
                }
                avgSpeed = speedSum / count

                if (maxSpeed >= spd) {
                    // 0.911344 ft/s per km/h, so 60 km/h gives 54.68 and shows as 54 ft/s.
                    val speedFts = (spd * 0.911344).toInt()
                    val paddedFts = String.format("%03d", speedFts)
                    speedometer!!.speedTo(paddedFts.toFloat())
                    val maxFts = (shownMaxSpeed * 0.911344).toInt()
                    txtMaxSpeed!!.text = maxFts.toString()
                    val avgFts = (avgSpeed * 0.911344).toInt()
                    txtAvgSpeed!!.text = avgFts.toString()
                }
            } else {
                speedometer!!.speedTo(paddedSpeed.toFloat())
                val maxFts = (shownMaxSpeed * 0.911344).toInt()
                txtMaxSpeed!!.text = maxFts.toString()
                val avgFts = (avgSpeed * 0.911344).toInt()
                txtAvgSpeed!!.text = avgFts.toString()
            }
        }
    }

    /**
     * new_loc runs first and moves the gauge in the selected unit; the km/h value here is set only
     * when km/h is selected.
     */
    override fun onLocationChanged(location: Location) {
        if (isPlay) {
            new_loc(location)
            // This float-based value skips new_loc's integer step, so 0.5 m/s gives 1.8 and then
            // 1, moving the km/h gauge to 1 where new_loc had set 0.
            val speedKm = (location.speed * 3600 / 1000).toInt()
            if (radio_val == 0) speedometer!!.speedTo(speedKm.toFloat())
        }
    }

    override fun onProviderEnabled(s: String) {}
    override fun onProviderDisabled(s: String) {}
    override fun onStatusChanged(s: String, i: Int, bundle: Bundle) {}
    public override fun onPause() {
        super.onPause()
        // adView is assigned in onCreate, so it is non-null by the time pause, resume and destroy
        // run.
        adView!!.pause()
    }

    public override fun onResume() {
        super.onResume()
        adView!!.resume()
    }

    public override fun onDestroy() {
        super.onDestroy()
        adView!!.destroy()
        // Stops GPS fixes from reaching this activity after it is destroyed.
        locationManager?.removeUpdates(this)
    }

    /**
     * Determine the adView size and load the ad.
     */
    private fun loadBanner() {
        // The view is added before its size is set; this runs only from the first global layout,
        // so the container has been measured.
        findViewById<FrameLayout>(R.id.ad_view).addView(adView)
        // Set the adView size and the ad unit ID
        adView!!.adUnitId = getString(R.string.ad_unit_banner)
        adView!!.setAdSize(adSize)
        // Create an ad request
        val adRequest = AdRequest.Builder().build()

        // Start loading the ad in the background
        adView!!.loadAd(adRequest)
    }

    private val adSize: AdSize
        get() {

            // Determine the screen width (less decorations) to use for the adView width.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            // Container width in pixels; it is 0 if the container is not yet laid out, in which
            // case the full screen width is used.
            var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view).width.toFloat()

            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            // Converts pixels to dp, which the adaptive size call takes, so 1080 px at density
            // 2.75 gives 392.
            val adWidth = (adWidthPixels / density).toInt()

            // Return a responsive adView size for the full orientation anchored adView with the
            // width that has been previously calculated.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    companion object {
        /**
         * A distance of 0 means updates are not held back by how far the device has moved.
         */
        private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 0L

        // The minimum time between updates in milliseconds
        private const val MIN_TIME_BW_UPDATES: Long = 5 // 5 milliseconds = 0.005 seconds
    }
}
