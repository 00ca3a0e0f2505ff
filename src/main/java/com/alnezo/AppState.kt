/*
 * Keeps process-wide state for up to three USB camera slots, maps each camera's advertised name to
 * a slot, and stores small settings in one SharedPreferences file. Capture code writes frames into
 * a CamSlot, holding its frameLock and signalling frameAvailable, while readers wait on that
 * condition. Slot and log changes reach listeners synchronously through notifySlotChanged and
 * notifyLogChanged. The log is a capped StringBuilder guarded by its own monitor.
 */
package com.alnezo

import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import androidx.appcompat.app.AppCompatDelegate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * Singleton holding shared app state: the per-slot USB handles, the latest
 * frame bytes, the device→slot map, the log buffer, and a few small prefs
 * (mDNS name, theme, language, LED duty, slot enable).
 *
 * Listeners registered via [addSlotListener] / [addLogListener] are called
 * on the thread that triggers the notification.
 */
object AppState {

    // ── USB device identification ───────────────────────────────────────
    const val ETVR_VID = 0x303A
    const val ETVR_PID = 0x8000

    // ── Tunables ────────────────────────────────────────────────────────
    const val MAX_CAMERAS = 3
    const val HTTP_PORT = 8080
    const val DEFAULT_MDNS = "nekoface"

    // ── Camera slots ────────────────────────────────────────────────────
    /** Camera slot indices. */
    const val SLOT_FACE = 0
    const val SLOT_EYE_R = 1
    const val SLOT_EYE_L = 2

    /**
     * Expected advertised name per slot.
     * Empty for an unknown slot index.
     */
    fun expectedNameFor(slot: Int): String = when (slot) {
        // These names contain underscores, yet slotForName still maps them back, because
        // normalizing strips the underscore: "face_tracker" becomes "facetracker", which is
        // SLOT_FACE.
        SLOT_FACE -> "face_tracker"
        SLOT_EYE_R -> "eyer_tracker"
        SLOT_EYE_L -> "eyel_tracker"
        else -> ""
    }

    /**
     * Normalize an advertised name for matching:
     *   "Mono Tracker" → "monotracker"
     *   "monotracker"  → "monotracker"
     *   null / ""      → ""
     */
    private val nonNameChars = Regex("[^a-z0-9]")
    /**
     * Trimming and lowercasing must come before the regex, which keeps only a-z and 0-9; on "Eye_R
     * Tracker" the steps give "eye_r tracker" and then "eyertracker". Without lowercasing, every
     * capital letter would be removed. Non-ASCII letters are always removed.
     */
    private fun normalizeName(name: String?): String =
        name?.trim()?.lowercase()?.replace(nonNameChars, "") ?: ""

    /**
     * Reverse-map an advertised name back to its slot index, or -1 if it
     * doesn't match any expected.
     */
    fun slotForName(name: String?): Int {
        val norm = normalizeName(name)
        // Any name that normalizes to something else, including null or empty, yields -1, so
        // callers must check for it before indexing slots.
        return when (norm) {
            "facetracker" -> SLOT_FACE
            "eyertracker" -> SLOT_EYE_R
            "eyeltracker" -> SLOT_EYE_L
            else -> -1
        }
    }

    /**
     * One slot of camera stream state. Frame data and stats are `@Volatile`
     * so writes from a capture thread are visible to readers on other threads.
     */
    data class CamSlot(
        val idx: Int,
        var device: UsbDevice? = null,
        var connection: UsbDeviceConnection? = null,
        var commandEndpoint: UsbEndpoint? = null,
        var captureJob: ScheduledFuture<*>? = null,

        // Latest frame.
        @Volatile var frameBytes: ByteArray? = null,
        @Volatile var lastBitmap: Bitmap? = null,

        @Volatile var frameCount: Int = 0,
        @Volatile var fps: Float = 0f,
        @Volatile var readyAtMs: Long = 0L,

        // FPS sampling bookkeeping.
        var fpsWindowCount: Int = 0,
        var fpsWindowStartMs: Long = 0L,

        /** Lock for frame access. */
        val frameLock: ReentrantLock = ReentrantLock()
    ) {
        /** Condition on [frameLock] for waiting on a new frame. */
        val frameAvailable: Condition = frameLock.newCondition()
    }

    /**
     * Each CamSlot is built with idx equal to its array position, so slots[SLOT_EYE_L].idx == 2.
     */
    val slots = Array(MAX_CAMERAS) { CamSlot(it) }

    /** Maps USB devices to slot indices. */
    val deviceToSlot = ConcurrentHashMap<Int, Int>()

