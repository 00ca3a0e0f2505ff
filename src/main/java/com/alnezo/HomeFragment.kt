/*
 * Shows the live state of three camera slots (connection, frame rate and optional preview frames),
 * lets the user step each slot's LED duty, and reports the phone's network status, local IPv4
 * address and the stream URLs built from it. Slot and LED data are read from AppState, while scan,
 * preview and LED commands go out to CameraEngine. Views are bound first, then the fragment
 * registers as a slot listener, and it unregisters before its view is destroyed. Slot-change
 * callbacks are posted to the view before touching widgets, and the previewVisible flag decides
 * whether frames are copied into the image views.
 */
package com.alnezo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

class HomeFragment : Fragment(), AppState.SlotListener {

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var tvFaceStatus: TextView
    private lateinit var tvEyeRStatus: TextView
    private lateinit var tvEyeLStatus: TextView
    private lateinit var tvLedFaceValue: TextView
    private lateinit var tvLedEyeRValue: TextView
    private lateinit var tvLedEyeLValue: TextView
    private lateinit var btnLedFaceDown: TextView
    private lateinit var btnLedFaceUp: TextView
    private lateinit var btnLedEyeRDown: TextView
    private lateinit var btnLedEyeRUp: TextView
    private lateinit var btnLedEyeLDown: TextView
    private lateinit var btnLedEyeLUp: TextView
    private lateinit var tvNetStatus: TextView
    private lateinit var tvNetType: TextView
    private lateinit var tvNetIp: TextView
    private lateinit var btnPreview: Button
    private lateinit var btnScan: Button
    private lateinit var cardPreview: LinearLayout
    private lateinit var cardUrls: LinearLayout
    private lateinit var tvUrls: TextView
    private lateinit var ivPreview0: ImageView
    private lateinit var ivPreview1: ImageView
    private lateinit var ivPreview2: ImageView
    private lateinit var tvCam0: TextView
    private lateinit var tvCam1: TextView
    private lateinit var tvCam2: TextView
    private lateinit var dotFace: View
    private lateinit var dotEyeR: View
    private lateinit var dotEyeL: View

    /**
     * Starts false for each fragment instance, so the preview card stays hidden until the user
     * toggles it. refreshSlot reads it to skip bitmap updates, and togglePreview keeps it in step
     * with CameraEngine's preview state.
     */
    private var previewVisible = false

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    /**
     * Every lateinit view is assigned before the first refresh and before the slot listener is
     * added, because refreshSlot and onSlotChanged dereference these fields and would throw if a
     * callback ran earlier.
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        tvFaceStatus  = v.findViewById(R.id.tvFaceStatus)
        tvEyeRStatus  = v.findViewById(R.id.tvEyeRStatus)
        tvEyeLStatus  = v.findViewById(R.id.tvEyeLStatus)
        tvLedFaceValue = v.findViewById(R.id.tvLedFaceValue)
        tvLedEyeRValue = v.findViewById(R.id.tvLedEyeRValue)
        tvLedEyeLValue = v.findViewById(R.id.tvLedEyeLValue)
        btnLedFaceDown = v.findViewById(R.id.btnLedFaceDown)
        btnLedFaceUp = v.findViewById(R.id.btnLedFaceUp)
        btnLedEyeRDown = v.findViewById(R.id.btnLedEyeRDown)
        btnLedEyeRUp = v.findViewById(R.id.btnLedEyeRUp)
        btnLedEyeLDown = v.findViewById(R.id.btnLedEyeLDown)
        btnLedEyeLUp = v.findViewById(R.id.btnLedEyeLUp)
        dotFace       = v.findViewById(R.id.dotFace)
        dotEyeR       = v.findViewById(R.id.dotEyeR)
        dotEyeL       = v.findViewById(R.id.dotEyeL)
        tvNetStatus   = v.findViewById(R.id.tvNetStatus)
        tvNetType     = v.findViewById(R.id.tvNetType)
        tvNetIp       = v.findViewById(R.id.tvNetIp)
        btnPreview    = v.findViewById(R.id.btnPreview)
        btnScan       = v.findViewById(R.id.btnScan)
        cardPreview   = v.findViewById(R.id.cardPreview)
        cardUrls      = v.findViewById(R.id.cardUrls)
        tvUrls        = v.findViewById(R.id.tvUrls)
        ivPreview0    = v.findViewById(R.id.ivPreview0)
        ivPreview1    = v.findViewById(R.id.ivPreview1)
        ivPreview2    = v.findViewById(R.id.ivPreview2)
        tvCam0        = v.findViewById(R.id.tvCam0)
        tvCam1        = v.findViewById(R.id.tvCam1)
        tvCam2        = v.findViewById(R.id.tvCam2)

        // The scan result is not applied here; the slot views change only on a later refresh or
        // slot callback.
        btnScan.setOnClickListener    { CameraEngine.scanAttachedDevices() }
        btnPreview.setOnClickListener { togglePreview() }
        setupLedButtons()

        refreshAll()
        AppState.addSlotListener(this)
    }

    /**
     * Re-reads network, LED and slot state, since any of them may have changed while the fragment
     * was paused.
     */
    override fun onResume() {
        super.onResume()
        refreshNetwork()
        refreshAll()
    }

