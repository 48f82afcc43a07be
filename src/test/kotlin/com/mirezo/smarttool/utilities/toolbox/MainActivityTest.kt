/*
 * Robolectric tests that drive MainActivity through its buttons, drawer, permission flow and
 * dialogs, checking which intents it starts. The helpers tap views, advance the main looper, press
 * dialog buttons and read the next started intent, so each assertion runs after queued work has
 * finished. Each test grants permissions or shapes system services before tapping, to steer which
 * branch the activity takes.
 */
package com.mirezo.smarttool.utilities.toolbox

import android.Manifest.permission.*
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.mirezo.smarttool.utilities.toolbox.admob.InterstitialAdManger
import com.mirezo.smarttool.utilities.toolbox.view.*
import com.mirezo.smarttool.utilities.toolbox.view.bmi.BmiCalculation
import com.mirezo.smarttool.utilities.toolbox.view.currency.CurrencyConversion
import com.mirezo.smarttool.utilities.toolbox.view.level.BubbleLevel
import com.mirezo.smarttool.utilities.toolbox.view.notes.NoteMainActivity
import com.mirezo.smarttool.utilities.toolbox.view.paint.PaintActivity
import com.mirezo.smarttool.utilities.toolbox.view.scanner.QRScanner
import com.mirezo.smarttool.utilities.toolbox.view.soundmeter.SoundMeter
import com.mirezo.smarttool.utilities.toolbox.view.stopwatch.StopWatchMain
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test-class instance per test method, so each test starts with its own
     * activity. One test replaces it inside its loop.
     */
    private var activity = start()

    /**
     * setup drives the activity through create, start, postCreate, resume and visible, leaving it
     * resumed.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Runs any tasks the click posted before the caller asserts.
        ShadowLooper.idleMainLooper()
    }

    // The drawer slides only as it is drawn, so the test draws it once the slide's time is up.
    private fun settle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Drawing the whole view tree into a 1 by 1 bitmap is enough to make it draw once.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        ShadowLooper.idleMainLooper()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the following start; it
     * is null when nothing was started.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity

    private fun clickDialog(which: Int) {
        // The AppCompat dialog is tried first, falling back to a cast to the framework dialog,
        // which fails the test if neither type matches.
        val dialog = ShadowDialog.getLatestDialog()
        (dialog as? androidx.appcompat.app.AlertDialog)?.getButton(which)?.performClick()
            ?: (dialog as android.app.AlertDialog).getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Permissions are granted on the application's shadow, so the activity's later checks find
     * them held.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    @Test
    fun startShowsToolButtons() {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnStopWatch).visibility)
        // The activity is expected to mark this text view selected at start.
        assertTrue(activity.findViewById<TextView>(R.id.ageText).isSelected)
        val banner = activity.findViewById<FrameLayout>(R.id.ad_view_main)
        // Forcing a layout and idling lets work queued on layout run. The banner should then hold
        // one AdView with the banner unit from resources.
        activity.findViewById<View>(R.id.drawer_layout).requestLayout()
        ShadowLooper.idleMainLooper()
        assertEquals(1, banner.childCount)
        assertEquals(activity.getString(R.string.ad_unit_banner), (banner.getChildAt(0) as AdView).adUnitId)
        // The activity must register itself as the shared interstitial callback, which
        // loadInterstitial also uses as its Context.
        assertSame(activity, InterstitialAdManger.getInstance()!!.adCallback)
    }

    @Test
    fun eachToolButtonOpensItsTool() {
        // All four runtime permissions are granted up front, so no button stops at a permission
        // request.
        grant(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)
        // Adding a step counter makes the pedometer button open its tool instead of the no-sensor
        // dialog.
        shadowOf(activity.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        mapOf(
            R.id.btnBmi to BmiCalculation::class, R.id.btnAgeCalculation to BirthdayCalculation::class,
            R.id.btnCurrentLocation to CurrentLocation::class, R.id.btnQrScanner to QRScanner::class,
            R.id.btnCurrencyConversion to CurrencyConversion::class, R.id.btnPedometer to Pedometer::class,
            R.id.btnQrGenerator to QRGenerator::class, R.id.btnPaint to PaintActivity::class,
            R.id.btnSpeedMeter to Speedometer::class, R.id.btnLevel to BubbleLevel::class,
            R.id.btnNotes to NoteMainActivity::class, R.id.btnFlashLight to FlashLight::class,
            R.id.btnPiano to PianoActivity::class, R.id.btnSoundMeter to SoundMeter::class,
            R.id.btnStopWatch to StopWatchMain::class
        ).forEach { (button, tool) ->
            tap(button)
            // opened consumes each tap's intent, so the next button's check sees only its own.
            assertEquals(tool.java.name, opened()?.component?.className)
        }
    }

    @Test
    fun permissionTapAsksAndGrantOpensTool() {
        // Each button and permission pair runs on a new activity that doesn't hold the permission
        // yet.
        listOf(
            Triple(R.id.btnCurrentLocation, ACCESS_FINE_LOCATION, CurrentLocation::class),
            Triple(R.id.btnSoundMeter, RECORD_AUDIO, SoundMeter::class),
            Triple(R.id.btnQrGenerator, WRITE_EXTERNAL_STORAGE, QRGenerator::class),
            Triple(R.id.btnFlashLight, CAMERA, FlashLight::class)
        ).forEach { (button, permission, tool) ->
            activity = start()
            tap(button)
            // Robolectric records the permission request as a started intent with this action.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", opened().action)
            val request = shadowOf(activity).lastRequestedPermission
            // Only the tool's own permission may be requested.
            assertArrayEquals(arrayOf(permission), request.requestedPermissions)
            // Passing a grant back through the result callback, as the system would, must start
            // the tool.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals(tool.java.name, opened()?.component?.className)
        }
    }

    @Test
    fun denialWithoutRationaleOffersSettings() {
        // RECORD_AUDIO isn't granted in this test, so the tap requests it.
        tap(R.id.btnSoundMeter)
        val request = shadowOf(activity).lastRequestedPermission
        // A denial with no rationale to show is expected to bring up a dialog whose positive
        // button opens this app's details page in Settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        clickDialog(Dialog.BUTTON_POSITIVE)
        val settings = opened()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
    }

    @Test
    fun pedometerWithoutStepCounterShowsDialog() {
        // No step counter is added here, so the activity shows a dialog instead of opening the
        // tool.
        tap(R.id.btnPedometer)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog must not close on back or an outside touch, only through its button.
        assertFalse(shadowOf(dialog).isCancelable)
        clickDialog(Dialog.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        // Confirming the dialog closes it and starts nothing.
        assertNull(opened())
    }

    @Test
    fun currentLocationWithoutNetworkShowsError() {
        grant(ACCESS_FINE_LOCATION)
        // Every network is marked disconnected, so the activity's connectivity check fails.
        activity.getSystemService(ConnectivityManager::class.java).allNetworkInfo.forEach {
            shadowOf(it).setConnectionStatus(NetworkInfo.State.DISCONNECTED)
        }
        tap(R.id.btnCurrentLocation)
        assertEquals("You have no Internet connection.", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message)
        clickDialog(Dialog.BUTTON_NEGATIVE)
        // The negative button is expected to open wireless settings.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, opened().action)
    }

    @Test
    fun drawerItemsShareAndOpenPages() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        activity.findViewById<View>(R.id.openDrawer).performClick()
        settle()
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Items are passed straight to the listener rather than tapped in the menu.
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_gallery1))
        val chooser = opened()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the plain-text share intent, whose subject must be the app name.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", share.type)
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
        // After the slide has run, selecting an item is expected to have closed the drawer.
        settle()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        // Each of these three items asks through a dialog before opening a view intent on its
        // page.
        mapOf(
            R.id.nav_home1 to "https://sites.google.com/view/sample-developer/home",
            R.id.nav_more to "https://play.google.com/store/apps/developer?id=Sample+Developer",
            R.id.nav_rate to "https://play.google.com/store/apps/details?id=com.mirezo.smarttool.utilities.toolbox"
        ).forEach { (item, url) ->
            activity.onNavigationItemSelected(menu.findItem(item))
            clickDialog(Dialog.BUTTON_POSITIVE)
            val page = opened()
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals(url, page.dataString)
        }
    }

    @Test
    fun backAsksBeforeExit() {
        // Back on this screen shows an exit dialog instead of finishing at once. The negative
        // button keeps the activity, and the positive one finishes it.
        activity.onBackPressed()
        clickDialog(Dialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        clickDialog(Dialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
