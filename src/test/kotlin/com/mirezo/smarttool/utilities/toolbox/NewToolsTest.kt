/*
 * Drives each tool screen through Robolectric as a user would, then reads back what the screen
 * shows. Input comes from typing into fields, clicking views, fake sensors, a fake microphone and
 * canned activity results. Most tests start the activity through the full setup lifecycle with the
 * start helper and use the short view helpers for input and output. Tests that need a sensor
 * present before the screen resumes build the controller step by step instead. Toasts, the main
 * looper and Robolectric shadows carry results that views do not, such as the saved file path, the
 * played PCM and registered listeners.
 */
package com.mirezo.smarttool.utilities.toolbox

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioRecord
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.mirezo.smarttool.utilities.toolbox.view.PianoActivity
import com.mirezo.smarttool.utilities.toolbox.view.QRGenerator
import com.mirezo.smarttool.utilities.toolbox.view.bmi.BmiCalculation
import com.mirezo.smarttool.utilities.toolbox.view.currency.CurrencyConversion
import com.mirezo.smarttool.utilities.toolbox.view.level.BubbleLevel
import com.mirezo.smarttool.utilities.toolbox.view.notes.NoteMainActivity
import com.mirezo.smarttool.utilities.toolbox.view.paint.PaintActivity
import com.mirezo.smarttool.utilities.toolbox.view.scanner.QRScanner
import com.mirezo.smarttool.utilities.toolbox.view.soundmeter.SoundMeter
import com.journeyapps.barcodescanner.CaptureActivity
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate
import java.time.Period
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class NewToolsTest {
    /**
     * Runs create, start, resume and visible in order, so the returned activity has passed
     * onResume and its views can be driven at once.
     */
    private inline fun <reified T : Activity> start(): T = Robolectric.buildActivity(T::class.java).setup().get()

    /**
     * These helpers look views up by id and cast them, so each id must belong to a view of the
     * named class or the lookup fails.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.error(id: Int) = findViewById<EditText>(id).error

    @Test
    fun bmiShowsValueAndCategoryOrFieldError() {
        val activity = start<BmiCalculation>()
        activity.type(R.id.etWeight, "70")
        activity.type(R.id.etHeight, "175")
        activity.click(R.id.btnCalculate)
        // 70 kg over 1.75 m squared is 70 / 3.0625 = 22.86, shown to one decimal as 22.9.
        assertEquals("BMI 22.9: Normal", activity.text(R.id.tvResult))
        activity.type(R.id.etWeight, "")
        activity.click(R.id.btnCalculate)
        assertNotNull(activity.error(R.id.etWeight))
        // Clearing the weight must both flag the field and blank the earlier result, rather than
        // leave 22.9 showing.
        assertEquals("", activity.text(R.id.tvResult))
    }

    @Test
    fun ageAsOfTodayOrErrorForFutureDate() {
        val activity = start<BirthdayCalculation>()
        val picker = activity.findViewById<DatePicker>(R.id.datePicker)
        // DatePicker months count from zero, so month 2 here is March, which matches
        // LocalDate.of(2000, 3, 15) below.
        picker.updateDate(2000, 2, 15)
        activity.click(R.id.btnCalculate)
        // The expected age is worked out from today when the test runs, so the assertion holds on
        // any run date.
        val age = Period.between(LocalDate.of(2000, 3, 15), LocalDate.now())
        assertEquals("${age.years} years ${age.months} months ${age.days} days", activity.text(R.id.tvResult))
        val tomorrow = LocalDate.now().plusDays(1)
        // A birth date one day ahead must not yield an age; only the absence of "years" is
        // checked, so the error wording is left open.
        picker.updateDate(tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
        activity.click(R.id.btnCalculate)
        assertFalse(activity.text(R.id.tvResult).contains("years"))
    }

    @Test
    fun scannerShowsReadCodeAndKeepsItWhenCancelled() {
        val activity = start<QRScanner>()
        // Each scan clicks the button and takes the intent the activity started for a result,
        // which receiveResult needs in order to route the answer back.
        val scan = {
            activity.click(R.id.btnScan)
            shadowOf(activity).nextStartedActivityForResult.intent
        }
        val scanner = scan()
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "hello"))
        assertEquals("hello", activity.text(R.id.tvResult))
        // A cancelled scan raises a toast and must leave the earlier "hello" in place.
        shadowOf(activity).receiveResult(scan(), Activity.RESULT_CANCELED, null)
        assertEquals("Scan cancelled", ShadowToast.getTextOfLatestToast())
        assertEquals("hello", activity.text(R.id.tvResult))
    }

    @Test
    fun currencyConvertsThroughUsdRatesOrFieldError() {
        val activity = start<CurrencyConversion>()
        activity.type(R.id.etAmount, "100")
        activity.findViewById<Spinner>(R.id.spFrom).setSelection(1)
        activity.findViewById<Spinner>(R.id.spTo).setSelection(2)
        // The amount goes through dollars: 100 / 0.97 = 103.09 USD, and 103.09 × 0.80 = 82.47,
        // shown with two decimals and the target code.
        activity.click(R.id.btnConvert)
        // 100 EUR at 0.97 a dollar, to GBP at 0.80 a dollar.
        assertEquals("82.47 GBP", activity.text(R.id.tvResult))
        activity.type(R.id.etAmount, "")
        activity.click(R.id.btnConvert)
        assertNotNull(activity.error(R.id.etAmount))
        assertEquals("", activity.text(R.id.tvResult))
    }

    @Test
    fun qrGeneratorShowsDecodableCodeAndSavesPng() {
        val activity = start<QRGenerator>()
        // Saving before any code has been generated is answered only with a toast.
        activity.click(R.id.btnSave)
        assertEquals("Generate a QR code first", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.btnGenerate)
        // Empty text must flag the field and leave the image view with no drawable.
        assertNotNull(activity.error(R.id.etText))
        assertNull(activity.findViewById<ImageView>(R.id.ivQr).drawable)
        activity.type(R.id.etText, "https://example.org/toolbox")
        activity.click(R.id.btnGenerate)
        val image = (activity.findViewById<ImageView>(R.id.ivQr).drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row, with a stride equal to the width, in the ARGB
        // layout that RGBLuminanceSource reads.
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        // Decoding the shown bitmap with ZXing's QRCodeReader proves the image is a readable code
        // for the typed text, not just any picture.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))))
        assertEquals("https://example.org/toolbox", decoded.text)
        activity.click(R.id.btnSave)
        // The toast text after "Saved to " is taken as the file path, so this test depends on that
        // wording.
        val saved = File(ShadowToast.getTextOfLatestToast().removePrefix("Saved to "))
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.parentFile)
        // The first four bytes are compared with the start of the PNG signature, 0x89 then "PNG";
        // each byte is masked to 0–255 before it becomes a char.
        assertEquals("\u0089PNG", saved.readBytes().take(4).map { (it.toInt() and 0xFF).toChar() }.joinToString(""))
    }

    /**
     * Native graphics mode makes Robolectric rasterise real pixels, and the pixel reads below
     * depend on that.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun paintDrawsStrokesUntilCleared() {
        val activity = start<PaintActivity>()
        val canvas = activity.findViewById<View>(R.id.drawingView)
        // Each read redraws the whole view into a fresh ARGB_8888 bitmap of the view's size and
        // samples one pixel.
        val pixel = { x: Int, y: Int ->
            Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888).also { canvas.draw(Canvas(it)) }.getPixel(x, y)
        }
        // One stroke runs along y = 60, from x = 20 through 100 to 180, sent as down, move and up.
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 180f).forEach { (action, x) ->
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 60f, 0))
        }
        // Points on the line at x = 60 and x = 140 are black, while (60, 120), off the stroke,
        // stays white.
        assertEquals(Color.BLACK, pixel(60, 60))
        assertEquals(Color.BLACK, pixel(140, 60))
        assertEquals(Color.WHITE, pixel(60, 120))
        activity.click(R.id.btnClear)
        assertEquals(Color.WHITE, pixel(60, 60))
    }

    @Test
    fun levelShowsTiltWhileShowing() {
        // Only create runs here, so the accelerometer is added before start and resume run.
        val controller = Robolectric.buildActivity(BubbleLevel::class.java).create()
        val activity = controller.get()
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        controller.start().resume().visible()
        // Each call pushes one accelerometer reading to every registered listener and returns the
        // two angle labels.
        val gravity = { x: Float, y: Float, z: Float ->
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, z)).build())
            listOf(activity.text(R.id.tvAngleX), activity.text(R.id.tvAngleY))
        }
        assertEquals(listOf("X: 0°", "Y: 0°"), gravity(0f, 0f, 9.81f))
        assertEquals(0f, activity.findViewById<View>(R.id.bubble).translationX)
        // Gravity wholly along x (9.81 on x, 0 on z) reads as 90° on X and moves the bubble off
        // centre, whereas gravity all on z read 0° with no offset.
        assertEquals(listOf("X: 90°", "Y: 0°"), gravity(9.81f, 0f, 0f))
        assertNotEquals(0f, activity.findViewById<View>(R.id.bubble).translationX)
        // After pause the activity must no longer be registered as a sensor listener.
        controller.pause()
        assertFalse(sensors.hasListener(activity))
    }

    @Test
    fun notesAreKeptNewestFirstAndDeleted() {
        val activity = start<NoteMainActivity>()
        activity.click(R.id.btnAdd)
        assertNotNull(activity.error(R.id.etNote))
        listOf("first", "second").forEach { activity.type(R.id.etNote, it); activity.click(R.id.btnAdd) }
        // Each call starts a new activity, so the notes it lists must come from storage that
        // outlives the first instance.
        val reopened = { start<NoteMainActivity>().findViewById<ListView>(R.id.lvNotes) }
        val shown = { list: ListView -> List(list.adapter.count) { list.adapter.getItem(it) } }
        val list = reopened()
        assertEquals(listOf("second", "first"), shown(list))
        // A long click on position 0, the newest note "second", deletes it.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertEquals(listOf("first"), shown(reopened()))
    }

    @Test
    fun pianoKeysPlayTheirNotes() {
        val written = mutableListOf<ByteArray>()
        // The listener is added before the activity starts and collects each buffer written to an
        // AudioTrack; the test expects one buffer per key pressed.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data }
        val activity = start<PianoActivity>()
        // Finds the key among a row's children by its label, so the labels must read exactly C4
        // and A#4.
        val key = { row: Int, name: String -> activity.findViewById<ViewGroup>(row).children.first { (it as TextView).text == name } }
        key(R.id.whiteKeys, "C4").performClick()
        key(R.id.blackKeys, "A#4").performClick()
        // Each tone lasts half a second, so a frequency is the count of upward zero crossings times two.
        val frequencies = written.map { pcm ->
            val samples = (0 until pcm.size / 2).map { (pcm[2 * it].toInt() and 0xFF) or (pcm[2 * it + 1].toInt() shl 8) }
            // For C4, about 131 upward crossings in half a second give 262, which is within 2 of
            // 261.63.
            samples.zipWithNext().count { (a, b) -> a < 0 && b >= 0 } * 2
        }
        assertEquals(2, frequencies.size)
        assertTrue(abs(frequencies[0] - 261.63) <= 2)
        assertTrue(abs(frequencies[1] - 466.16) <= 2)
    }

    @Test
    fun soundMeterShowsLevelAndMaxUntilPaused() {
        // The fake microphone returns zeros except for one sample of -peak in the middle of each
        // buffer, so the loudest magnitude is peak.
        var peak: Short = 1000
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                audioData.fill(0, offset, offset + size)
                audioData[offset + size / 2] = (-peak).toShort()
                return size
            }
        })
        val controller = Robolectric.buildActivity(SoundMeter::class.java).setup()
        val activity = controller.get()
        // A peak of 1000 reads as 60 dB and a peak of 100 as 40 dB, both matching 20·log10(peak).
        assertEquals("60 dB", activity.text(R.id.tvLevel))
        peak = 100
        // Advancing the main looper by 100 ms lets the screen take a new reading at the lower
        // peak.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals("40 dB", activity.text(R.id.tvLevel))
        // The maximum keeps the earlier 60 dB after the level drops.
        assertEquals("Max 60 dB", activity.text(R.id.tvMax))
        // Pausing must release the recorder, and a released AudioRecord reports
        // STATE_UNINITIALIZED.
        controller.pause()
        assertEquals(AudioRecord.STATE_UNINITIALIZED, activity.recorder!!.state)
    }
}
