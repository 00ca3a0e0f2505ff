/*
 * Runs MainActivity and CameraService together with StandInCamera devices that attach by name.
 * face_tracker and eyer_tracker fill slots 0 and 1 with the given JPEG, Home's face status turns
 * Connected, and an LED tap writes a JSON command to the face device. Detaching that device frees
 * only its own slot. A second test refuses permission and checks that slot 2 gets no frames.
 * tearDown restores the permission flag and destroys the service.
 */
package com.alnezo

import android.content.Intent
import android.widget.TextView
import com.alnezo.standin.StandInCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbCameraTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val service = Robolectric.buildService(CameraService::class.java,
        Intent("com.alnezo.SERVICE_START")).create().startCommand(0, 1)
    /**
     * The buffer starts with FF D8 and ends with FF D9, the JPEG start and end markers, with 1500
     * counting bytes in between.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + ByteArray(1500) { it.toByte() } +
        byteArrayOf(0xFF.toByte(), 0xD9.toByte())

    @After
    fun tearDown() {
        // grantPermission is shared across tests, so it is reset here.
        StandInCamera.grantPermission = true
        service.destroy()
    }

    @Test
    fun attachStreamsLedAndDetach() {
        val cam = StandInCamera("face_tracker", jpeg)
        cam.attach(activity, withPermission = false)
        val eye = StandInCamera("eyer_tracker", jpeg)
        eye.attach(activity, withPermission = false)
        // A scan reports both devices again within the debounce window; they must still open.
        CameraEngine.scanAttachedDevices()
        val slot = AppState.slots[0]
        waitUntil { slot.frameCount > 1 && AppState.slots[1].frameCount > 1 }
        assertTrue(slot.frameBytes!!.contentEquals(jpeg))
        waitUntil { activity.findViewById<TextView>(R.id.tvFaceStatus).text.startsWith("Connected") }

        // 40 plus one tap of the up button gives the dutyCycle of 45 expected in the command
        // below.
        AppState.setLedDuty(activity, 0, 40)
        activity.findViewById<TextView>(R.id.btnLedFaceUp).performClick()
        waitUntil { cam.writtenText().contains("set_led_duty_cycle") }
        assertEquals("{\"commands\":[{\"command\":\"set_led_duty_cycle\",\"data\":{\"dutyCycle\":45}}]}\n",
            cam.writtenText())

        cam.detach(activity)
        // A frame read just before the release may still land, so the slot's ownership is checked.
        waitUntil { slot.device == null && slot.connection == null }
        // The device id must be gone from deviceToSlot, while the eye camera still holds slot 1.
        assertNull(AppState.deviceToSlot[cam.device.deviceId])
        assertEquals(eye.device, AppState.slots[1].device)
        eye.detach(activity)
    }

    @Test
    fun deniedPermissionLeavesSlotEmpty() {
        StandInCamera.grantPermission = false
        StandInCamera("eyel_tracker", jpeg).attach(activity, withPermission = false)
        waitUntil { AppState.logSnapshot().contains("USB Perm: granted=false eyel_tracker") }
        // Waits past the log line, so a late frame would have had time to land before the slot is
        // checked.
        Thread.sleep(500)
        assertNull(AppState.slots[2].frameBytes)
        assertEquals(0, AppState.slots[2].frameCount)
    }
}
