/*
 * Counts steps from the hardware step counter while a start/stop toggle is active. It shows the
 * count with derived distance and calorie figures, a circular progress bar and a chronometer of
 * active time. The sensor reports a running total, so a baseline is retaken on each start in a way
 * that keeps the steps already counted, and reset clears both. On resume, the chronometer base is
 * shifted by the time spent stopped. Above API 24 the activity recognition permission is checked
 * at creation. An adaptive banner ad loads after the first layout pass and follows the activity's
 * pause, resume and destroy.
 */
package com.mirezo.smarttool.utilities.toolbox.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.widget.Button
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.mirezo.smarttool.utilities.toolbox.R

@Suppress("DEPRECATION")
class Pedometer : AppCompatActivity(),SensorEventListener {

    private val ACTIVITY_RECOGNITION_REQUEST_CODE = 1
    /**
     * Fetched on the first start and null before it, so the stop path and onDestroy use safe
     * calls.
     */
    private var sensorManager: SensorManager? = null
    /**
     * True when the next button tap starts counting, false when it stops.
     */
    private var isStart = true
    /**
     * Gate for onSensorChanged, so events that arrive after a stop are ignored.
     */
    private var active = false
    /**
     * Steps counted across all start/stop spans since the last reset.
     */
    private var totalSteps = 0f
    /**
     * Sensor reading treated as zero. A value of 0 means no baseline yet, and the next event sets
     * one, less the steps already counted.
     */
    private var previousTotalSteps = 0f
    /**
     * False until the first start, which sets the base to now instead of shifting it.
     */
    private var chronoStart = false
    /**
     * elapsedRealtime at the last stop or reset, used to shift the chronometer base on the next
     * start.
     */
    private var lastPause : Long = 0
    private lateinit var adView: AdView
    /**
     * The global layout listener keeps firing on later layouts, so this flag makes it load the
     * banner only once.
     */
    private var initialLayoutComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pedometer)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        //request permission activity Recognition
        if (Build.VERSION.SDK_INT > 24) {
            // When the permission is not granted, this either asks for it or shows the settings
            // dialog.
            if (!checkPermission()) {
                requestPermission()
            }
        }


        // The banner is loaded once the container has been laid out
        adView = AdView(this)
        val adContainer = findViewById<FrameLayout>(R.id.ad_view_pedometer)
        adContainer.viewTreeObserver.addOnGlobalLayoutListener {
            if (!initialLayoutComplete) {
                initialLayoutComplete = true
                loadBanner()
            }
        }

        findViewById<Button>(R.id.btn).setOnClickListener {
            if (isStart) {
                findViewById<Button>(R.id.btn).setText("STOP")
                active=true
                // Each start fetches the service and registers again. On a device without a step
                // counter nothing is registered, so the count stays put while the timer runs.
                sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
                val stepSensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
                if (stepSensor != null) {
                    sensorManager?.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_UI)
                }

                // Later starts add the stopped span to the base. For example, with base 1000, a
                // stop at 5000 and a restart at 8000 (ms), the new base is 4000, so the display
                // resumes at the 4000 ms it showed at the stop.
                if (chronoStart==false){
                    // start the Chronometer from zero
                    findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime()
                    findViewById<Chronometer>(R.id.chronometer).start();
                    chronoStart=true
                }else {
                    // shift the base by the time spent paused
                    findViewById<Chronometer>(R.id.chronometer).base=findViewById<Chronometer>(R.id.chronometer).base+
                            SystemClock.elapsedRealtime()- lastPause
                    //start chrono
                    findViewById<Chronometer>(R.id.chronometer).start();
                }
                isStart = false
            } else if (isStart == false) {
                findViewById<Button>(R.id.btn).setText("START")
               active=false
                sensorManager?.unregisterListener(this)
                // The next start takes a new baseline, so steps walked while stopped are not added.
                previousTotalSteps = 0f

                lastPause = SystemClock.elapsedRealtime();
                findViewById<Chronometer>(R.id.chronometer).stop()
                isStart = true
            }
        }

        //reset
        findViewById<TextView>(R.id.reset).setOnClickListener {
            // Counts from now while running; when stopped, the next start shifts the base to now.
            lastPause = SystemClock.elapsedRealtime()
            findViewById<Chronometer>(R.id.chronometer).base = lastPause
            findViewById<Chronometer>(R.id.chronometer).text="00:00"
            // Clearing the baseline and the count makes the next sensor event the new zero.
            previousTotalSteps = 0f
            totalSteps = 0f
            // Sets progress directly, without animation, so the bar empties at once.
            findViewById<CircularProgressBar>(R.id.progressBar).progress = 0f
            findViewById<TextView>(R.id.tv2).text ="0"
            findViewById<TextView>(R.id.destination_tv).text ="0"
            findViewById<TextView>(R.id.kcal_tv).text ="0"
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (active == true) {
            // The step counter reports a running total since boot, so the first reading, less the
            // steps already counted, becomes the baseline. A null event throws here.
            if (previousTotalSteps==0f) previousTotalSteps=event?.values!![0] - totalSteps

            // Example: with nothing counted, a first reading of 1500 sets the baseline to 1500,
            // and a later reading of 1520 shows 20. After a stop, a restart reading of 1600 sets
            // the baseline to 1580, so counting continues from 20.
            totalSteps = event!!.values[0] -previousTotalSteps
            val tvStep: TextView = findViewById(R.id.tv2)
            tvStep.text = totalSteps.toInt().toString()
            val cal = kcalories(totalSteps)
            findViewById<TextView>(R.id.kcal_tv).text = cal.toString()
            val dst = distance(totalSteps)
            findViewById<TextView>(R.id.destination_tv).text = dst.toString()
            val progressBar : CircularProgressBar = findViewById(R.id.progressBar)
            // The bar's progress is the whole step count, animated from its current value.
            progressBar.setProgressWithAnimation(totalSteps.toInt().toFloat())
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, i: Int) {

    }

    /**
     * Unregistering here covers the case where the activity ends while counting is still active.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView.destroy()
        sensorManager?.unregisterListener(this)

    }

    /**
     * Only the banner pauses; the step listener stays registered, so steps taken while the screen
     * is in the background still count.
     */
    override fun onPause() {
        super.onPause()
        adView.pause()
    }

    override fun onResume() {
        super.onResume()
        adView.resume()

    }

    /**
     * Runs only after the first layout pass, so adSize can read the container's measured width.
     * The view is attached before its unit id, size and request are set.
     */
    private fun loadBanner() {
        val adContainer = findViewById<FrameLayout>(R.id.ad_view_pedometer)
        adContainer.addView(adView)
        adView.adUnitId = getString(R.string.ad_unit_banner)
        adView.adSize = adSize
        val adRequest =  AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Width in dp for an anchored adaptive banner: container pixels divided by density, using the
     * screen width while the container is still unmeasured. For 1080 px at density 2.75 the
     * request is 392 dp wide.
     */
    private val adSize : AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adContainer = findViewById<FrameLayout>(R.id.ad_view_pedometer)
            var adWidthPixels = adContainer.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

        //-------------------Request Permission Step counter--------------------------------------------

        private fun requestPermission() {

            // When the system asks for a rationale, which follows an earlier denial, the settings
            // dialog is shown instead of a new request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACTIVITY_RECOGNITION
                )
            ) {
                // Show alert dialog to the user saying a separate permission is needed
                // Launch the settings activity if the user prefers

                goToSettings()

            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf<String>(Manifest.permission.ACTIVITY_RECOGNITION),
                    ACTIVITY_RECOGNITION_REQUEST_CODE
                )
            }


        }


       /**
        * True only when ACTIVITY_RECOGNITION is granted.
        */
       private fun checkPermission(): Boolean{

           if ((ContextCompat.checkSelfPermission(
                       this, Manifest.permission.ACTIVITY_RECOGNITION
                   ) == PackageManager.PERMISSION_GRANTED)
           ) {

               return true
           }

           return false
        }


    /**
     * A dialog that cannot be cancelled: it closes only through Enable, which opens this app's
     * details page in system settings, or through Cancel.
     */
    private fun goToSettings() {

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage("permission denied, Please Go to Settings and Grant the permission to use this feature.")
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton("Enable") { _, _ ->
            val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
            myAppSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(myAppSettings)
        }
        dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        val alert = dialogBuilder.create()
        alert.setTitle("Oops..!!!")
        alert.show()

    }

    /**
     * Multiplies the step count by 0.7 and truncates, so 20 steps give 14.
     */
    private fun distance(step: Float): Int {

        return (step * 0.7).toInt()
    }

    /**
     * Multiplies the step count by 0.05 and truncates, so 20 steps give 1 and 19 steps give 0.
     */
    private fun kcalories(step: Float): Int {

        return (step * 0.05).toInt()
    }


}
