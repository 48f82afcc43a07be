/*
 * Drives the camera torch from one screen in two modes: a steady on/off button and a strobe button
 * whose lit time follows a seek bar. Both modes call setTorchMode on the first id in the camera
 * list; the steady helpers fetch the camera service on each call, while the strobe captures it
 * once in onCreate. Two integer flags record which branch the next tap of each button takes. The
 * strobe runs as a pair of runnables reposted on a Handler. onPause turns the torch off, clears
 * queued handler work and returns icons, seek bar and flags to the off look.
 */
package com.mirezo.smarttool.utilities.toolbox.view

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.mirezo.smarttool.utilities.toolbox.R

@Suppress("DEPRECATION")
class FlashLight : AppCompatActivity() {
    /**
     * Steady button state: 0 means the next tap turns the torch on, 1 means the next tap turns it
     * off.
     */
    var counter = 0
    /**
     * Strobe button state: 1 means the next tap starts the strobe, 0 means the next tap takes the
     * stopping branch, which is the branch the first tap takes.
     */
    var count = 0
    /**
     * Milliseconds the torch stays lit in each strobe cycle, copied from the seek bar; the gap
     * before the next cycle is also derived from it.
     */
    var prog=500

    /**
     * Created with the activity on the main thread, so every strobe step runs on the UI thread
     * alongside the click handlers.
     */
    val strobeHandler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flash_light)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val ivBtnFlashOn:ImageView = findViewById (R.id.ivBtnFlashOn)
        ivBtnFlashOn.setOnClickListener (object :View.OnClickListener {
            override fun onClick(v: View) {
                // When flashLightOn returns false, the icons and counter stay unchanged, so the
                // next tap tries again.
                if (counter== 0) {
                    if (!flashLightOn()) return
                    val bulb:ImageView = findViewById (R.id.ivBulbOn)
                    bulb.setImageResource(R.drawable.blub_on)

                    val btnFlashOn:ImageView = findViewById (R.id.ivBtnFlashOn)
                    btnFlashOn.setImageResource(R.drawable.ic_on_button)
                    counter = 1
                } else if (counter== 1) {
                    flashLightOff()
                    val bulb:ImageView = findViewById (R.id.ivBulbOn)
                    bulb.setImageResource(R.drawable.blub_off)

                    val btnFlashOn:ImageView = findViewById (R.id.ivBtnFlashOn)
                    btnFlashOn.setImageResource(R.drawable.ic_off_button)
                    counter = 0
                }
            }
        })

        //strobe
        val myCameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager

        val seekBar: SeekBar = findViewById(R.id.SeekFreq)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progresValue: Int, fromUser: Boolean) {
                // Calls to setProgress made in code also arrive here, so the resets to 10 below
                // set prog to 10 as well.
                prog =progresValue

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })


        try {
            // If the camera service throws an access exception here, the catch at the end skips
            // wiring the strobe button, so it gets no listener.
            val myCameraId = myCameraManager.cameraIdList[0]

           val offRunner = object: Runnable {
                override fun run() {
                    try {
                        myCameraManager.setTorchMode(myCameraId,false);
                    } catch (e: CameraAccessException) {
                        e.printStackTrace();
                    }
                }
            }


            // Each run turns the torch on, queues the off step after prog ms and the next run
            // after 1000 - prog ms. With prog = 200, the torch is lit for 200 ms and dark for 600
            // ms, so a cycle repeats every 800 ms.
            val runner = object: Runnable {
                override fun run() {
                    try {
                        myCameraManager.setTorchMode(myCameraId, true);
                        strobeHandler.postDelayed(offRunner,prog.toLong());
                        strobeHandler.postDelayed(this, (1000-prog).toLong() );
                    } catch (e:CameraAccessException) {
                        e.printStackTrace();
                    }
                }
            }

            strobeHandler.removeCallbacks(offRunner);

            val myFlashBtn: ImageView = findViewById(R.id.ivBtnBlink)
            myFlashBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Clearing queued runs before either branch keeps at most one self-reposting
                    // runner chain alive.
                    strobeHandler.removeCallbacks(runner);
                    if (count == 0) {
                        try {
                            myCameraManager.setTorchMode(myCameraId, false);
                            strobeHandler.removeCallbacks(runner);
                            strobeHandler.removeCallbacks(offRunner);
                            myCameraManager.setTorchMode(myCameraId, false);
                            // The torch is off now, so the steady button shows off too.
                            findViewById<ImageView>(R.id.ivBulbOn).setImageResource(R.drawable.blub_off)
                            findViewById<ImageView>(R.id.ivBtnFlashOn).setImageResource(R.drawable.ic_off_button)
                            counter = 0
                           val myFlashBtn: ImageView = findViewById(R.id.ivBtnBlink)
                            myFlashBtn.setImageResource(R.drawable.flash_off)
                            val seekBar: SeekBar = findViewById(R.id.SeekFreq)
                            seekBar.setProgress(10)
                            count = 1;
                        } catch (e: CameraAccessException) {
                            e.printStackTrace();
                        }
                    } else if (count== 1) {
                      // Starts the first cycle right away; each run then reposts itself until a
                      // later tap removes it.
                      strobeHandler.post(runner);
                        val myFlashBtn: ImageView = findViewById(R.id.ivBtnBlink)
                        myFlashBtn.setImageResource(R.drawable.flash_on)

                        count = 0;
                    }
                }
            });

        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    /**
     * The up arrow goes through the same back handling as the system back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Returns false when the camera service refuses, so the caller leaves the icons off.
     */
    private fun flashLightOn(): Boolean {

        val mCameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val mCameraId = mCameraManager.cameraIdList[0]
            mCameraManager.setTorchMode(mCameraId, true)
            return true

        } catch (e: CameraAccessException) {
            return false
        }

    }

    /**
     * Access failures are swallowed, so callers always go on to show the off icons.
     */
    private fun flashLightOff() {

        val mCameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val mCameraId = mCameraManager.cameraIdList[0]
            mCameraManager.setTorchMode(mCameraId, false)
        } catch (e: CameraAccessException) {

        }

    }

    override fun onPause() {
        super.onPause()

        // Runs on every pause, even when the torch is already off, so the strobe and steady modes
        // both end in a known state.
        flashLightOff()
        val bulb:ImageView = findViewById (R.id.ivBulbOn)
        bulb.setImageResource(R.drawable.blub_off)

        val btnFlashOn:ImageView = findViewById (R.id.ivBtnFlashOn)
        btnFlashOn.setImageResource(R.drawable.ic_off_button)

        val btnFlashStrob:ImageView = findViewById (R.id.ivBtnBlink)
        btnFlashStrob.setImageResource(R.drawable.flash_off)
        strobeHandler.removeMessages(0);
        val seekBar: SeekBar = findViewById(R.id.SeekFreq)
        seekBar.setProgress(10)
        // The states match the off look, so the next tap on either button turns it on.
        counter = 0
        count = 1
    }

}
