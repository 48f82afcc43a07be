package com.mirezo.smarttool.utilities.toolbox.view.level

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirezo.smarttool.utilities.toolbox.R
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

class BubbleLevel : AppCompatActivity(), SensorEventListener {
    private lateinit var sensorManager: SensorManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bubble_level)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
    }

    override fun onResume() {
        super.onResume()
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    /**
     * The tilt about each axis is the angle between gravity and the screen's plane along it:
     * gravity straight down z reads 0 and 0, gravity along x reads 90 for x.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        val angleX = Math.toDegrees(atan2(x, sqrt(y * y + z * z)).toDouble()).roundToInt()
        val angleY = Math.toDegrees(atan2(y, sqrt(x * x + z * z)).toDouble()).roundToInt()
        findViewById<TextView>(R.id.tvAngleX).text = "X: $angleX°"
        findViewById<TextView>(R.id.tvAngleY).text = "Y: $angleY°"
        // The bubble rises away from gravity, up to the edge of the level at 90 degrees.
        val area = findViewById<View>(R.id.levelArea)
        val bubble = findViewById<View>(R.id.bubble)
        bubble.translationX = -angleX / 90f * (area.width - bubble.width) / 2
        bubble.translationY = angleY / 90f * (area.height - bubble.height) / 2
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
