/*
 * Samples the microphone while the screen is in front and turns each buffer into a rough dB
 * figure. onResume creates and starts an AudioRecord and posts reader. reader polls every 100 ms
 * without blocking and passes the sample count to level; show then updates the current value and
 * the running maximum. onPause cancels polling before stopping and releasing the recorder, and
 * each resume builds a new one.
 */
package com.mirezo.smarttool.utilities.toolbox.view.soundmeter

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirezo.smarttool.utilities.toolbox.R
import kotlin.math.abs
import kotlin.math.log10

/**
 * Shows the microphone level of each buffer read while the screen is showing, and the highest
 * level since it opened. MainActivity opens it only once RECORD_AUDIO is held.
 */
class SoundMeter : AppCompatActivity() {
    /**
     * Replaced on each resume; reader assumes it is already set.
     */
    var recorder: AudioRecord? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * getMinBufferSize returns a byte count, used here as the number of shorts. The recorder is
     * then given buffer.size * 2 bytes, the array's full size in bytes.
     */
    private val buffer = ShortArray(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING))
    /**
     * Kept across pauses, so the maximum covers the whole time since the screen opened.
     */
    private var maxLevel = 0

    private val reader = object : Runnable {
        override fun run() {
            // READ_NON_BLOCKING returns whatever is available now, possibly 0, so the main thread
            // never waits.
            val read = recorder!!.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
            // Only the samples actually read are measured; an empty read changes nothing on
            // screen.
            if (read > 0) show(level(read))
            // Reposts itself, giving about ten reads per second until removeCallbacks stops it.
            handler.postDelayed(this, READ_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_meter)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        recorder = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, buffer.size * 2)
        recorder!!.startRecording()
        handler.post(reader)
    }

    override fun onPause() {
        super.onPause()
        // Polling is removed before the recorder is stopped and released.
        handler.removeCallbacks(reader)
        recorder?.stop()
        recorder?.release()
    }

    /**
     * 20 * log10 of the buffer's peak amplitude: full scale reads about 90 dB, silence 0.
     */
    private fun level(count: Int): Int {
        // Takes the largest absolute value among the first count samples.
        val peak = (0 until count).maxOf { abs(buffer[it].toInt()) }
        // A peak of 1000 gives 60. Zero is handled apart because log10(0) is negative infinity.
        return if (peak == 0) 0 else (20 * log10(peak.toDouble())).toInt()
    }

    private fun show(level: Int) {
        maxLevel = maxOf(maxLevel, level)
        findViewById<TextView>(R.id.tvLevel).text = "$level dB"
        findViewById<TextView>(R.id.tvMax).text = "Max $maxLevel dB"
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val READ_INTERVAL_MS = 100L
    }
}
