/*
 * Builds MainActivity and checks that it starts CameraService with the SERVICE_START action. It
 * then taps each bottom-bar item in turn, waits for ViewPager2 to reach that page, and checks the
 * page shows its key view. At the end, About's icon is filled and Home's is hollow.
 */
package com.alnezo

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsServiceAndBottomBarSwitchesPages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("com.alnezo.SERVICE_START", shadowOf(activity).nextStartedService.action)
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        val pages = listOf(R.id.navHome to R.id.tvFaceStatus, R.id.navLogs to R.id.tvLog,
            R.id.navSettings to R.id.etMdnsName, R.id.navAbout to null)
        pages.forEachIndexed { i, (nav, id) ->
            activity.findViewById<View>(nav).performClick()
            waitUntil { pager.currentItem == i }
            // FragmentStateAdapter tags each page fragment "f" plus its item id, and with default
            // ids that is the position.
            val page = activity.supportFragmentManager.findFragmentByTag("f$i")!!.requireView()
            if (id != null) assertNotNull(page.findViewById<View>(id))
            else assertNotNull(page.findViewWithTag<TextView>("version"))
        }
        assertEquals("●", activity.findViewById<TextView>(R.id.navAboutIcon).text)
        assertEquals("○", activity.findViewById<TextView>(R.id.navHomeIcon).text)
    }
}
