/*
 * Part of the stand-in camera: Robolectric's USB manager plus the system permission dialog,
 * which answers with StandInCamera.grantPermission through the app's PendingIntent.
 */
package com.alnezo.standin

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowStandInUsbManager : ShadowUsbManager() {

    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val granted = StandInCamera.grantPermission
        if (granted) grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}
