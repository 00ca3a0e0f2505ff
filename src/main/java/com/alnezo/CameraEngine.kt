/*
 * Finds USB video devices, maps each one to a camera slot by product name, obtains USB permission
 * one device at a time, and streams MJPEG frames into that slot. An attach event passes through
 * handleAttached (debounce and a short stabilize delay), then processAttached, then either the
 * permission queue or queueOpenCamera. Opens run one after another on openExecutor, and
 * doOpenCamera picks either a Java bulk read loop or native bulk/iso capture; both paths end in
 * processFrame, which stores the frame under the slot's lock. Every reader thread polls the shared
 * openingActive counter and pauses while an open or a command write is in progress. releaseSlot
 * and shutdown tear slots down, and init must run before any call that touches usbManager.
 */
package com.alnezo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.withLock

// ═══════════════════════════════════════════════════════════════════════════════
//  CAMERA ENGINE — USB MJPEG capture with per-slot threading
// ═══════════════════════════════════════════════════════════════════════════════

object CameraEngine {

    /**
     * Action of the permission-result broadcast. processNextPermission wraps it in a PendingIntent
     * limited to this app's package.
     */
    const val ACTION_USB_PERMISSION = "com.alnezo.USB_PERMISSION"

    /**
     * lateinit, so any call that reaches usbManager or appCtx before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var usbManager: UsbManager
    private lateinit var appCtx: Context

    /**
     * After the first call, init returns early, so the first Context passed in is the one kept.
     * noteJtagDevice and applySlotEnabled do nothing while this is false.
     */
    @Volatile var initialized = false
    /**
     * processFrame decodes preview bitmaps only while this is true. It is volatile because the UI
     * sets it and reader threads read it.
     */
    @Volatile var previewActive = false