    /**
     * The listener is removed before the view goes away so no refresh targets destroyed widgets,
     * and camera preview output is switched off because its image views disappear; the flag goes
     * with it, so a recreated view starts with the preview hidden.
     */
    override fun onDestroyView() {
        AppState.removeSlotListener(this)
        CameraEngine.previewActive = false
        previewVisible = false
        super.onDestroyView()
    }

    // ── AppState.SlotListener ─────────────────────────────────────────────────

    override fun onSlotChanged(idx: Int) {
        // Posting moves the refresh onto the view's message queue. By the time it runs the view
        // may be gone, so isAdded and view are checked again. If view is already null, nothing is
        // posted.
        view?.post {
            if (isAdded && view != null) refreshSlot(idx)
        }
    }

    // ── Slot status ───────────────────────────────────────────────────────────

    private fun refreshAll() {
        // Slot indices are fixed at 0, 1 and 2, matching the three view sets picked in
        // refreshSlot.
        for (i in 0..2) refreshSlot(i)
        refreshLedDutyValues()
        refreshNetwork()
        refreshUrls()
    }

    /**
     * Any index other than 0 or 1 falls into the left-eye views, so the mapping depends on callers
     * passing only 0..2. AppState.slots[idx] is read before that choice.
     */
    private fun refreshSlot(idx: Int) {
        val slot = AppState.slots[idx]
        val connected = slot.device != null

        val statusTv: TextView
        val dot: View
        val previewIv: ImageView
        val camNameTv: TextView

        when (idx) {
            AppState.SLOT_FACE -> { statusTv = tvFaceStatus;  dot = dotFace; previewIv = ivPreview0; camNameTv = tvCam0 }
            AppState.SLOT_EYE_R -> { statusTv = tvEyeRStatus;  dot = dotEyeR; previewIv = ivPreview1; camNameTv = tvCam1 }
            else -> { statusTv = tvEyeLStatus; dot = dotEyeL; previewIv = ivPreview2; camNameTv = tvCam2 }
        }

        val fpsStr = formatFps(slot.fps)
        // A slot counts as connected only when its device is non-null. The FPS line is shown only
        // in that case, though the camera label below always carries it.
        statusTv.text = if (connected) "${getString(R.string.connected)}\n$fpsStr" else getString(R.string.not_detected)
        dot.setBackgroundResource(if (connected) R.drawable.bg_status_dot_green else R.drawable.bg_status_dot_gray)
        camNameTv.text = "${cameraName(idx)}\n$fpsStr"

        if (previewVisible) {
            // When lastBitmap is null, the image view keeps whatever frame it showed before.
            slot.lastBitmap?.let { previewIv.setImageBitmap(it) }
        }
    }

    private fun cameraName(idx: Int) = getString(when (idx) {
        AppState.SLOT_FACE -> R.string.face_tracker
        AppState.SLOT_EYE_R -> R.string.eye_right
        else -> R.string.eye_left
    })

    /**
     * Locale.US fixes the decimal point regardless of device language, for example 29.97f becomes
     * "30.0 FPS" and 0f becomes "0.0 FPS".
     */
    private fun formatFps(fps: Float) = String.format(Locale.US, "%.1f FPS", fps)

    private fun setupLedButtons() {
        btnLedFaceDown.setOnClickListener { adjustLedDuty(AppState.SLOT_FACE, -5) }
        btnLedFaceUp.setOnClickListener { adjustLedDuty(AppState.SLOT_FACE, 5) }
        btnLedEyeRDown.setOnClickListener { adjustLedDuty(AppState.SLOT_EYE_R, -5) }
        btnLedEyeRUp.setOnClickListener { adjustLedDuty(AppState.SLOT_EYE_R, 5) }
        btnLedEyeLDown.setOnClickListener { adjustLedDuty(AppState.SLOT_EYE_L, -5) }
        btnLedEyeLUp.setOnClickListener { adjustLedDuty(AppState.SLOT_EYE_L, 5) }
    }

