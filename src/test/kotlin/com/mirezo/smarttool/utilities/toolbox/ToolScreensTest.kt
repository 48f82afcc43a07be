/*
 * Exercises the speedometer, flashlight, pedometer and stopwatch screens under Robolectric and
 * checks the views and registrations each one changes. The inputs are fake location fixes, camera
 * torch state, step-counter events and clock time. Time is moved by hand, by idling the main
 * looper for set durations and advancing the system clock, so posted work runs at known moments.
 * Most tests then take the screen through pause, stop or destroy, and check that listeners, the
 * torch or the ticking stop.
 */
package com.mirezo.smarttool.utilities.toolbox

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.github.anastr.speedviewlib.ImageSpeedometer
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.mirezo.smarttool.utilities.toolbox.view.FlashLight
import com.mirezo.smarttool.utilities.toolbox.view.Pedometer
import com.mirezo.smarttool.utilities.toolbox.view.stopwatch.StopWatchMain
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {
    /**
     * The shared application, whose permission grants and shared preferences every activity in a
     * test sees.
     */
    private val app = RuntimeEnvironment.getApplication()

    private inline fun <reified T : Activity> start(): T = Robolectric.buildActivity(T::class.java).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the resource id the ImageView's drawable was created from, so icons are compared by
     * id.
     */
    private fun Activity.image(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun speedometerMovesWithFixesOnlyWhileRecording() {
        // Fine location is granted before the activity is built, so the permission is already held
        // during setup.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(Speedometer::class.java).setup()
        val activity = controller.get()
        val gps = shadowOf(activity.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val gauge = activity.findViewById<ImageSpeedometer>(R.id.imageSpeedometer)
        // Each fix follows one second of looper time, so successive fixes carry timestamps one
        // second apart; idling afterwards lets the screen handle the fix.
        val drive = { metresPerSecond: Float ->
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                speed = metresPerSecond
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            ShadowLooper.idleMainLooper()
        }
        activity.findViewById<View>(R.id.playLayout).performClick()
        assertEquals("Pause", activity.text(R.id.startStopText))
        assertEquals(R.drawable.ic_pause, activity.image(R.id.startStopImage))
        drive(12.9f)
        // 12.9 m/s × 3.6 = 46.44 km/h, shown as 46. The next fix, 8.4 m/s, is 30.24 km/h, which
        // leaves the maximum at 46 and puts the average of the two at 38.
        assertEquals(46f, gauge.speed)
        assertEquals("46", activity.text(R.id.maxSpeed))
        drive(8.4f)
        assertEquals(30f, gauge.speed)
        assertEquals("46", activity.text(R.id.maxSpeed))
        assertEquals("38", activity.text(R.id.averageSpeed))
        // A newly saved unit, miles per hour, applies from the next fix: 100 km/h sets a new maximum.
        app.getSharedPreferences("MY_SHARED_PREF", 0).edit().putInt("SAVED_RADIO_BUTTON_INDEX", 1).commit()
        drive(27.8f)
        // 27.8 m/s is about 62.2 mph. The average 36 comes from all three fixes in mph: (12.9 +
        // 8.4 + 27.8) / 3 = 16.37 m/s, about 36.6 mph.
        assertEquals(62f, gauge.speed)
        assertEquals(listOf("62", "36"), listOf(R.id.maxSpeed, R.id.averageSpeed).map { activity.text(it) })
        activity.findViewById<View>(R.id.playLayout).performClick()
        assertEquals("Play", activity.text(R.id.startStopText))
        assertEquals(R.drawable.ic_play, activity.image(R.id.startStopImage))
        // Once paused, a 30 m/s fix no longer moves the gauge from 62.
        drive(30f)
        assertEquals(62f, gauge.speed)
        activity.findViewById<View>(R.id.back_arrow_speed).performClick()
        assertTrue(activity.isFinishing)
        // Destroy must take the activity off the location manager's update listeners.
        controller.destroy()
        assertFalse(gps.locationUpdateListeners.contains(activity))
    }

    @Test
    fun flashLightTorchStrobeAndLeaving() {
        // The tests read torch mode for camera "0", which is registered here before the screen is
        // set up.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val controller = Robolectric.buildActivity(FlashLight::class.java).setup()
        val activity = controller.get()
        val torch = { shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0") }
        activity.findViewById<View>(R.id.ivBtnFlashOn).performClick()
        assertTrue(torch())
        assertEquals(R.drawable.blub_on, activity.image(R.id.ivBulbOn))
        assertEquals(R.drawable.ic_on_button, activity.image(R.id.ivBtnFlashOn))
        activity.findViewById<View>(R.id.ivBtnFlashOn).performClick()
        assertFalse(torch())
        assertEquals(R.drawable.blub_off, activity.image(R.id.ivBulbOn))
        activity.findViewById<View>(R.id.ivBtnBlink).performClick()
        // The seek bar is set to 300 between the two presses of the blink button, and the state
        // after the second press is checked.
        activity.findViewById<SeekBar>(R.id.SeekFreq).progress = 300
        activity.findViewById<View>(R.id.ivBtnBlink).performClick()
        assertEquals(R.drawable.flash_on, activity.image(R.id.ivBtnBlink))
        // With progress 300 the torch is on at once, off 300 ms later, and on again by 700 ms.
        ShadowLooper.idleMainLooper()
        assertTrue(torch())
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertFalse(torch())
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertTrue(torch())
        // Pausing must stop the strobe: after two more seconds of looper time the torch stays off,
        // the icon shows flash_off and the seek bar is back at 10.
        controller.pause()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(torch())
        assertEquals(R.drawable.flash_off, activity.image(R.id.ivBtnBlink))
        assertEquals(10, activity.findViewById<SeekBar>(R.id.SeekFreq).progress)
    }

    @Test
    fun pedometerCountsFromBaselineWhileStarted() {
        // Without the permission the screen requests activity recognition and nothing else; once
        // it is granted, a new instance requests nothing.
        assertArrayEquals(arrayOf(ACTIVITY_RECOGNITION), shadowOf(start<Pedometer>()).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        val activity = start<Pedometer>()
        assertNull(shadowOf(activity).lastRequestedPermission)
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        // Each call reports a cumulative step total, as the step-counter sensor does, to every
        // registered listener.
        val step = { total: Float -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(total)).build()) }
        val button = activity.findViewById<Button>(R.id.btn)
        // The clock is read before the start click and is not advanced in between, so the
        // chronometer base must equal it exactly.
        var now = SystemClock.elapsedRealtime()
        button.performClick()
        assertEquals("STOP", button.text)
        assertTrue(sensors.hasListener(activity))
        // Robolectric runs each chronometer tick late, so the time counted is read from its base.
        val chronometer = activity.findViewById<Chronometer>(R.id.chronometer)
        assertEquals(now, chronometer.base)
        // The first total after starting is the baseline and shows 0. A total of 1100 then gives
        // 100 steps, 5 kcal and 70 in the distance field.
        step(1000f)
        assertEquals("0", activity.text(R.id.tv2))
        step(1100f)
        assertEquals(listOf("100", "5", "70"), listOf(R.id.tv2, R.id.kcal_tv, R.id.destination_tv).map { activity.text(it) })
        // After 66 seconds of looper time the progress bar reads 100.
        ShadowLooper.idleMainLooper(66, TimeUnit.SECONDS)
        assertEquals(100f, activity.findViewById<CircularProgressBar>(R.id.progressBar).progress)
        // Reset while counting restarts the time at zero and takes a new baseline.
        now = SystemClock.elapsedRealtime()
        activity.findViewById<View>(R.id.reset).performClick()
        assertEquals(now, chronometer.base)
        // After reset, 1120 becomes the new baseline, so 1130 counts 10.
        step(1120f)
        step(1130f)
        assertEquals("10", activity.text(R.id.tv2))
        button.performClick()
        assertEquals("START", button.text)
        assertFalse(sensors.hasListener(activity))
        // Steps walked while stopped are not counted.
        button.performClick()
        // After stopping and starting again, 1200 serves only as a new baseline, so the count
        // stays at 10.
        step(1200f)
        assertEquals("10", activity.text(R.id.tv2))
        button.performClick()
        // Reset while stopped zeroes the count; after the next start, 1300 is the baseline and
        // 1310 counts 10.
        activity.findViewById<View>(R.id.reset).performClick()
        assertEquals("0", activity.text(R.id.tv2))
        button.performClick()
        step(1300f)
        step(1310f)
        assertEquals("10", activity.text(R.id.tv2))
    }

    @Test
    fun stopWatchRunsResumesLapsAndResets() {
        val controller = Robolectric.buildActivity(StopWatchMain::class.java).setup()
        val activity = controller.get()
        // run presses start and advances the clock by ms, then steps the looper task by task until
        // the display changes. It then presses again to pause and records a lap from the meter
        // view.
        val button = activity.findViewById<Button>(R.id.btnStart)
        // The running display re-posts itself at once, so the test steps it to its next tick instead of idling.
        val run = { ms: Long ->
            button.performClick()
            ShadowSystemClock.advanceBy(ms, TimeUnit.MILLISECONDS)
            val shown = activity.text(R.id.textViewMeter)
            while (activity.text(R.id.textViewMeter) == shown) shadowOf(Looper.getMainLooper()).runOneTask()
            button.performClick()
            activity.findViewById<View>(R.id.textViewMeter).let { activity.buttonLap(it) }
        }
        // 75432 ms is 1 minute, 15 seconds and 432 ms; shown as minutes, seconds and hundredths,
        // that is 1:15:43.
        run(75432)
        assertEquals("1:15:43", activity.text(R.id.textViewMeter))
        assertEquals("start", button.text)
        // Ten paused seconds must not count, so one more running second gives 1:16:43 rather than
        // 1:26:43.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        run(1000)
        assertEquals("1:16:43", activity.text(R.id.textViewMeter))
        ShadowLooper.idleMainLooper()
        val laps = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The child nearest the top holds the newest lap, so laps are listed newest first.
        assertEquals("1:16:43", (0 until laps.childCount).map { laps.getChildAt(it) }.minBy { it.top }.let { (it as TextView).text })
        // Reset clears both the display and every lap.
        activity.buttonReset(button)
        assertEquals("00:00:00", activity.text(R.id.textViewMeter))
        assertEquals(0, laps.adapter!!.itemCount)
        // Leaving while running stops the ticking.
        button.performClick()
        controller.pause().stop().destroy()
        val looper = shadowOf(Looper.getMainLooper())
        // Up to 20 pending tasks are run; an empty queue afterwards shows that the destroyed
        // screen stopped re-posting its tick.
        repeat(20) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue(looper.isIdle)
    }
}