    /**
     * Shared scheduler for attach stabilize timers, permission timeouts, stall recovery, delayed
     * reopen, LED commands and applySlotEnabled work.
     */
    private val executor = Executors.newScheduledThreadPool(5)
    /**
     * A single daemon thread, so queued opens run strictly one at a time and never overlap each
     * other's USB setup.
     */
    private val openExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "open-cam").apply { isDaemon = true }
    }
    /**
     * Slot index to the current frame reader thread. stallRecoverCheck compares by identity
     * against this entry to decide whether a stall report is still current; releaseSlot removes
     * the entry.
     */
    private val readingThreads = ConcurrentHashMap<Int, Thread>()
    private val cdcThreads     = ConcurrentHashMap<Int, Thread>()

    // Permission queue: only one dialog at a time
    private val permQueue    = ConcurrentLinkedQueue<UsbDevice>()
    /**
     * Set from the moment a dialog is requested until a result, the timeout, or one of the skip
     * paths in processNextPermission clears it.
     */
    private val permInFlight = AtomicBoolean(false)
    // Generation counter: bumped per permission request so a timeout from a previous dialog
    // can't clear the current one.
    private val permToken    = AtomicInteger(0)

    // Product names that were granted USB permission
    private val grantedNames = ConcurrentHashMap.newKeySet<String>()

    // Non-zero while a slot is being opened or a command is being written; reader
    // threads yield the USB bus while it is set.
    internal val openingActive = AtomicInteger(0)

    // Debounce duplicate attach events
    private val recentAttach = ConcurrentHashMap<Int, Long>()
    /**
     * A second attach for the same deviceId within this window of the last accepted one is
     * dropped. For example, accepted at t=0, t=1000 ms dropped, t=1600 ms accepted.
     */
    private val ATTACH_DEBOUNCE_MS = 1500L

    // Attach stabilize window: defer real handling so we can observe flicker
    private val pendingAttach = ConcurrentHashMap<String, ScheduledFuture<*>>()
    /**
     * Delay before an accepted attach is actually processed, giving a quick detach time to cancel
     * it.
     */
    private val ATTACH_STABILIZE_MS = 350L

    // Recent detach timestamps by product name
    private val recentDetach = ConcurrentHashMap<String, Long>()

    /**
     * With a 100 ms gap, a slot decodes at most 10 preview bitmaps per second whatever the stream
     * rate.
     */
    private const val PREVIEW_DECODE_INTERVAL_MS = 100L // 10fps preview
    /**
     * UVC frame intervals are in 100 ns units: 166_666 × 100 ns ≈ 16.67 ms, and 10_000_000 /
     * 166_666 = 60 fps in the integer math used after the probe.
     */
    private const val TARGET_FRAME_INTERVAL_60FPS = 166_666
    /**
     * Sleep held on openExecutor after each open, so the next queued open starts at least 2.5 s
     * later.
     */
    private const val OPEN_SETTLE_MS = 2500L
    /**
     * Last preview decode time per slot. It starts at 0, so the first frame after preview is
     * enabled is always decoded.
     */
    private val lastPreviewDecodeMs = LongArray(AppState.MAX_CAMERAS)
    // Consecutive stall recoveries per slot; reset by every delivered frame.
    private val stallRecoveries = IntArray(AppState.MAX_CAMERAS)
    /**
     * Limit on back-to-back stall recoveries that reopen the device; stallRecoverCheck stops
     * reopening once the count reaches it.
     */
    private const val MAX_STALL_RECOVERIES = 3

    /**
     * Keeps the application context, not the caller's, so the stored Context does not pin an
     * Activity.
     */
    fun init(ctx: Context) {
        if (initialized) return
        appCtx = ctx.applicationContext
        usbManager = appCtx.getSystemService(Context.USB_SERVICE) as UsbManager
        initialized = true
    }

    /**
     * All diagnostics, including those from reader and executor threads, go through
     * AppState.appendLog.
     */
    fun log(msg: String) {
        AppState.appendLog(msg)
    }

    // ═════════════════════════════════════════════════════════════════════════════
    //  USB DEVICE HANDLING
    // ═════════════════════════════════════════════════════════════════════════════

    fun isOurDevice(d: UsbDevice): Boolean {
        // Known VID/PID, or any device exposing a Video-class interface
        if (d.vendorId == AppState.ETVR_VID && d.productId == AppState.ETVR_PID) return true
        // Any interface of Video class qualifies, whatever its VID/PID.
        for (i in 0 until d.interfaceCount) {
            if (d.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO) return true
        }
        return false
    }

    /**
     * Returns -1 when productName is null or AppState has no slot for that name. Every caller
     * treats a negative value as "not handled here".
     */
    fun slotForDevice(d: UsbDevice): Int = d.productName?.let { AppState.slotForName(it) } ?: -1

    /**
     * Each match goes through handleAttached, so the debounce applies: scanning within 1500 ms of
     * an accepted attach for the same deviceId does nothing for that device.
     */
    fun scanAttachedDevices() {
        log("--- SCAN ---")
        val all = usbManager.deviceList.values.filter { isOurDevice(it) }
        log("Found ${all.size} device(s)")
        all.forEach { d ->
            log("  ${d.productName} VID=0x${d.vendorId.toString(16)} PID=0x${d.productId.toString(16)}")
            handleAttached(d)
        }
    }

    /**
     * Takes no action on the device itself; it only filters, debounces and schedules
     * processAttached after ATTACH_STABILIZE_MS.
     */
    fun handleAttached(device: UsbDevice) {
        val slot = slotForDevice(device)
        if (slot < 0) return
        // Pending stabilize futures are keyed by product name, so two devices sharing a name
        // cancel each other's pending attach.
        val key = device.productName ?: return

        // Debounce by deviceId as a secondary identity filter, before the cancel below, so a
        // repeat report of the same device keeps its scheduled processing.
        val now = System.currentTimeMillis()
        // deviceIds not seen before read as 0L, so they always pass the debounce.
        val last = recentAttach[device.deviceId] ?: 0L
        if (now - last < ATTACH_DEBOUNCE_MS) return
        recentAttach[device.deviceId] = now

        // Cancel any in-flight stabilize for this name (prior flicker caught up)
        pendingAttach.remove(key)?.cancel(false)

        // Stabilize window: wait for a possibly-follow-up detach before touching the
        // device. A flicker (detach+reattach within ATTACH_STABILIZE_MS) aborts here —
        // no permission dialog, no USB traffic.
        val fut = executor.schedule({
            // Removes its own entry first, so a detach arriving after this point finds nothing to
            // cancel and goes through the normal release path instead.
            pendingAttach.remove(key)
            log("USB+: $key (stable)")
            try { processAttached(device) }
            catch (e: Exception) { log("processAttached error: ${e.message}") }
        }, ATTACH_STABILIZE_MS, TimeUnit.MILLISECONDS)
        // Stored so handleDetached, or a repeat attach of the same name, can cancel it before it
        // fires.
        pendingAttach[key] = fut
    }

    /**
     * Runs on the executor after the stabilize delay. It assigns the device to its slot, then
     * opens it directly or queues it for permission.
     */
    private fun processAttached(device: UsbDevice) {
        // Re-verify device still enumerated. If a flicker slipped through, this check
        // catches the ghost before any USB traffic is sent to it.
        val stillPresent = usbManager.deviceList.values.any { it.deviceId == device.deviceId }
        if (!stillPresent) {
            log("Device ${device.productName} no longer present — skipping")
            return
        }
        val slot = slotForDevice(device)
        // Looked up again because the name-to-slot mapping may have changed during the stabilize
        // delay.
        if (slot < 0) return

        // Clean old slot
        val cur = AppState.slots[slot].device
        if (cur != null) {
            // The same device already owns the slot, so it is not reopened. A different device is
            // released first so its connection and threads do not outlive the switch.
            if (cur.deviceId == device.deviceId) return
            AppState.deviceToSlot.remove(cur.deviceId)
            releaseSlot(slot)
        }

        // The slot is assigned before the enabled check, so a disabled camera still shows as
        // detected.
        AppState.deviceToSlot[device.deviceId] = slot
        AppState.slots[slot].device = device
        AppState.notifySlotChanged(slot)

        // Respect per-camera enable flag
        if (!AppState.isSlotEnabled(appCtx, slot)) {
            log("Slot $slot: ${device.productName} detected but DISABLED in Settings — not opening")
            return
        }

        // Skip permission request if already granted
        if (usbManager.hasPermission(device)) {
            log("Slot $slot: USB perm cached — opening directly")
            queueOpenCamera(device)
            return
        }

        // Queue for permission
        log("Slot $slot queued for USB perm: ${device.productName}")
        // Offered first and then drained, so a dialog already showing leaves this device waiting
        // its turn.
        permQueue.offer(device)
        processNextPermission()
    }

    // permInFlight CAS ensures only one dialog at a time
    private fun processNextPermission() {
        // Only the caller that flips false to true shows a dialog; every other caller returns and
        // relies on the next drain.
        if (!permInFlight.compareAndSet(false, true)) {
            return  // Dialog already active
        }
        // An empty queue clears the flag again so the next offer can start a dialog.
        val d = permQueue.poll() ?: run {
            permInFlight.set(false)
            return
        }

        // Defense: verify the slot still holds a device
        val slotIdx = slotForDevice(d)
        // The skip paths below clear the flag and recurse. Draining continues until a dialog is
        // shown, a direct open is queued, or the queue is empty.
        if (slotIdx < 0 || AppState.slots[slotIdx].device == null) {
            log("Perm queue: ${d.productName} no longer assigned, skipping")
            permInFlight.set(false)
            processNextPermission()
            return
        }

        // Device may have been unplugged while it sat in the queue
        val stillPresent = usbManager.deviceList.values.any { it.deviceId == d.deviceId }
        if (!stillPresent) {
            log("Perm queue: ${d.productName} no longer present, skipping")
            // The device is gone, so the slot assignment made in processAttached is undone and the
            // UI is told.
            AppState.slots[slotIdx].device = null
            AppState.deviceToSlot.remove(d.deviceId)
            AppState.notifySlotChanged(slotIdx)
            permInFlight.set(false)
            processNextPermission()
            return
        }

        // Permission may have been granted while it sat in the queue. Skip the dialog
        // path in that case.
        if (usbManager.hasPermission(d)) {
            log("Perm queue: ${d.productName} now has perm, opening directly")
            permInFlight.set(false)
            queueOpenCamera(d)
            processNextPermission()
            return
        }

        log("Requesting USB perm: ${d.productName} (queue size=${permQueue.size})")
        // From Android 12 a PendingIntent must state its mutability; mutable lets the system add
        // the device and grant extras to the broadcast.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT
        // Uses deviceId as the request code, so each device gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        val pi = PendingIntent.getBroadcast(appCtx, d.deviceId,
            Intent(ACTION_USB_PERMISSION).setPackage(appCtx.packageName), flags)

        // Backup: if user doesn't respond in 60s, unblock the queue
        val token = permToken.incrementAndGet()
        usbManager.requestPermission(d, pi)
        // If no result arrives, this is the only thing that frees the queue.
        executor.schedule({ onPermissionTimeout(token, d) }, 60, TimeUnit.SECONDS)
    }

    /**
     * Example: dialog A gets token 1 and is answered at 10 s; dialog B gets token 2 at 10.5 s. A's
     * timeout at 60 s sees token 2 ≠ 1 and leaves B alone.
     */
    private fun onPermissionTimeout(token: Int, d: UsbDevice) {
        // Only act if (a) the dialog is still in flight, AND (b) the timeout corresponds
        // to the current dialog. A stale timeout from a previous request must not clear
        // a NEW in-flight dialog.
        if (permInFlight.get() && permToken.get() == token) {
            log("Perm timeout for ${d.productName} — unblocking queue")
            permInFlight.set(false)
            processNextPermission()
        }
    }

    // ── Serial/JTAG mode firmware (0x303A:0x1001) detection ─────────────────
    // A device enumerating as 0x303A:0x1001 is an ESP32 in serial/JTAG mode. If it
    // is still present after 20s, log a hint prompting the user to check camera
    // ribbon + power.

    fun noteJtagDevice(device: UsbDevice) {
        // Needs usbManager, which only init sets.
        if (!initialized) return
        val id = device.deviceId
        log("USB+: 303A:1001 (ESP32 serial/JTAG mode) ${device.productName ?: ""}")
        executor.schedule({
            // Checks the same deviceId captured at attach time, so the warning is logged only if
            // that enumeration is still present after 20 s.
            val stillPresent = usbManager.deviceList.values.any { it.deviceId == id }
            if (stillPresent) {
                log("⚠ ESP32 still in serial/JTAG mode (303A:1001) after 20s — UVC didn't start. Check camera ribbon, power (try a powered hub), and that firmware is in UVC mode.")
            }
        }, 20, TimeUnit.SECONDS)
    }

    // Called by a reader thread that detected a stall. The work runs on the executor
    // so the reader never blocks on its own teardown; the slot is released and, if
    // the device is still attached, reopened after a short pause.
    internal fun stallRecover(idx: Int, owner: Thread) {
        // The reader thread returns straight after this call, so the interrupt and join in
        // releaseSlot find it already leaving.
        executor.execute { stallRecoverCheck(idx, owner) }
    }

    /**
     * Releases the slot, then schedules at most one reopen, subject to the consecutive-recovery
     * limit.
     */
    private fun stallRecoverCheck(idx: Int, owner: Thread) {
        // Guard: only clean up if the reader that called us is still the owner.
        if (readingThreads[idx] !== owner) return
        val oldDev = AppState.slots[idx].device
        if (oldDev != null) {
            AppState.deviceToSlot.remove(oldDev.deviceId)
            // The debounce entry is cleared so the delayed handleAttached below is not dropped as
            // a duplicate.
            recentAttach.remove(oldDev.deviceId)
        }
        releaseSlot(idx)
        if (oldDev == null) return

        // Example: with no frames in between, stalls see counts 0, 1 and 2 and reopen each time.
        // The fourth sees 3, logs, resets the count to 0 and does not reopen.
        val count = stallRecoveries[idx]
        if (count >= MAX_STALL_RECOVERIES) {
            log("Slot $idx: stalled $count× in a row — not reopening (replug or press Scan)")
            stallRecoveries[idx] = 0
            return
        }
        stallRecoveries[idx]++

        executor.schedule({
            // Reopens only if the device is still enumerated and nothing else has filled the slot
            // during the 1.5 s wait.
            val stillThere = usbManager.deviceList.values.firstOrNull { it.deviceId == oldDev.deviceId }
            if (stillThere != null && AppState.slots[idx].device == null) {
                log("Slot $idx: device still present — reopening after stall")
                handleAttached(stillThere)
            }
        }, 1500, TimeUnit.MILLISECONDS)
    }

    // Re-applies a camera's "Enabled" setting by force-cycling the device:
    //   1. If the slot is currently active, drop it (deviceToSlot, threads, conn).
    //   2. Enumerate all currently-attached devices, find the ones that map to
    //      this slot, and re-feed handleAttached so they open from scratch with
    //      fresh permission/queue state.
    fun applySlotEnabled(slot: Int) {
        // Runs on the executor because it sleeps and walks the device list.
        if (!initialized) return
        executor.execute {
            val cur = AppState.slots[slot].device
            if (cur != null) {
                AppState.deviceToSlot.remove(cur.deviceId)
                recentAttach.remove(cur.deviceId)
            }
            // Called even when the slot is empty, which resets its frame state and notifies the
            // UI.
            releaseSlot(slot)
            // Brief settle so the release has run before we re-open.
            try { Thread.sleep(300) } catch (_: InterruptedException) {}

            val deviceList = usbManager.deviceList.values
            // Every attached device mapping to this slot is fed back in, so an enabled slot
            // reopens from a clean state and a disabled one ends assigned but unopened.
            val toOpen = deviceList.filter { isOurDevice(it) && slotForDevice(it) == slot }
            for (d in toOpen) {
                // Without this, a device attached within the last 1500 ms would be silently
                // dropped by handleAttached.
                recentAttach.remove(d.deviceId)
                handleAttached(d)
            }
        }
    }

    /**
     * Cancels any pending attach, purges the device from debounce and permission state, and
     * releases its slot if it held one.
     */
    fun handleDetached(device: UsbDevice) {
        val key = device.productName ?: ""

        // If a stabilize-wait for this name is still pending, it was a flicker —
        // cancel before it runs. Record the detach time.
        val fut = pendingAttach.remove(key)
        // True only if a stabilize timer was still waiting, meaning the device left before
        // processAttached ran.
        val cancelled = fut?.cancel(false) ?: false
        recentDetach[key] = System.currentTimeMillis()

        recentAttach.remove(device.deviceId)
        // Removes any queued permission request for this device so the queue never shows a dialog
        // for it.
        permQueue.removeAll { it.deviceId == device.deviceId }

        // Returns a slot only if the device had been assigned, which is what decides between
        // release and the flicker log.
        val slot = AppState.deviceToSlot.remove(device.deviceId)
        if (slot != null) {
            log("USB-: $key (was active in slot $slot) ${uptimeInfo(slot)}")
            logOtherSlots(slot)
            releaseSlot(slot)
        } else if (cancelled) {
            log("USB-: $key (flicker, ignored)")
        }
    }

    /**
     * Integer division then /10.0 gives one decimal place; for example 12345 ms becomes 123, then
     * 12.3 s. A readyAtMs of 0 means the slot never reached the ready state.
     */
    internal fun uptimeInfo(idx: Int): String {
        val r = AppState.slots[idx].readyAtMs
        if (r == 0L) return "(never streamed)"
        val up = (System.currentTimeMillis() - r) / 100 / 10.0
        return "(up ${up}s after ready, frames=${AppState.slots[idx].frameCount})"
    }

    /**
     * For each other occupied slot, logs whether its device is still enumerated, plus its uptime.
     */
    private fun logOtherSlots(except: Int) {
        for (i in 0 until AppState.MAX_CAMERAS) {
            if (i == except) continue
            val s = AppState.slots[i]
            val d: UsbDevice = s.device ?: continue
            val present = usbManager.deviceList.values.any { it.deviceId == d.deviceId }
            log("  slot $i ${d.productName}: present=$present ${uptimeInfo(i)}")
        }
    }

    /**
     * Clears the in-flight flag at once but waits 500 ms before the next dialog. A denied device
     * stays assigned to its slot without being opened.
     */
    fun handlePermissionResult(device: UsbDevice, granted: Boolean) {
        log("USB Perm: granted=$granted ${device.productName}")

        // Clear in-flight flag and process next
        permInFlight.set(false)

        if (granted) {
            device.productName?.let { grantedNames.add(it) }
            queueOpenCamera(device)
        }

        // Process next in queue after a 500ms settle
        executor.schedule({ processNextPermission() }, 500, TimeUnit.MILLISECONDS)
    }

    // ── Camera opening (runs on openExecutor, serialized) ────────────────────

    private fun queueOpenCamera(device: UsbDevice) {
        // Enqueued on the single open thread, so the settle sleep delays the next queued open as
        // well.
        openExecutor.execute {
            openCamera(device)
            // Settle after every open so back-to-back openings don't overlap.
            try { Thread.sleep(OPEN_SETTLE_MS) } catch (_: InterruptedException) {}
        }
    }

    private fun openCamera(device: UsbDevice) {
        // The slot is looked up at run time. A device detached or reassigned while queued finds no
        // entry and is skipped.
        val idx = AppState.deviceToSlot[device.deviceId] ?: return
        val slot = AppState.slots[idx]
        log("Opening slot $idx: ${device.productName}")
        // Tell CDC/other slots to yield the USB bus for the duration of this open.
        openingActive.incrementAndGet()
        try { Thread.sleep(100) } catch (_: InterruptedException) {}  // settle
        try {
            doOpenCamera(device, idx, slot)
        } finally {
            openingActive.decrementAndGet()
        }
    }

    /**
     * Opens the connection, claims interfaces, resets the CDC line, picks the command endpoint,
     * sends switch_mode if needed, runs UVC probe/commit, then starts either the Java bulk loop or
     * native capture.
     */
    private fun doOpenCamera(device: UsbDevice, idx: Int, slot: AppState.CamSlot) {
        val conn = usbManager.openDevice(device) ?: run {
            log("Slot $idx: openDevice failed"); return
        }
        // Stored right away so releaseSlot closes the connection even if a later step returns
        // early.
        slot.connection = conn

        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }

        // Find VideoStreaming interface. Android may hide it from the Java API, so
        // also parse the raw descriptors to see every VS alt setting and its endpoints.
        val vsIf = interfaces.find {
            it.interfaceClass == UsbConstants.USB_CLASS_VIDEO && it.interfaceSubclass == 2
        }
        val rawVs = try {
            // 0x0E is the USB Video class code; subclass 2 is VideoStreaming. A parse failure
            // falls back to an empty list, which selects the Java bulk path.
            UsbDescriptors.parse(conn).filter { it.cls == 0x0E && it.subclass == 2 }
        } catch (e: Exception) { log("Slot $idx: raw descriptor parse failed: ${e.message}"); emptyList() }
        // Used only to decide whether the switch_mode command is needed.
        val hasVsStreaming = vsIf != null || rawVs.isNotEmpty()
        // Decide which transport to use for THIS device.
        //  - No raw VS alts → Java bulk pipeline.
        //  - Android hides the VS interface → native capture.
        //  - VS visible → native only if no alt has a bulk IN endpoint (iso-only).
        val useNative = when {
            rawVs.isEmpty() -> false
            vsIf == null     -> true
            else              -> rawVs.none { alt -> alt.endpoints.any { it.isIn && it.isBulk } }
        }
        if (rawVs.isNotEmpty()) {
            val epStr = rawVs.joinToString(" ") { alt -> "alt${alt.alt}[" + alt.endpoints.joinToString(",") {
                "0x%02x/%s/%d".format(it.address, if (it.isIn) "IN" else "OUT", it.packetBytes)
            } + "]" }
            log("Slot $idx: VS if${rawVs[0].number} ${if (vsIf == null) "HIDDEN by Android" else "visible"}: $epStr")
        }
        // Claim every interface Android exposes.
        for (i in 0 until device.interfaceCount) conn.claimInterface(device.getInterface(i), true)
        // A hidden VideoStreaming interface is claimed natively below.

        // Drop DTR on the CDC control interface (SET_CONTROL_LINE_STATE = 0).
        val cdcCtrl = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
        if (cdcCtrl != null) {
            try {
                // 0x21 is a class request from host to interface; wValue 0 drops both DTR and RTS.
                conn.controlTransfer(0x21, 0x22, 0, cdcCtrl.id, null, 0, 1000)
                log("Slot $idx: CDC line state cleared (DTR=0)")
            } catch (e: Exception) {
                log("Slot $idx: CDC line clear failed: ${e.message}")
            }
        }

        // Command bulk OUT endpoint; one on a CDC control interface wins, otherwise
        // the highest interface id.
        slot.commandEndpoint = (0 until device.interfaceCount).asSequence()
            .flatMap { i ->
                val intf = device.getInterface(i)
                (0 until intf.endpointCount).asSequence().map { intf to intf.getEndpoint(it) }
            }
            .filter { (_, ep) -> ep.direction == UsbConstants.USB_DIR_OUT && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            .maxByOrNull { (intf, _) -> if (intf.interfaceClass == UsbConstants.USB_CLASS_COMM) 100 else intf.id }
            ?.second
        // A null endpoint here makes every later sendOpenIrisCommand fail for this slot.
        val cmdEp = slot.commandEndpoint
        if (cmdEp != null) {
            log("Slot $idx command ep=0x${cmdEp.address.toString(16)}")
        } else {
            log("Slot $idx: no command OUT endpoint")
        }

        // SWITCH MODE to UVC if needed (firmware mode detection)
        if (device.productId == AppState.ETVR_PID && device.interfaceCount >= 4 && !hasVsStreaming) {
            log("Slot $idx: sending switch_mode to UVC")
            val if0 = device.getInterface(0)
            // CDC SET_LINE_CODING: 115200 baud, 1 stop bit, no parity, 8 data bits
            val lc = byteArrayOf(0x00, 0xC2.toByte(), 0x01, 0x00, 0x00, 0x00, 0x08)
            // Return values are not checked; the command is written whether or not these control
            // transfers succeed.
            conn.controlTransfer(0x21, 0x20, 0, if0.id, lc, lc.size, 2000)
            // CDC SET_CONTROL_LINE_STATE: DTR + RTS
            conn.controlTransfer(0x21, 0x22, 0x0003, if0.id, null, 0, 2000)
            Thread.sleep(100)
            val if1 = device.getInterface(1)
            for (e in 0 until if1.endpointCount) {
                val ep = if1.getEndpoint(e)
                if (ep.direction == UsbConstants.USB_DIR_OUT) {
                    val cmd = """{"commands":[{"command":"switch_mode","data":{"mode":"uvc"}}]}""" + "\n"
                    // Written newline-terminated on the first OUT endpoint of interface 1; the
                    // loop breaks after one write.
                    conn.bulkTransfer(ep, cmd.toByteArray(), cmd.length, 3000)
                    Thread.sleep(200); break
                }
            }
        }

        // UVC Video Probe + Commit for streaming interface.
        val vsIfaceId = vsIf?.id ?: rawVs.firstOrNull()?.number
        // Filled from the probe reply and used only for iso alt selection. If it stays 0, every
        // iso alt qualifies and the smallest is chosen.
        var maxPayload = 0
        // Claim the hidden VS interface via native ioctl.
        if (useNative) {
            // Returns with the connection open and stored in the slot, so releaseSlot still closes
            // it.
            if (!NativeUsb.available) {
                log("Slot $idx: native USB library not loaded — can't open hidden VS interface")
                return
            }
            val fd = conn.fileDescriptor
            // useNative is true only when rawVs is non-empty, and then vsIfaceId falls back to
            // rawVs[0].number, so the !! holds.
            val r = NativeUsb.claimInterface(fd, vsIfaceId!!)
            if (r < 0) { log("Slot $idx: native claim if$vsIfaceId FAILED ${NativeUsb.errName(r)}"); return }
            log("Slot $idx: native claim if$vsIfaceId OK")
        }

        if (vsIfaceId != null) {
            // 26 bytes is the UVC 1.0 probe size: bmHint=1 (keep frame interval), format index 1,
            // frame index 1, and the interval at offset 4. The remaining fields are left 0 for the
            // device to fill.
            val probe = ByteArray(26)
            ByteBuffer.wrap(probe).order(ByteOrder.LITTLE_ENDIAN).apply {
                putShort(1); put(1); put(1); putInt(TARGET_FRAME_INTERVAL_60FPS)
            }
            // SET_CUR (0x01) on VS_PROBE_CONTROL (selector 1 in the high byte), then GET_CUR
            // (0x81) with 0xA1 to read what the device accepted.
            val probeSetResult = conn.controlTransfer(0x21, 0x01, 0x100, vsIfaceId, probe, probe.size, 1000)
            val probeReply = ByteArray(26)
            val probeGetResult = conn.controlTransfer(0xA1, 0x81, 0x100, vsIfaceId, probeReply, probeReply.size, 1000)
            try {
                val bb = ByteBuffer.wrap(probeReply).order(ByteOrder.LITTLE_ENDIAN)
                // Offset 4 is dwFrameInterval and offset 22 dwMaxPayloadTransferSize. Example: an
                // interval of 333333 gives 10_000_000 / 333333 = 30 fps.
                val interval = bb.getInt(4); maxPayload = bb.getInt(22)
                val fps = if (interval > 0) 10_000_000 / interval else 0
                log("Slot $idx: UVC target 60fps, negotiated ${fps}fps (interval=$interval) maxPayload=$maxPayload")
            } catch (_: Exception) {}
            // Commit (selector 2) sends back the device's probe answer, not the original request,
            // so the committed values are ones the device agreed to.
            val commitResult = conn.controlTransfer(0x21, 0x01, 0x200, vsIfaceId, probeReply, probeReply.size, 1000)
            // Failures are only logged; streaming starts anyway.
            if (probeSetResult < 0 || probeGetResult < 0 || commitResult < 0)
                log("Slot $idx: probe/commit results $probeSetResult/$probeGetResult/$commitResult")
        }

        // Native capture owns its own reader thread and CDC reader, so the Java loop below is
        // skipped.
        if (useNative) {
            startNativeCapture(device, conn, idx, slot, rawVs, maxPayload)
            return
        }

        // Video bulk IN endpoint: prefer one on a Video-class interface.
        val videoEp: UsbEndpoint? = (0 until device.interfaceCount).asSequence()
            .flatMap { i ->
                val intf = device.getInterface(i)
                (0 until intf.endpointCount).asSequence().map { intf to intf.getEndpoint(it) }
            }
            .filter { (_, ep) -> ep.direction == UsbConstants.USB_DIR_IN && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            .maxByOrNull { (intf, _) -> if (intf.interfaceClass == UsbConstants.USB_CLASS_VIDEO) 100 else intf.id }
            ?.second
        if (videoEp == null) { log("Slot $idx: no video ep"); return }

        log("Slot $idx ready ep=0x${videoEp.address.toString(16)} serial=${safeSerial(device)}")
        // Marks the stream start for uptimeInfo; releaseSlot sets it back to 0.
        slot.readyAtMs = System.currentTimeMillis()
        AppState.notifySlotChanged(idx)

        // Start CDC serial reader (diagnostic: reports firmware errors/logs on the UART)
        startCdcReader(device, conn, idx)

        // Reading loop. Frame assembly runs inline here: UVC payload headers and
        // strip-based MJPEG are both order-dependent.
        val mps = videoEp.maxPacketSize
        // 256 packets per read. With a 512-byte max packet size, each bulkTransfer can return up
        // to 128 KiB.
        val buf = ByteArray(mps * 256)
        val accum = ByteArrayOutputStream(256 * 1024)   // JPEG frame assembly
        // -1 means no UVC header seen yet, so the first header never counts as a frame change.
        var lastFid = -1
        var readStallCount = 0
        val t = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // Yield the bus while a slot is being opened.
                    if (openingActive.get() > 0) {
                        try { Thread.sleep(50) } catch (_: InterruptedException) { break }
                        continue
                    }
                    // The 50 ms timeout bounds how long the loop can sit inside a transfer before
                    // it rechecks interruption and openingActive.
                    val n = conn.bulkTransfer(videoEp, buf, buf.size, 50)
                    // Only consecutive failures count. More than 100 in a row, each followed by a
                    // 10 ms sleep, means at least about a second of failed reads before recovery.
                    if (n < 0) {
                        readStallCount++
                        if (readStallCount > 100) {
                            log("Slot $idx: read stalled, releasing ${uptimeInfo(idx)}")
                            // Recovery is handed to the executor. This thread then exits, which
                            // lets releaseSlot's join finish quickly.
                            stallRecover(idx, Thread.currentThread())
                            break
                        }
                        try { Thread.sleep(10) } catch (_: InterruptedException) { break }
                        continue
                    }
                    readStallCount = 0
                    // A zero-length read still counts as a success and resets the stall count.
                    if (n == 0) {
                        try { Thread.sleep(1) } catch (_: InterruptedException) { break }
                        continue
                    }

                    // The buffer is treated as back-to-back packets of maxPacketSize bytes, each
                    // expected to start with a UVC payload header.
                    var off = 0
                    while (off < n) {
                        // At least two bytes are needed to read the header length and its flag
                        // byte; otherwise the rest of the buffer is abandoned.
                        val hLen = if (off + 2 <= n) buf[off].toInt().and(0xFF) else break
                        // A first byte in 2..16 that fits within the read counts as a header.
                        // Anything else switches to raw JPEG scanning for the rest of the buffer.
                        val isHeader = hLen in 2..16 && off + hLen <= n
                        if (isHeader) {
                            // bit 0 is FID, which toggles each frame; bit 1 is EOF; bit 6 is ERR.
                            val fid = (buf[off + 1].toInt().and(0xFF)) and 0x01
                            val eof = (buf[off + 1].toInt().and(0xFF)) and 0x02 != 0
                            val err = (buf[off + 1].toInt().and(0xFF)) and 0x40 != 0
                            val payStart = off + hLen
                            // Example: max packet 512, hLen 12, n=1000, off=512 gives min(500,
                            // 476) = 476 payload bytes for the last, short packet.
                            val payLen = minOf(mps - hLen, n - off - hLen)
                            // A FID change without an EOF discards the partial frame rather than
                            // delivering it.
                            if (lastFid != -1 && fid != lastFid) accum.reset()
                            lastFid = fid
                            if (!err && payLen > 0) accum.write(buf, payStart, payLen)
                            // The >50-byte floor stops a near-empty accumulation from being
                            // delivered as a frame.
                            if (eof && accum.size() > 50) {
                                processFrame(slot, accum.toByteArray(), idx)
                                accum.reset()
                            }
                            // Jumps by a whole packet, so headers are looked for only at packet
                            // boundaries.
                            off += mps
                        } else {
                            // No UVC header: scan the raw stream for a complete JPEG (SOI..EOI)
                            accum.write(buf, off, n - off)
                            // Caps the buffer so a stream with no complete SOI..EOI pair cannot
                            // grow without limit.
                            if (accum.size() > 2_000_000) accum.reset()
                            val all = accum.toByteArray()
                            var soi = -1
                            // The first SOI (FF D8) is searched from the front and the last EOI
                            // (FF D9) from the back, so the slice spans from the earliest start to
                            // the latest end marker.
                            for (j in 0 until all.size - 1) {
                                if (all[j].toInt().and(0xFF) == 0xFF && all[j+1] == 0xD8.toByte()) { soi = j; break }
                            }
                            if (soi >= 0) {
                                var eoi = -1
                                for (j in all.size - 2 downTo soi) {
                                    if (all[j].toInt().and(0xFF) == 0xFF && all[j+1] == 0xD9.toByte()) { eoi = j; break }
                                }
                                if (eoi > soi) {
                                    // eoi + 2 includes both EOI bytes. Any bytes after the EOI are
                                    // also discarded by the reset that follows.
                                    processFrame(slot, all.copyOfRange(soi, eoi + 2), idx)
                                    accum.reset()
                                }
                            }
                            // The raw branch consumes everything left in the read, so packet
                            // parsing stops.
                            break
                        }
                    }
                } catch (_: Exception) {
                    // Transfer or parsing exceptions are swallowed; the loop pauses 10 ms and
                    // keeps reading.
                    try { Thread.sleep(10) } catch (e: InterruptedException) { break }
                }
            }
        }
        t.isDaemon = true; t.name = "cam-$idx-read"
        t.start()
        // Registered after start. stallRecoverCheck compares by identity against this reference.
        readingThreads[idx] = t
    }

    // Native capture path for VideoStreaming interfaces that Android hides or that
    // only offer isochronous endpoints.
    private fun startNativeCapture(
        device: UsbDevice,
        conn: UsbDeviceConnection,
        idx: Int,
        slot: AppState.CamSlot,
        rawVsAlts: List<UsbDescriptors.AltSetting>,
        maxPayload: Int
    ) {
        // Uses the Java connection's file descriptor for native bulk or iso transfers on the VS
        // interface named in rawVsAlts[0].
        val fd = conn.fileDescriptor
        val vsIfnum = rawVsAlts[0].number
        // Every completed JPEG from either native mode goes through processFrame, the same as the
        // Java loop.
        val assembler = UvcAssembler { frame -> processFrame(slot, frame, idx) }

        // If the VS interface has a BULK alt, read it directly via native bulk; no iso.
        // Otherwise use the iso pipeline.
        val hasBulk = rawVsAlts.any { a -> a.endpoints.any { it.isIn && it.isBulk } }
        val workerBody: () -> Unit
        if (hasBulk) {
            val alt = rawVsAlts.first { a -> a.endpoints.any { it.isIn && it.isBulk } }
            val ep  = alt.endpoints.first { it.isIn && it.isBulk }
            // Alt 0 is the default setting, so it needs no setInterface; the result of a non-zero
            // switch is only logged.
            if (alt.alt != 0) {
                val r = NativeUsb.setInterface(fd, vsIfnum, alt.alt)
                log("Slot $idx: native setInterface alt${alt.alt} -> ${if (r<0) NativeUsb.errName(r) else "OK"}")
            }
            // At least 64 bytes per packet.
            val pkt = ep.packetBytes.coerceAtLeast(64)
            log("Slot $idx ready (native bulk) ep=0x${ep.address.toString(16)} pkt=$pkt")
            workerBody = NativeBulkReadLoop(pkt, fd, ep, idx, assembler)
        } else {
            // Alt 0 is excluded; only non-zero alts with an iso IN endpoint are candidates.
            val isoAlts = rawVsAlts.filter { a -> a.alt > 0 && a.endpoints.any { it.isIn && it.isIso } }
            if (isoAlts.isEmpty()) {
                log("Slot $idx: VS interface has no bulk/iso IN endpoint")
                return
            }
            fun pktOf(a: UsbDescriptors.AltSetting): Int =
                a.endpoints.first { it.isIn && it.isIso }.packetBytes
            // Smallest alt that fits the negotiated payload, else the largest one.
            val chosen = isoAlts
                .filter { pktOf(it) >= maxPayload }
                .minByOrNull { pktOf(it) }
                ?: isoAlts.maxByOrNull { pktOf(it) }!!
            val epAddr = chosen.endpoints.first { it.isIn && it.isIso }.address
            val pktSize = chosen.endpoints.first { it.isIn && it.isIso }.packetBytes

            val r = NativeUsb.setInterface(fd, vsIfnum, chosen.alt)
            if (r < 0) {
                log("Slot $idx: native setInterface alt${chosen.alt} FAILED ${NativeUsb.errName(r)}")
                return
            }

            // 8 URBs of 32 packets each.
            val numPkts = 32
            val numUrbs = 8
            val handle = NativeUsb.isoStart(fd, epAddr, pktSize, numPkts, numUrbs)
            // On failure the interface goes back to alt 0, the zero-bandwidth setting, before
            // returning.
            if (handle <= 0) {
                log("Slot $idx: isoStart FAILED ${NativeUsb.errName(handle.toInt())}")
                NativeUsb.setInterface(fd, vsIfnum, 0)
                return
            }
            log("Slot $idx ready (native iso) ep=0x${epAddr.toString(16)} alt${chosen.alt} pkt=$pktSize")
            workerBody = NativeIsoReadLoop(numPkts, pktSize, handle, idx, assembler, fd, vsIfnum)
        }
        // Set only after endpoint setup succeeded; the early returns above leave it at 0.
        slot.readyAtMs = System.currentTimeMillis()
        AppState.notifySlotChanged(idx)
        val t = Thread {
            // Interruption ends the thread silently, while any other exception is logged once.
            try { workerBody() } catch (_: InterruptedException) {} catch (e: Exception) {
                log("Slot $idx: native capture error: ${e.message}")
            }
        }
        t.isDaemon = true; t.name = "cam-$idx-native"
        t.start()
        // Registered so releaseSlot can interrupt and join it.
        readingThreads[idx] = t

        // Started after the capture thread in this path, but before the read loop in the Java
        // path.
        startCdcReader(device, conn, idx)
    }

    /**
     * Reading serialNumber can throw SecurityException when the app lacks permission, so it is
     * mapped to a placeholder.
     */
    private fun safeSerial(d: UsbDevice): String =
        try { d.serialNumber ?: "null" } catch (_: SecurityException) { "n/a" }

    /**
     * Uses the first bulk IN endpoint on a CDC Data interface, shares the video connection, and
     * turns incoming bytes into rate-limited log lines.
     */
    private fun startCdcReader(device: UsbDevice, conn: UsbDeviceConnection, idx: Int) {
        val cdcIn = (0 until device.interfaceCount)
            .asSequence()
            .map { i -> device.getInterface(i) }
            .filter { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
            .flatMap { intf ->
                (0 until intf.endpointCount).asSequence().map { intf.getEndpoint(it) }
            }
            .firstOrNull { it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        if (cdcIn == null) {
            log("Slot $idx: no CDC IN endpoint (serial log off)")
            return
        }
        val t = Thread {
            // Eight packets per read, with a packet size of at least 64 bytes.
            val buf = ByteArray(maxOf(cdcIn.maxPacketSize, 64) * 8)
            val lineBuf = StringBuilder()
            // Debounce burst: allow 30 lines per 5s window, then suppress.
            var windowStart = System.currentTimeMillis()
            var countInWindow = 0
            var suppressed = 0
            var bytesTotal = 0L
            // Example: 40 lines in one 5 s window give 30 logged and 10 counted. The first line of
            // the next window first logs "(10 lines suppressed)". Each logged line is cut to 160
            // characters.
            fun emit(s: String) {
                val now = System.currentTimeMillis()
                if (now - windowStart >= 5000) {
                    if (suppressed > 0) log("ESP$idx: ($suppressed lines suppressed)")
                    windowStart = now; countInWindow = 0; suppressed = 0
                }
                if (countInWindow < 30) {
                    countInWindow++
                    log("ESP$idx: ${s.take(160)}")
                } else {
                    suppressed++
                }
            }
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // Yield while openCamera holds the USB bus for an open.
                    if (openingActive.get() > 0) {
                        Thread.sleep(50)
                        continue
                    }
                    val n = conn.bulkTransfer(cdcIn, buf, buf.size, 200)
                    // Timeouts and errors both land here and get a 20 ms pause.
                    if (n <= 0) { Thread.sleep(20); continue }
                    bytesTotal += n
                    var i = 0
                    while (i < n) {
                        val b = buf[i].toInt() and 0xFF
                        when {
                            // LF ends a line, which is trimmed; blank lines are dropped.
                            b == 0x0A -> { val s = lineBuf.toString().trim(); if (s.isNotEmpty()) emit(s); lineBuf.setLength(0) }
                            b == 0x0D -> { /* skip CR */ }
                            // Printable ASCII is kept, and every other byte except CR and LF
                            // becomes '.'.
                            b in 0x20..0x7E -> lineBuf.append(b.toChar())
                            else -> lineBuf.append('.')
                        }
                        // Overflow guard
                        if (lineBuf.length > 400) { emit(lineBuf.toString()); lineBuf.setLength(0) }
                        i++
                    }
                } catch (_: InterruptedException) { break }
                catch (_: Exception) {
                    try { Thread.sleep(50) } catch (_: InterruptedException) { break }
                }
            }
            // Flushes a partial line left when the thread stops.
            if (lineBuf.isNotEmpty()) log("ESP$idx: ${lineBuf.take(160)}")
            if (bytesTotal > 0) log("ESP$idx: serial reader stopped ($bytesTotal bytes total)")
        }
        t.isDaemon = true; t.name = "cdc-$idx-read"
        t.start()
        // Registered so releaseSlot can interrupt and join it.
        cdcThreads[idx] = t
        log("Slot $idx: serial log reader on ep=0x${cdcIn.address.toString(16)}")
    }

    // Frame delivery:
    // - Store the raw frame bytes.
    // - Track fps over 1s windows.
    // - Signal anyone waiting for a frame.
    internal fun processFrame(slot: AppState.CamSlot, frame: ByteArray, idx: Int) {
        val now = System.currentTimeMillis()
        // Any delivered frame ends a stall streak, so stallRecoverCheck may reopen again later.
        stallRecoveries[idx] = 0  // healthy stream
        var fpsUpdated = false
        // frameBytes, counters and fps change only under frameLock. Waiters on frameAvailable are
        // woken for every new frame.
        slot.frameLock.withLock {
            slot.frameBytes = frame
            slot.frameCount++
            // Windowed fps: reset every 1s
            if (slot.fpsWindowStartMs == 0L) slot.fpsWindowStartMs = now
            slot.fpsWindowCount++
            val dt = now - slot.fpsWindowStartMs
            if (dt >= 1000) {
                // The window starts at the first frame. Example: 45 frames over 1500 ms gives 1000
                // × 45 / 1500 = 30.0 fps.
                slot.fps = 1000f * slot.fpsWindowCount / dt
                slot.fpsWindowCount = 0
                slot.fpsWindowStartMs = now
                fpsUpdated = true
            }
            slot.frameAvailable.signalAll()
        }

        // Preview decode: only when preview is flagged active, and at most once per
        // PREVIEW_DECODE_INTERVAL_MS. Avoids stealing CPU + GC pressure from the
        // reader loop.
        if (previewActive && now - lastPreviewDecodeMs[idx] >= PREVIEW_DECODE_INTERVAL_MS) {
            lastPreviewDecodeMs[idx] = now
            // A frame that fails to decode returns null and leaves the previous preview bitmap in
            // place.
            val bmp = BitmapFactory.decodeByteArray(frame, 0, frame.size)
            if (bmp != null) {
                slot.lastBitmap = bmp
                AppState.notifySlotChanged(idx)
            }
        } else if (fpsUpdated) {
            // fps window just rolled over — notify so UI badge updates
            AppState.notifySlotChanged(idx)
        }
    }

    /**
     * Clears slot state and notifies the UI on the caller's thread. Interrupting, joining and
     * closing run on a separate daemon thread.
     */
    fun releaseSlot(idx: Int) {
        // Tear-down never blocks the caller: grab references, clear slot pointers
        // synchronously, and push the actual interrupt/join/close to a worker.
        val slot = AppState.slots[idx]
        val conn = slot.connection
        // Removing the map entries here makes any later stallRecoverCheck from the old reader see
        // a mismatch and do nothing.
        val thr  = readingThreads.remove(idx)
        val cdc  = cdcThreads.remove(idx)

        slot.readyAtMs = 0
        slot.device = null
        slot.connection = null
        slot.commandEndpoint = null
        slot.lastBitmap = null
        slot.frameLock.withLock {
            slot.frameBytes = null
            slot.frameCount = 0
            slot.fps = 0f
            slot.fpsWindowCount = 0
            slot.fpsWindowStartMs = 0L
            // Wakes frame waiters so they see frameBytes set to null.
            slot.frameAvailable.signalAll()
        }
        AppState.notifySlotChanged(idx)

        // Fire-and-forget: interrupt + bounded join + close OFF the calling thread.
        // If the OS is stuck on a bulkTransfer, this thread eats the wait instead of
        // the caller.
        Thread {
            // Both readers are interrupted before either join, so they wind down in parallel. The
            // connection is closed only after the bounded joins of 500 ms and 300 ms.
            try { thr?.interrupt() } catch (_: Exception) {}
            try { cdc?.interrupt() } catch (_: Exception) {}
            try { thr?.join(500) } catch (_: Exception) {}
            try { cdc?.join(300) } catch (_: Exception) {}
            try { conn?.close() } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "release-$idx" }.start()
    }

    /**
     * Unlike releaseSlot, it closes each connection on the calling thread right after
     * interrupting, without joining the readers.
     */
    fun shutdown() {
        // Cancel any pending stabilize waits + drop debounce/flicker maps
        pendingAttach.values.forEach { it.cancel(false) }
        pendingAttach.clear(); recentAttach.clear(); recentDetach.clear()
        permQueue.clear(); permInFlight.set(false)
        readingThreads.values.forEach { it.interrupt() }; readingThreads.clear()
        cdcThreads.values.forEach { it.interrupt() }; cdcThreads.clear()
        for (slot in AppState.slots) {
            slot.readyAtMs = 0
            try { slot.connection?.close() } catch (_: Exception) {}
            slot.device = null; slot.connection = null
            slot.commandEndpoint = null
            slot.lastBitmap = null
            slot.frameLock.withLock {
                slot.frameBytes = null
                slot.frameCount = 0
                slot.fps = 0f
                slot.fpsWindowCount = 0
                slot.fpsWindowStartMs = 0L
                slot.frameAvailable.signalAll()  // wake any frame waiters so they exit
            }
        }
        AppState.deviceToSlot.clear()
    }

    // ── LED control via OpenIris CLI ──────────────────────────────────────────

    /**
     * Set the OpenIris module LED brightness (0-100). Sends a JSON command over
     * the device's command bulk OUT endpoint. Runs on [executor] so callers on
     * the UI thread don't block on USB I/O. Fails if the camera isn't open or
     * the device lacks a command endpoint.
     */
    fun setLedDutyCycle(slotIdx: Int, dutyCycle: Int) {
        // Clamped before queuing: 150 becomes 100 and -5 becomes 0.
        val duty = dutyCycle.coerceIn(0, 100)
        executor.execute { sendLedDuty(slotIdx, duty) }
    }

    private fun sendLedDuty(slotIdx: Int, duty: Int) {
        // Example payload for 40:
        // {"commands":[{"command":"set_led_duty_cycle","data":{"dutyCycle":40}}]} followed by a
        // newline.
        val ok = sendOpenIrisCommand(slotIdx, "set_led_duty_cycle", "\"dutyCycle\":$duty")
        log("Slot $slotIdx LED duty $duty% ${if (ok) "sent" else "failed"}")
    }

    /**
     * Returns false without writing when the index is out of range, the slot has no connection, or
     * it has no command endpoint.
     */
    private fun sendOpenIrisCommand(idx: Int, command: String, dataBody: String? = null): Boolean {
        val slot = AppState.slots.getOrNull(idx) ?: return false
        val conn = slot.connection ?: return false
        val ep   = slot.commandEndpoint ?: run {
            log("Slot $idx: LED command failed, no command endpoint")
            return false
        }
        val payload = buildString {
            append("{\"commands\":[{\"command\":\"")
            append(command)
            append('"')
            if (dataBody != null) {
                append(",\"data\":{")
                append(dataBody)
                append('}')
            }
            append("}]}\n")
        }

        // Guard the bulkTransfer with openingActive so reader threads yield the
        // shared bus while the command is written.
        val bytes = payload.toByteArray()
        var ok = false
        // Held across the write so every reader loop pauses while the command goes out on the
        // shared connection.
        openingActive.incrementAndGet()
        try {
            val got = conn.bulkTransfer(ep, bytes, bytes.size, 1000)
            // Only a full-length write counts as success.
            ok = (got == bytes.size)
            if (!ok) log("Slot $idx: LED command short write $got/${bytes.size}")
        } catch (e: Exception) {
            log("Slot $idx: LED command failed: ${e.message}")
        } finally {
            openingActive.decrementAndGet()
        }
        return ok
    }

    // ── Generic UVC MJPEG payload assembler (used by native capture) ─────────
    internal class UvcAssembler(private val onFrame: (ByteArray) -> Unit) {
        private val accum = ByteArrayOutputStream(64 * 1024)
        private var lastFid = -1
        /**
         * Count delivered frames and payloads rejected for a bad header length.
         */
        var frames = 0L
        var badHeaders = 0L

        fun payload(b: ByteArray, off: Int, len: Int) {
            // Payloads under two bytes cannot hold a header and are dropped without counting.
            if (len < 2) return
            val hLen = b[off].toInt() and 0xFF
            val fidEofErr = b[off + 1].toInt() and 0xFF
            // Sanity: UVC header ≥ 2, ≤ 12 (BFH with PTS/SCR → 12). Anything
            // larger means we're looking at stale data (wrong packet offset).
            if (hLen < 2 || hLen > 12 || hLen > len) { badHeaders++; return }
            val fid = fidEofErr and 0x01
            val eof = fidEofErr and 0x02 != 0
            val err = fidEofErr and 0x40 != 0
            // A FID change delivers the previous frame if it looks like a JPEG, instead of
            // discarding it.
            if (lastFid != -1 && fid != lastFid) { flush(); accum.reset() }
            lastFid = fid
            if (!err && len > hLen) accum.write(b, off + hLen, len - hLen)
            // EOF delivers and clears even when this payload carried no data.
            if (eof) { flush(); accum.reset() }
            // Caps the buffer if no FID change or EOF arrives.
            if (accum.size() > 2_000_000) accum.reset()
        }

        // Deliver the accumulated data if it is a JPEG (starts with SOI).
        private fun flush() {
            if (accum.size() > 50) {
                val f = accum.toByteArray()
                if (f[0] == 0xFF.toByte() && f[1] == 0xD8.toByte()) {
                    frames++; onFrame(f)
                }
            }
        }
    }
}