    /**
     * Steps by the given delta and clamps, so 98 + 5 gives 100 and 3 − 5 gives 0. The value is
     * stored first, then shown, then sent to CameraEngine, so the label and the engine both get
     * the clamped value.
     */
    private fun adjustLedDuty(slot: Int, delta: Int) {
        val currentDuty = AppState.getLedDuty(requireContext(), slot)
        val newDuty = (currentDuty + delta).coerceIn(0, 100)
        AppState.setLedDuty(requireContext(), slot, newDuty)
        updateLedDutyValue(slot, newDuty)
        CameraEngine.setLedDutyCycle(slot, newDuty)
    }

    /**
     * Shows the stored duty for each slot. This only updates labels and does not push anything to
     * CameraEngine.
     */
    private fun refreshLedDutyValues() {
        for (slot in 0..2) {
            val duty = AppState.getLedDuty(requireContext(), slot)
            updateLedDutyValue(slot, duty)
        }
    }

    private fun updateLedDutyValue(slot: Int, duty: Int) {
        val tv = when (slot) {
            AppState.SLOT_FACE -> tvLedFaceValue
            AppState.SLOT_EYE_R -> tvLedEyeRValue
            else -> tvLedEyeLValue
        }
        tv.text = "$duty%"
    }

    // ── Network ───────────────────────────────────────────────────────────────

    private fun refreshNetwork() {
        val ctx = requireContext()
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        // With no active network, or no capabilities for it, caps is null. Both flags then come
        // out false, giving the offline text and a "—" type.
        val caps = network?.let { cm.getNetworkCapabilities(it) }
        val isConnected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

        tvNetStatus.text = if (isConnected) getString(R.string.online) else getString(R.string.offline)
        tvNetStatus.setTextColor(
            if (isConnected) 0xFF10B981.toInt() else 0xFFEF4444.toInt()
        )

        // Branch order sets priority: Wi-Fi wins over cellular, then Ethernet. "Other" appears
        // only for an internet-capable network with none of those transports.
        tvNetType.text = when {
            isWifi -> getString(R.string.wifi)
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Cellular"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "Ethernet"
            isConnected -> "Other"
            else -> "—"
        }

        // Get local IP via LinkProperties
        tvNetIp.text = getLocalIp() ?: "—"
    }

    /**
     * Uses the link addresses of the active network, whatever its transport, and picks the first
     * non-loopback IPv4. It falls back to an interface scan when there is no active network, no
     * such address, or an exception.
     */
    private fun getLocalIp(): String? {
        val ctx = requireContext()
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return getAnyIPv4()
            val lp = cm.getLinkProperties(network)
            lp?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
                ?: getAnyIPv4()
        } catch (_: Exception) {
            getAnyIPv4()
        }
    }

    private fun getAnyIPv4(): String? {
        return try {
            // Takes interfaces that are up and not loopback, and returns the first non-loopback
            // IPv4 in enumeration order. Any exception yields null.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { iface -> iface.isUp && !iface.isLoopback }
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { addr ->
                    if (addr.isLoopbackAddress) return@firstOrNull false
                    addr is Inet4Address
                }
                ?.hostAddress
        } catch (_: Exception) { null }
    }

    // ── Preview ───────────────────────────────────────────────────────────────

    private fun togglePreview() {
        // The flag flips first, so the card, button text and engine all follow the new value.
        // Showing the preview triggers a full refresh so frames appear at once instead of waiting
        // for the next slot change.
        previewVisible = !previewVisible
        cardPreview.visibility = if (previewVisible) View.VISIBLE else View.GONE
        btnPreview.text = getString(if (previewVisible) R.string.hide_preview else R.string.preview)
        CameraEngine.previewActive = previewVisible
        if (previewVisible) refreshAll()
    }

    // ── URLs ──────────────────────────────────────────────────────────────────

    private fun refreshUrls() {
        val ip = getLocalIp() ?: run { cardUrls.visibility = View.GONE; return }
        val mdns = AppState.getMdnsName(requireContext())
        val port = ":${AppState.HTTP_PORT}"
        cardUrls.visibility = View.VISIBLE
        tvUrls.text = "http://${mdns}.local$port/\n" +
                      "http://${mdns}.local$port/face\n" +
                      "http://${mdns}.local$port/eyer\n" +
                      "http://${mdns}.local$port/eyel\n\n" +
                      "(IP: http://$ip$port/)"
    }
}
