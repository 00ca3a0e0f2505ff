package com.alnezo

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithHomePageAndService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Home", activity.findViewById<TextView>(R.id.navHomeLabel).text)
        val started = shadowOf(activity).nextStartedService
        assertEquals("com.alnezo.SERVICE_START", started.action)
    }
}
