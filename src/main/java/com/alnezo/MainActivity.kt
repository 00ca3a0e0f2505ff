/*
 * Hosts the app's single screen: a four-page ViewPager2 switched only through a custom bottom bar,
 * and on creation it starts the camera foreground service and asks for permissions.
 * attachBaseContext and onCreate both call AppState.applyTheme before the framework builds views,
 * and the base context is wrapped by LocaleHelper so resources follow its locale. When the
 * permission result arrives with the camera granted, the first external Camera2 device is opened
 * and closed, the service is started again and CameraEngine rescans devices. Progress and each
 * permission outcome are written to the shared AppState log.
 */
package com.alnezo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code for the one permission request this activity makes in
         * requestAllPermissions.
         */
        const val PERM_REQ = 100
    }

    private lateinit var viewPager: ViewPager2

    /**
     * Runs before onCreate, so every resource lookup of this activity goes through the context
     * LocaleHelper returns.
     */
    override fun attachBaseContext(newBase: Context) {
        AppState.applyTheme(newBase)
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView so any theme it sets is in place when
        // the layout inflates.
        AppState.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AppState.appendLog("=== Neko Face Tracker started ===")
        AppState.appendLog("Build: SDK=${Build.VERSION.SDK_INT} ${Build.MODEL}")

        // Initialised before the permission request below, since the grant path calls
        // CameraEngine.scanAttachedDevices.
        CameraEngine.init(this)

        viewPager = findViewById(R.id.viewPager)
        viewPager.isUserInputEnabled = false  // disable swipe — use bottom nav only
        // Page order must match the indices passed to select in setupBottomNav: 0 home, 1 logs, 2
        // settings, any other index about.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 4
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> HomeFragment()
                1 -> LogsFragment()
                2 -> SettingsFragment()
                else -> AboutFragment()
            }
        }
        // With four pages, every page is within three of every other, so all four fragments stay
        // alive and keep their state across tab switches.
        viewPager.offscreenPageLimit = 3

        setupBottomNav()
        // Started before permissions are known; onRequestPermissionsResult starts it a second time
        // once the camera permission is granted.
        startCameraService()
        requestAllPermissions()
    }

    private fun startCameraService() {
        val svc = Intent(this, CameraService::class.java).apply {
            action = "com.alnezo.SERVICE_START"
        }
        // A service started this way must call startForeground shortly afterwards or the system
        // stops it.
        startForegroundService(svc)
    }

    private fun setupBottomNav() {
        val navHome     = findViewById<LinearLayout>(R.id.navHome)
        val navLogs     = findViewById<LinearLayout>(R.id.navLogs)
        val navSettings = findViewById<LinearLayout>(R.id.navSettings)
        val navAbout    = findViewById<LinearLayout>(R.id.navAbout)

        val navIcons  = arrayOf(
            findViewById<TextView>(R.id.navHomeIcon),
            findViewById<TextView>(R.id.navLogsIcon),
            findViewById<TextView>(R.id.navSettingsIcon),
            findViewById<TextView>(R.id.navAboutIcon)
        )
        val navLabels = arrayOf(
            findViewById<TextView>(R.id.navHomeLabel),
            findViewById<TextView>(R.id.navLogsLabel),
            findViewById<TextView>(R.id.navSettingsLabel),
            findViewById<TextView>(R.id.navAboutLabel)
        )

        // Switches page without animation and restyles the bar: the chosen index gets a filled
        // dot, purple icon and bold purple label, every other index an empty dot and grey normal
        // text. Position i in navIcons and navLabels must match pager position i.
        fun select(idx: Int) {
            viewPager.setCurrentItem(idx, false)
            navIcons.forEachIndexed { i, tv ->
                if (i == idx) {
                    tv.text = "●"
                    tv.setTextColor(0xFF7C3AED.toInt())
                    navLabels[i].setTextColor(0xFF7C3AED.toInt())
                    navLabels[i].setTypeface(null, Typeface.BOLD)
                } else {
                    tv.text = "○"
                    tv.setTextColor(0xFF9CA3AF.toInt())
                    navLabels[i].setTextColor(0xFF9CA3AF.toInt())
                    navLabels[i].setTypeface(null, Typeface.NORMAL)
                }
            }
        }

        navHome.setOnClickListener     { select(0) }
        navLogs.setOnClickListener     { select(1) }
        navSettings.setOnClickListener { select(2) }
        navAbout.setOnClickListener    { select(3) }

        // Selects Home at start so the bar's styling matches the pager's first page.
        select(0)
    }

    private fun requestAllPermissions() {
        val perms = mutableListOf<String>()
        // Only permissions not yet granted are collected; POST_NOTIFICATIONS exists from API 33,
        // so it is checked only there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) perms += Manifest.permission.CAMERA
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) perms += Manifest.permission.POST_NOTIFICATIONS
        // These two strings are added on every call without a grant check, so the request list is
        // never empty.
        perms += "horizonos.permission.USB_CAMERA"
        perms += "horizonos.permission.HEADSET_CAMERA"
        AppState.appendLog("Requesting: ${perms.joinToString()}")
        ActivityCompat.requestPermissions(this, perms.toTypedArray(), PERM_REQ)
    }

    /**
     * results can be shorter than perms (empty when the request is interrupted), so getOrElse
     * substitutes -1, which logs as DENIED.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        perms.forEachIndexed { i, p ->
            val ok = results.getOrElse(i) { -1 } == PackageManager.PERMISSION_GRANTED
            AppState.appendLog("  $p: ${if (ok) "GRANTED" else "DENIED"}")
        }
        // The camera grant is re-read from the system rather than taken from results, so the
        // branch follows the real state even if CAMERA was not in this request.
        val cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        if (cameraGranted) {
            AppState.appendLog("CAMERA OK — proceeding")
            triggerQuestCameraDialog()
            startCameraService()
            CameraEngine.scanAttachedDevices()
        } else {
            AppState.appendLog("CAMERA DENIED — UVC will not work")
        }
    }

    /**
     * Looks for a camera reporting LENS_FACING_EXTERNAL and opens only the first one found;
     * nothing is captured, and the device is closed as soon as it opens, disconnects or errors.
     * With no external camera only the list is logged.
     */
    private fun triggerQuestCameraDialog() {
        try {
            val cm  = getSystemService(CAMERA_SERVICE) as CameraManager
            val ids = cm.cameraIdList
            AppState.appendLog("Camera2: found ${ids.size} camera(s)")
            val externalIds = ids.filter { id ->
                try {
                    val chars  = cm.getCameraCharacteristics(id)
                    val facing = chars.get(CameraCharacteristics.LENS_FACING)
                    val isExt  = facing == CameraCharacteristics.LENS_FACING_EXTERNAL
                    AppState.appendLog("  cam $id: facing=$facing external=$isExt")
                    isExt
                } catch (_: Exception) { false }
            }
            if (externalIds.isNotEmpty()) {
                AppState.appendLog("Opening external cam ${externalIds[0]}...")
                // The open callbacks are delivered on the main thread.
                val handler = Handler(Looper.getMainLooper())
                cm.openCamera(externalIds[0], object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice)       { camera.close() }
                    override fun onDisconnected(camera: CameraDevice) { camera.close() }
                    override fun onError(camera: CameraDevice, error: Int) {
                        AppState.appendLog("Camera2 err=$error"); camera.close()
                    }
                }, handler)
            }
        } catch (e: Exception) {
            // Failures from the camera list or openCamera, such as a SecurityException, are only
            // logged.
            AppState.appendLog("Camera2 trigger: ${e.message}")
        }
    }

    /**
     * Lets other code rebuild the activity; attachBaseContext and onCreate then apply the theme
     * and locale wrapping again.
     */
    fun recreateForConfigChange() = recreate()
}
