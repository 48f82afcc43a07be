/*
 * Serves as the app's home screen: a grid of tool buttons, a side navigation drawer, a bottom
 * adaptive banner ad and exit, share, rate and policy dialogs. A tap in onClick records the chosen
 * tool as a number in counter, first passing through a runtime-permission, network or sensor check
 * where one applies. It then either calls gotoNext directly or asks InterstitialAdManger to show
 * an ad, in which case gotoNext runs later from onAdClosed. gotoNext turns counter into an
 * activity launch and reloads the interstitial. Permission results arrive in
 * onRequestPermissionsResult, which sets counter itself and continues the same path.
 */
package com.mirezo.smarttool.utilities.toolbox

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.mirezo.smarttool.utilities.toolbox.admob.InterstitialAdManger
import com.mirezo.smarttool.utilities.toolbox.view.CurrentLocation
import com.mirezo.smarttool.utilities.toolbox.view.FlashLight
import com.mirezo.smarttool.utilities.toolbox.view.Pedometer
import com.mirezo.smarttool.utilities.toolbox.view.PianoActivity
import com.mirezo.smarttool.utilities.toolbox.view.QRGenerator
import com.mirezo.smarttool.utilities.toolbox.view.bmi.BmiCalculation
import com.mirezo.smarttool.utilities.toolbox.view.currency.CurrencyConversion
import com.mirezo.smarttool.utilities.toolbox.view.level.BubbleLevel
import com.mirezo.smarttool.utilities.toolbox.view.notes.NoteMainActivity
import com.mirezo.smarttool.utilities.toolbox.view.paint.PaintActivity
import com.mirezo.smarttool.utilities.toolbox.view.scanner.QRScanner
import com.mirezo.smarttool.utilities.toolbox.view.soundmeter.SoundMeter
import com.mirezo.smarttool.utilities.toolbox.view.stopwatch.StopWatchMain

import org.jetbrains.anko.startActivity

