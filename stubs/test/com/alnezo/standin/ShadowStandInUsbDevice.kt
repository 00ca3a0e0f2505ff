/*
 * Part of the stand-in camera: the id a device's USB host gives each device from its bus and
 * address ("/dev/bus/usb/001/002" is 1002), in place of Robolectric's native call, which
 * answers 0 for every device.
 */
package com.alnezo.standin

import android.hardware.usb.UsbDevice
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDevice::class)
class ShadowStandInUsbDevice {

    companion object {
        @JvmStatic
        @Implementation
        fun native_get_device_id(name: String): Int {
            val (bus, address) = name.split('/').takeLast(2).map { it.toInt() }
            return bus * 1000 + address
        }
    }
}
