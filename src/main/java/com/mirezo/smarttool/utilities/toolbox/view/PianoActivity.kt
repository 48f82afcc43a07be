/*
 * Builds a one-octave keyboard at runtime and synthesises a tone when a key is tapped. onCreate
 * makes one TextView per entry in NAMES, putting sharps in the black row and naturals in the white
 * row. Each key's listener passes FIRST_NOTE plus its index to play. play renders 16-bit mono
 * samples into a static AudioTrack, starts it, and schedules its release on the main handler.
 */
package com.mirezo.smarttool.utilities.toolbox.view

import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirezo.smarttool.utilities.toolbox.R
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/**
 * One octave, C4 to C5. Each key plays a half-second sine tone of its MIDI note, as there are no
 * sound files.
 */
@Suppress("DEPRECATION")
class PianoActivity : AppCompatActivity() {
    /**
     * A main-thread handler that schedules each track's release after it has played.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_piano)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val white = findViewById<LinearLayout>(R.id.whiteKeys)
        val black = findViewById<LinearLayout>(R.id.blackKeys)
        // NAMES is in chromatic order, so i is also the semitone offset: A4 at index 9 plays note
        // 69, which is 440 Hz.
        NAMES.forEachIndexed { i, name ->
            val sharp = name.contains("#")
            val key = TextView(this).apply {
                text = name
                gravity = Gravity.CENTER
                setBackgroundColor(if (sharp) Color.BLACK else Color.WHITE)
                setTextColor(if (sharp) Color.WHITE else Color.BLACK)
                setOnClickListener { play(FIRST_NOTE + i) }
            }
            // Zero width with weight 1 splits each row evenly, so the 8 white keys share one row
            // and the 5 black keys share the other.
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply { setMargins(2, 2, 2, 2) }
            (if (sharp) black else white).addView(key, params)
        }
    }

    /**
     * Plays MIDI note n at 440 * 2^((n - 69) / 12) Hz: 60 (C4) is 261.63 Hz.
     */
    private fun play(note: Int) {
        val frequency = 440 * 2.0.pow((note - 69) / 12.0)
        // Half a second at 44100 Hz is 22050 samples, at two bytes each.
        val samples = SAMPLE_RATE / 2
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            // The amplitude is 80% of Short.MAX_VALUE, so samples peak at 26213.
            val sample = (sin(2 * PI * frequency * i / SAMPLE_RATE) * Short.MAX_VALUE * 0.8).toInt()
            // Each sample is stored low byte first, then high byte.
            pcm[2 * i] = sample.toByte()
            pcm[2 * i + 1] = (sample shr 8).toByte()
        }
        // In MODE_STATIC the whole buffer must be written before play, so the buffer size is set
        // to the PCM length.
        val track = AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, pcm.size, AudioTrack.MODE_STATIC)
        track.write(pcm, 0, pcm.size)
        track.play()
        // The track is released 600 ms later, just after the 500 ms tone ends. Each tap builds its
        // own track, so taps can overlap.
        handler.postDelayed({ track.release() }, 600)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val FIRST_NOTE = 60
        private val NAMES = listOf("C4", "C#4", "D4", "D#4", "E4", "F4", "F#4", "G4", "G#4", "A4", "A#4", "B4", "C5")
    }
}