    // ── Log buffer ──────────────────────────────────────────────────────
    val logs = StringBuilder()
    /**
     * This cap counts characters, not lines; appendLog trims the oldest text to stay under it.
     */
    private const val MAX_LOG_CHARS = 32_000
    /** One formatter per thread, since SimpleDateFormat is not thread-safe. */
    private val logTimeFormat: ThreadLocal<SimpleDateFormat> =
        object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue() = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        }

    /** Listener channels. */
    private val slotListeners = CopyOnWriteArrayList<SlotListener>()
    /**
     * Copy-on-write lists let add or remove run on one thread while notify iterates on another.
     * Each notify loop walks a snapshot, so a listener removed mid-loop can still receive that
     * round.
     */
    private val logListeners = CopyOnWriteArrayList<LogListener>()

    fun interface SlotListener { fun onSlotChanged(idx: Int) }
    fun interface LogListener  { fun onLogChanged() }

    fun addSlotListener(l: SlotListener) { slotListeners.add(l) }

    fun removeSlotListener(l: SlotListener) { slotListeners.remove(l) }

    /**
     * Listeners run one after another on the caller's thread. If one throws, the loop stops and
     * the exception reaches the caller.
     */
    fun notifySlotChanged(idx: Int) { for (l in slotListeners) l.onSlotChanged(idx) }

    fun addLogListener(l: LogListener) { logListeners.add(l) }

    fun removeLogListener(l: LogListener) { logListeners.remove(l) }

    fun notifyLogChanged() { for (l in logListeners) l.onLogChanged() }

    // ── mDNS name pref ──────────────────────────────────────────────────
    const val PREFS = "neko_prefs"
    const val KEY_MDNS = "mdns_name"

    /**
     * The elvis fallback only covers the nullable return type; an unset key already yields
     * DEFAULT_MDNS.
     */
    fun getMdnsName(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MDNS, DEFAULT_MDNS) ?: DEFAULT_MDNS

    fun setMdnsName(ctx: Context, name: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MDNS, name).apply()
    }

    // ── Theme ───────────────────────────────────────────────────────────
    const val KEY_THEME = "theme"

    /** Apply the stored theme. */
    fun applyTheme(ctx: Context) {
        val theme = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_THEME, "light") ?: "light"
        // Only the exact string "dark" selects night mode. Any other stored value, including
        // unknown ones, gives light mode.
        AppCompatDelegate.setDefaultNightMode(
            if (theme == "dark") AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
    }

    fun getTheme(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_THEME, "light") ?: "light"

    fun setTheme(ctx: Context, theme: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_THEME, theme).apply()
        // apply() updates the in-memory preferences at once and writes to disk later, so the read
        // inside applyTheme already sees the new theme.
        applyTheme(ctx)
    }

    // ── Language ────────────────────────────────────────────────────────
    const val KEY_LANG = "lang"

    fun getLang(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANG, "en") ?: "en"

    fun setLang(ctx: Context, lang: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, lang).apply()
    }


    // ── LED duty ────────────────────────────────────────────────────────
    /** Per-camera LED duty (0..100). Persisted to prefs. */
    private const val KEY_LED_DUTY_PREFIX = "led_duty_"

    /**
     * Returns 50 for a slot that was never set. Stored values are always within 0..100 because
     * setLedDuty clamps them.
     */
    fun getLedDuty(ctx: Context, slot: Int): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_LED_DUTY_PREFIX + slot, 50)

    fun setLedDuty(ctx: Context, slot: Int, duty: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_LED_DUTY_PREFIX + slot, duty.coerceIn(0, 100)).apply()
    }

    // ── Per-slot enable toggle ──────────────────────────────────────────
    /**
     * Per-camera enable/disable, persisted to prefs.
     * Default: true.
     */
    private const val KEY_SLOT_ENABLED_PREFIX = "slot_enabled_"

    /**
     * A slot stays enabled until it is explicitly set to false.
     */
    fun isSlotEnabled(ctx: Context, slot: Int): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SLOT_ENABLED_PREFIX + slot, true)

    fun setSlotEnabled(ctx: Context, slot: Int, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SLOT_ENABLED_PREFIX + slot, enabled).apply()
    }

    // ── Log helpers ─────────────────────────────────────────────────────

    fun logSnapshot(): String = synchronized(logs) { logs.toString() }

    /** Append a timestamped line to the log buffer. Safe to call from any thread. */
    fun appendLog(msg: String) {
        // initialValue never returns null, so the placeholder timestamp is only a type-level
        // fallback.
        val ts = logTimeFormat.get()?.format(Date()) ?: "--:--:--.---"
        // logSnapshot locks the same monitor, so a reader never sees a half-appended or
        // half-trimmed buffer.
        synchronized(logs) {
            logs.append('[').append(ts).append("] ").append(msg).append('\n')
            if (logs.length > MAX_LOG_CHARS) {
                // Worked case: if the buffer reaches 32,050 chars, the first 50 are dropped,
                // leaving exactly MAX_LOG_CHARS, and the next step removes the rest of the cut
                // line, so the length ends at or below the cap.
                logs.delete(0, logs.length - MAX_LOG_CHARS)
                // Trim to the next newline so we never start mid-line.
                val nl = logs.indexOf('\n')
                // If the remaining text has no newline, for example after one very long message,
                // nothing more is removed and the buffer starts mid-message.
                if (nl >= 0) logs.delete(0, nl + 1)
            }
        }
        // This runs after the lock is released, so listener code does not block other threads'
        // appends while it runs.
        notifyLogChanged()
    }
}
