/*
 * Runs a stopwatch screen. The start button toggles a runnable that reposts itself on the
 * main-thread handler. On each tick it recomputes elapsed time from uptime and writes it into the
 * meter text view. Elapsed time is split between startTime, set at each start, and timeSwapBuff,
 * which carries the total of earlier runs, so the display shows their sum. Lap copies the meter
 * text into a list shared with TimeAdapter, and reset zeroes the buffer and clears that list.
 */
package com.mirezo.smarttool.utilities.toolbox.view.stopwatch

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirezo.smarttool.utilities.toolbox.R

class StopWatchMain : AppCompatActivity() {
    private var time: String? = ""
    var timeInMilliseconds = 0L
    /**
     * Total milliseconds from earlier start-stop runs, added to the current run so a restart
     * continues from where the stop left off.
     */
    var timeSwapBuff: Long = 0L
    var updatedTime: Long = 0L
    private var millis: Int = 0
    private var isStart: Boolean = false
    private var second: Int = 0
    private var minute: Int = 0
    private var hour: Int = 0
    private var startTime: Long = 0
    private val customHandler = Handler(Looper.getMainLooper())
    private var adapter: TimeAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_watch_main)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btnStart).setOnClickListener {
            if (isStart == false) {
                isStart = true
                findViewById<Button>(R.id.btnStart).setText("stop")
                // Marks the start of this run; each tick measures timeInMilliseconds from here.
                startTime = SystemClock.uptimeMillis()
                customHandler.postDelayed(updateTimer, 0)
            } else {
                isStart = false
                findViewById<Button>(R.id.btnStart).setText("start")
                // Banks the last measured run before the runnable is removed, e.g. runs of 3000
                // and 2000 ms leave 5000 ms, so the next start shows 0:05:00 and counts on from
                // there.
                timeSwapBuff += timeInMilliseconds
                customHandler.removeCallbacks(updateTimer)
            }
        }

        timeArrayList = ArrayList()
        timeArrayList.clear()
        val mLayoutManager = LinearLayoutManager(this)
        // Lays items out in reverse order, so later laps are drawn above earlier ones.
        mLayoutManager.reverseLayout = true
        mLayoutManager.stackFromEnd = true
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager
        // The adapter keeps this same ArrayList, so changes made by buttonLap and buttonReset show
        // up once notifyDataSetChanged is called.
        adapter = TimeAdapter(timeArrayList)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

    }

    fun buttonLap(view: View) {

        if (time != null) {
            // Stores the meter's formatted text as displayed, not a number, so each lap row shows
            // exactly what the meter showed.
            time = findViewById<TextView>(R.id.textViewMeter).text.toString()
            timeArrayList.add(time!!)
            adapter!!.notifyDataSetChanged()
        }
    }

    fun buttonReset(view: View) {

        findViewById<TextView>(R.id.textViewMeter).text = "${String.format("%02d", 0)}:${String.format(
            "%02d", 0)}:${String.format("%02d", 0)}"
        // Resetting startTime together with the buffer means that, if the runnable is still
        // posted, its next tick counts again from zero.
        startTime = SystemClock.uptimeMillis()
        timeSwapBuff = 0
        timeArrayList.clear()
        adapter?.notifyDataSetChanged()
    }

    private var text = "$hour:$minute:$second:$millis"

    private lateinit var timeArrayList: ArrayList<String>

    private val updateTimer = object : Runnable {
        override fun run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime
            updatedTime = timeSwapBuff + timeInMilliseconds
            // shown as minutes:seconds:hundredths
            val totalSeconds = (updatedTime / 1000).toInt()
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            val milliseconds = (updatedTime % 1000).toInt()
            findViewById<TextView>(R.id.textViewMeter).setText("$minutes" + ":" + String.format("%02d", seconds) + ":" +
                    String.format("%02d", milliseconds / 10))
            // The runnable reposts itself; it keeps ticking until stop, or leaving the screen,
            // removes it.
            customHandler.postDelayed(this, 0)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending tick so the runnable stops reposting once the activity is destroyed.
        customHandler.removeCallbacks(updateTimer)
    }


}
