/*
 * The app's start on this machine (not a test): build/start.sh runs this under Robolectric, the
 * stand-in for the device. It starts the real MainActivity and CameraService, attaches one
 * stand-in camera per JPEG in -Dstart.jpegs (face, eyer, eyel in that order), writes a PNG of each
 * of the four pages to target/page-<n>.png, prints each page's visible texts, then keeps the
 * app (and its HTTP server) running for -Dstart.seconds.
 */
package com.alnezo.standin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alnezo.AppState
import com.alnezo.CameraService
import com.alnezo.MainActivity
import com.alnezo.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun texts(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString().replace("\n", " | ")
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val jpegs = System.getProperty("start.jpegs", "").split(',').filter { it.isNotBlank() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        Robolectric.buildService(CameraService::class.java, Intent("com.alnezo.SERVICE_START"))
            .create().startCommand(0, 1)
        jpegs.take(3).forEachIndexed { i, path ->
            StandInCamera(AppState.expectedNameFor(i), File(path).readBytes()).attach(activity, withPermission = false)
        }
        runFor(if (jpegs.isEmpty()) 1500 else 8000)
        if (jpegs.isNotEmpty()) activity.findViewById<View>(R.id.btnPreview).performClick()
        runFor(500)

        val navs = listOf(R.id.navHome, R.id.navLogs, R.id.navSettings, R.id.navAbout)
        navs.forEachIndexed { i, nav ->
            activity.findViewById<View>(nav).performClick()
            runFor(500)
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/page-$i.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val page = activity.supportFragmentManager.findFragmentByTag("f$i")!!.requireView()
            val shown = mutableListOf<String>()
            texts(page, shown)
            println("=== page $i (target/page-$i.png) ===")
            shown.forEach { println("  $it") }
        }
        activity.findViewById<View>(R.id.navHome).performClick()
        println("Running ${seconds}s; inside this namespace: nsenter -t ${ProcessHandle.current().pid()} -n curl http://127.0.0.1:${AppState.HTTP_PORT}/")
        runFor(seconds * 1000)
    }
}
