/*
 * Drives each MainActivity page through its bottom-bar item: Home's LED buttons and preview
 * toggle, Logs copy and clear, and Settings mDNS validation, slot chip, theme and language. It
 * also checks that LocaleHelper returns Thai strings. tearDown stops CameraEngine and
 * MdnsAdvertiser and resets the default night mode, since these outlive a single activity and
 * would carry into the next test.
 */
package com.alnezo

import android.content.ClipboardManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PagesTest {

    /**
     * Built in a field initialiser, so JUnit's fresh instance per test gives each test its own
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()

    @After
    fun tearDown() {
        CameraEngine.shutdown()
        MdnsAdvertiser.stop()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * Waits for the fragment to be resumed, not just created, because the Logs page listens for
     * changes only while resumed.
     */
    private fun open(nav: Int, page: Int): View {
        activity.findViewById<View>(nav).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("f$page")?.isResumed == true }
        return activity.supportFragmentManager.findFragmentByTag("f$page")!!.requireView()
    }

    @Test
    fun homeLedButtonsClampAndPreviewToggles() {
        val home = open(R.id.navHome, 0)
        val ctx = activity
        // From 98, one tap up clamps at 100; one tap down then gives 95, a step of 5.
        AppState.setLedDuty(ctx, 0, 98)
        home.findViewById<View>(R.id.btnLedFaceUp).performClick()
        assertEquals(100, AppState.getLedDuty(ctx, 0))
        assertEquals("100%", home.findViewById<TextView>(R.id.tvLedFaceValue).text)
        home.findViewById<View>(R.id.btnLedFaceDown).performClick()
        assertEquals(95, AppState.getLedDuty(ctx, 0))
        assertEquals("95%", home.findViewById<TextView>(R.id.tvLedFaceValue).text)

        // The preview card starts hidden. Each tap toggles both its visibility and
        // CameraEngine.previewActive.
        val card = home.findViewById<View>(R.id.cardPreview)
        assertEquals(View.GONE, card.visibility)
        home.findViewById<View>(R.id.btnPreview).performClick()
        assertEquals(View.VISIBLE, card.visibility)
        assertTrue(CameraEngine.previewActive)
        home.findViewById<View>(R.id.btnPreview).performClick()
        assertEquals(View.GONE, card.visibility)
        assertFalse(CameraEngine.previewActive)
    }

    @Test
    fun logsCopyAndClear() {
        val logs = open(R.id.navLogs, 1)
        AppState.appendLog("hello log")
        // The log page updates through view.post, so waitUntil has to run the main looper before
        // the text shows the line.
        waitUntil { logs.findViewById<TextView>(R.id.tvLog).text.contains("hello log") }
        logs.findViewById<View>(R.id.btnCopy).performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("hello log"))
        assertEquals("Log copied", ShadowToast.getTextOfLatestToast())
        logs.findViewById<View>(R.id.btnClear).performClick()
        waitUntil { !logs.findViewById<TextView>(R.id.tvLog).text.contains("hello log") }
        assertFalse(AppState.logSnapshot().contains("hello log"))
    }

    @Test
    fun settingsMdnsThemeLanguageAndSlots() {
        val page = open(R.id.navSettings, 2)
        val name = page.findViewById<EditText>(R.id.etMdnsName)
        name.setText("bad name!")
        page.findViewById<View>(R.id.btnApplyMdns).performClick()
        assertEquals(activity.getString(R.string.mdns_invalid), ShadowToast.getTextOfLatestToast())
        // A rejected name leaves the stored nekoface name untouched.
        assertEquals("nekoface", AppState.getMdnsName(activity))

        name.setText("kitty-2")
        // The preview follows each edit before Apply is pressed.
        assertEquals("kitty-2.local", page.findViewById<TextView>(R.id.tvMdnsPreview).text)
        page.findViewById<View>(R.id.btnApplyMdns).performClick()
        assertEquals(activity.getString(R.string.mdns_applied), ShadowToast.getTextOfLatestToast())
        assertEquals("kitty-2", AppState.getMdnsName(activity))

        val chip = page.findViewById<View>(R.id.chipSlot1)
        assertTrue(chip.isSelected)
        // Slot 1 starts enabled. One tap disables it in AppState and deselects the chip.
        chip.performClick()
        assertFalse(AppState.isSlotEnabled(activity, 1))
        assertFalse(chip.isSelected)

        page.findViewById<View>(R.id.chipThemeDark).performClick()
        assertEquals("dark", AppState.getTheme(activity))
        // The dark chip must switch AppCompat's process-wide night mode, which tearDown resets.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun settingsLanguageRestartsInThai() {
        open(R.id.navSettings, 2).findViewById<View>(R.id.chipLangTh).performClick()
        assertEquals("th", AppState.getLang(activity))
        // Changing language recreates the activity, so controller.get() is polled until the new
        // instance shows the Thai tab_home text.
        waitUntil { controller.get().findViewById<TextView>(R.id.navHomeLabel).text == "หน้าหลัก" }
    }

    @Test
    fun localeHelperGivesThaiStrings() {
        val ctx = RuntimeEnvironment.getApplication()
        // The default language gives the English tab_home text. After setLang with "th", a new
        // wrap returns the values-th string.
        assertEquals("Home", LocaleHelper.wrap(ctx).getString(R.string.tab_home))
        AppState.setLang(ctx, "th")
        assertEquals("หน้าหลัก", LocaleHelper.wrap(ctx).getString(R.string.tab_home))
    }
}