/**
 * Implements AdCallBack so InterstitialAdManger can hand control back through onAdClosed, and the
 * drawer listener so menu taps reach onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), InterstitialAdManger.AdCallBack, NavigationView.OnNavigationItemSelectedListener {
    //NavigationDrawer
    var drawerLayout: DrawerLayout? = null
    /**
     * Created in onCreate and attached to drawerLayout so that opening and closing the drawer
     * updates the toggle's state.
     */
    var toggle: ActionBarDrawerToggle? = null
    /**
     * onCreate registers this activity as its item listener, so onNavigationItemSelected receives
     * every drawer menu tap.
     */
    var navigationView: NavigationView? = null

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var adView: AdView
    /**
     * Guards loadBanner so it runs once, even though the global layout listener fires on every
     * layout pass of the ad container.
     */
    private var initialLayoutComplete = false
    /**
     * Holds the tool chosen by the last button tap or granted permission; gotoNext reads it later,
     * possibly after an ad closes, so it must be set before showInterstitial or gotoNext is
     * called. The values 2 to 16 map to tools, and any other value launches nothing.
     */
    private var counter = 0
    /**
     * Request codes let onRequestPermissionsResult tell the four permission requests apart; camera
     * is 127 and storage is 128.
     */
    private val REQUEST_CAMERA_CODE  = 127
    private val REQUEST_STORAGE_CODE  = REQUEST_CAMERA_CODE + 1
    /**
     * Location is 123 and audio is 124, so no two of the four codes collide.
     */
    private val REQUEST_LOCATION_CODE  = 123
    private val REQUEST_AUDIO_CODE  = REQUEST_LOCATION_CODE + 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Scroll View
        findViewById<TextView>(R.id.ageText).isSelected = true
        // If the layout gives these labels marquee ellipsizing, the selected state is what lets
        // the long text scroll.
        findViewById<TextView>(R.id.currencyText).isSelected = true
        findViewById<TextView>(R.id.qrgText).isSelected = true
        findViewById<TextView>(R.id.qrsText).isSelected = true
        findViewById<TextView>(R.id.levelText).isSelected = true
        findViewById<TextView>(R.id.soundText).isSelected = true
        findViewById<TextView>(R.id.meterText).isSelected = true
        // Navigation Drawer
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        // The two string resources are the accessibility descriptions announced when the drawer
        // opens or closes.
        toggle = ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close)

        drawerLayout!!.setDrawerListener(toggle)
        // Aligns the toggle's indicator with the drawer's current open or closed state.
        toggle!!.syncState()
        navigationView!!.setNavigationItemSelectedListener(this)

        // The banner view is created here but added to its container only in loadBanner, once the
        // container has been laid out and has a measured width.
        adView = AdView(this)
        findViewById<FrameLayout>(R.id.ad_view_main).apply{
            // Waits for a layout pass because adSize reads the container's width, which is still 0
            // before the first layout.
            this.viewTreeObserver.addOnGlobalLayoutListener {
                if (!initialLayoutComplete) {
                    initialLayoutComplete = true
                    loadBanner()
                }
            }
        }
        // The custom menu image opens the drawer directly instead of going through the toggle.
        findViewById<ImageView>(R.id.openDrawer).setOnClickListener {
            drawerLayout!!.open()
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // Falls back to the default up handling when the navigation controller cannot navigate up.
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }
    /**
     * Handles every tool button. Each branch sets counter and either launches the tool now through
     * gotoNext or shows an interstitial first, so the launch waits for onAdClosed. Tools that need
     * a permission request it instead, and the rest of that flow continues in
     * onRequestPermissionsResult.
     */
    fun onClick(view: View) {
        when(view.id){
        R.id.btnBmi -> {
            counter =2
            gotoNext()
        }
        R.id.btnAgeCalculation -> {
            counter =3
            // No gotoNext here; the launch of tool 3 depends on onAdClosed being called.
            InterstitialAdManger.getInstance()!!.showInterstitial(this)
        }
        R.id.btnCurrentLocation -> {
            // Location access is checked first, then connectivity, so a user without permission is
            // never told about the network before granting it.
            if (!checkPermission()){
                requestPermission()
            } else if (!isConnectingToInternet()) {
                internetConnection()
            } else {
                counter =4
                gotoNext()
            }
        }
        R.id.btnQrScanner -> {
            counter = 5
            gotoNext()
        }
        R.id.btnCurrencyConversion -> {
            counter = 6
            gotoNext()
        }
        R.id.btnPedometer -> {
            // Requires a step counter sensor; without one a dialog is shown and counter keeps its
            // previous value.
            if (hasStepSensor()) {
                counter =7
                InterstitialAdManger.getInstance()!!.showInterstitial(this)
            }else
            {
                noSensorDialog()
            }
        }
        R.id.btnQrGenerator -> {
            // Launches the generator only when write storage permission is already granted;
            // otherwise onRequestPermissionsResult takes over with REQUEST_STORAGE_CODE.
            if (checkPermissionForStorage()){
                counter = 8
                gotoNext()
            }
            else requestPermissionForStorage()
        }
        R.id.btnPaint -> {
            counter = 9
            InterstitialAdManger.getInstance()!!.showInterstitial(this)
        }
        R.id.btnSpeedMeter -> {
            counter = 10
            InterstitialAdManger.getInstance()!!.showInterstitial(this)
        }
        R.id.btnLevel -> {
            counter   = 11
            gotoNext()
        }
        R.id.btnNotes -> {
            counter = 12
            gotoNext()
        }
        R.id.btnFlashLight -> {
            // Camera permission gates the flashlight; a later grant sets counter to 13 in
            // onRequestPermissionsResult.
            if (checkPermissionForCamera()){
            counter = 13
            gotoNext()
            }
            else requestPermissionForCamera()
        }
        R.id.btnPiano -> {
            counter = 14
            InterstitialAdManger.getInstance()!!.showInterstitial(this)
        }
        R.id.btnSoundMeter -> {
            // Audio recording permission gates the sound meter; a later grant sets counter to 15
            // in onRequestPermissionsResult.
            if (!checkPermissionForAudio()){
                requestPermissionForAudio()
            }
            else
            {
                counter = 15
                gotoNext()
            }
        }
        R.id.btnStopWatch -> {
            counter = 16
            gotoNext()
        }
      }
    }
    /* Step Sensor */
    private fun hasStepSensor(): Boolean =
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
    /*No Sensor Dialog */
    private fun noSensorDialog() {
        // Not cancelable, so only OK closes the dialog.
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Device has no Step counter sensor!")
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.setTitle("Oops..!!!")
        dialog.show()
    }
    /**
     * Starts the activity matching counter, then asks the ad manager to load the next interstitial
     * so one can be ready for the next tap. For example, btnPaint sets counter to 9 and shows an
     * ad, and when onAdClosed fires this starts PaintActivity. counter is not reset, so each later
     * call relaunches the same tool.
     */
    private fun gotoNext() {
        when (counter) {
            2 -> startActivity<BmiCalculation>()
            3 -> startActivity<BirthdayCalculation>()
            4 -> startActivity<CurrentLocation>()
            5 -> startActivity<QRScanner>()
            6 -> startActivity<CurrencyConversion>()
            7 -> startActivity<Pedometer>()
            8 -> startActivity<QRGenerator>()
            9 -> startActivity<PaintActivity>()
            10 -> startActivity<Speedometer>()
            11 -> startActivity<BubbleLevel>()
            12 -> startActivity<NoteMainActivity>()
            13 -> startActivity<FlashLight>()
            14 -> startActivity<PianoActivity>()
            15 -> startActivity<SoundMeter>()
            16 -> startActivity<StopWatchMain>()
        }
        // Runs even when counter matches no branch and nothing was launched.
        InterstitialAdManger.getInstance()!!.loadInterstitial()
    }
    /**
     * Called by InterstitialAdManger through the callback set in onResume; it continues the launch
     * that was deferred when the ad was shown.
     */
    override fun onAdClosed() {
        gotoNext()
    }
    /**
     * Pauses the banner while the activity is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        adView.pause()
    }
    override fun onResume() {
        // The callback is re-registered on every resume, so this activity becomes the ad manager's
        // receiver again after returning from any tool screen.
        adView.resume()
        super.onResume()
        InterstitialAdManger.getInstance()!!.adCallback = this
        InterstitialAdManger.getInstance()!!.loadInterstitial()
    }
    override fun onDestroy() {
        super.onDestroy()
        adView.destroy()
    }


    /* InternetDialog */
    private fun internetConnection() {
        // Uses the framework dialog builder rather than the AppCompat one used elsewhere; Cancel
        // is the positive button and Enable the negative.
        val builder = android.app.AlertDialog.Builder(this)
        builder.setMessage("You have no Internet connection.")
                .setCancelable(false)
                .setPositiveButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
                .setNegativeButton("Enable") { dialog, _ ->
                    val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    // Opens the system wireless settings so the user can turn on a connection,
                    // then closes the dialog.
                    startActivity(intent)
                    dialog.dismiss()
                }
        val dialog = builder.create()
        dialog.setTitle("Error")
        dialog.show()
    }
    /* Check Internet Connection*/
    private fun isConnectingToInternet(): Boolean {
        // Returns true as soon as any listed network reports CONNECTED and false if none does or
        // the list is empty.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (network in connectivityManager.allNetworkInfo) {
            if (network.state == NetworkInfo.State.CONNECTED) return true
        }
        return false
    }
    // Navigation Drawer functions..!
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Each menu branch catches and prints any exception, so a failed share or dialog never
        // stops the drawer from closing below.
        when (item.itemId){
            R.id.nav_gallery1 ->{
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    // resources is non-null in a running activity, so the safe call always yields
                    // the app name as the subject.
                    intent.putExtra(Intent.EXTRA_SUBJECT,  resources?.getString(R.string.app_name))
                    // The shared body text is empty; only the subject carries content.
                    intent.putExtra(Intent.EXTRA_TEXT, "")
                    startActivity(Intent.createChooser(intent, "Share Using"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.nav_home1 ->{
                try {
                    val builder = AlertDialog.Builder(this)
                    builder.setCancelable(false)
                    builder.setTitle("Privacy Policy")
                    builder.setMessage("Do you want to go to the Privacy Policy?")
                    // The Yes button opens the policy page through newOpenWebUrl; No only closes
                    // the dialog.
                    builder.setPositiveButton("Yes") { _, _ ->
                        newOpenWebUrl("https://sites.google.com/view/sample-developer/home")
                    }
                    builder.setNegativeButton("No") { _, _ -> }
                    val dialog = builder.create()
                    dialog.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.nav_more ->{
                try {
                    val builder = AlertDialog.Builder(this)
                    builder.setCancelable(false)
                    builder.setTitle("More Application")
                    builder.setPositiveButton("Play Store") { _, _ ->
                        newOpenWebUrl("https://play.google.com/store/apps/developer?id=Sample+Developer")
                    }
                    builder.setNegativeButton("No") { _, _ -> }
                    val dialog = builder.create()
                    dialog.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.nav_rate ->{
                try {
                    val builder = AlertDialog.Builder(this)
                    builder.setCancelable(false)
                    builder.setTitle("Rate Our Application")
                    builder.setMessage("Do you want to Rate our App ?")
                    builder.setPositiveButton("Yes") { _, _ ->
                        newOpenWebUrl("https://play.google.com/store/apps/details?id=com.mirezo.smarttool.utilities.toolbox")
                    }
                    builder.setNegativeButton("No") { _, _ -> }
                    val dialog = builder.create()
                    dialog.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Closes the drawer after any menu item, including ones that match no branch, and the
        // method always reports the item as handled.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }
    private fun newOpenWebUrl(inURL: String?) {
        try {
            // If no app can handle the view intent, startActivity throws and the exception is
            // printed rather than crashing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(inURL)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Called once from the layout listener. The view is added to the container before its unit id
     * and size are set, and loadAd is called last.
     */
    private fun loadBanner() {
        val adContainerView = findViewById<FrameLayout>(R.id.ad_view_main)
        adContainerView.addView(adView)
        adView.adUnitId = getString(R.string.ad_unit_banner)
        adView.adSize = adSize
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }
    /**
     * Computes an anchored adaptive banner size from the container width in density-independent
     * pixels, recomputed on each read.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            // The container width is read in pixels and may still be 0 if no layout pass has
            // happened yet.
            var adWidthPixels = findViewById<FrameLayout>(R.id.ad_view_main).width.toFloat()
            // Falls back to the full screen width. For example, a 1080 px wide screen at density
            // 2.75 gives 1080 / 2.75 = 392.7, truncated to 392 dp.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            // The width in dp is passed to the ads library, which returns a height suited to the
            // current orientation.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }
    /**
     * Routes each result by request code. A grant sets the matching counter and continues: camera
     * and audio launch at once, storage shows an interstitial first, and location launches without
     * the internet check that onClick performs.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_CODE) {
            // An empty results array, as when the request is interrupted, is treated as a denial.
            if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                counter =13
                gotoNext()
            } else
            {
                // The try block catches a failure of permissions[0] when the array is empty.
                try {
                    val showRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                    // After a denial, a false rationale result commonly means the user chose not
                    // to be asked again, so only the settings screen can grant access.
                    if (!showRationale) {
                        goToSettings()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        else if (requestCode == REQUEST_STORAGE_CODE) {
            if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                counter = 8
                // Unlike the other grant branches, storage goes through an interstitial, so
                // QRGenerator opens from onAdClosed.
                InterstitialAdManger.getInstance()!!.showInterstitial(this)
            }
            else {
                try {
                    val showRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                    if (!showRationale)                 {
                        goToSettings()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        else if (requestCode == REQUEST_AUDIO_CODE) {
            if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                counter = 15
                gotoNext()
            }
            else {
                try {
                    val showRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                    if (!showRationale)                 {
                        goToSettings()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        else  if (requestCode == REQUEST_LOCATION_CODE) {
            if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                counter =4
                gotoNext()
            } else
            {
                try {
                    val showRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                    if (!showRationale) {
                        goToSettings()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
    /* Check, request and go to settings for GPS Permission */
    private fun checkPermission(): Boolean {
        // Only fine location is checked; coarse location alone counts as not granted.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_CODE)
    }
    private fun checkPermissionForCamera(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
    private fun checkPermissionForStorage(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
    private fun checkPermissionForAudio(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }
    private fun requestPermissionForCamera() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_CODE)
    }
    private fun requestPermissionForStorage() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE_CODE)
    }
    private fun requestPermissionForAudio() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_CODE)
    }
    /**
     * Offers to open this app's system details page, where permissions can be granted by hand.
     */
    private fun goToSettings() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("permission denied, Please Go to Settings and Grant the permission to use this feature.")
        builder.setCancelable(false)
        builder.setPositiveButton( "Enable")
        { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
            // The category and a new-task flag are added to the details-settings intent before it
            // is launched.
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)        }
        builder.setNegativeButton( "Cancel")
        { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.setTitle("Oops..!!!")
        dialog.show()
    }
    /*Exit Dialog */
    override fun onBackPressed() {
        // Back never closes the activity directly; finish runs only when YES is chosen, and NO
        // just cancels the dialog.
        val builder = android.app.AlertDialog.Builder(this)
        builder.setMessage("Do you want to close this app?")
            .setCancelable(false)
            .setPositiveButton("YES") { _, _ -> finish() }
            .setNegativeButton("NO") { dialog: DialogInterface?, _: Int -> dialog!!.cancel() }
        val alert = builder.create()
        alert.setTitle("Exit")
        alert.show()
    }
}
