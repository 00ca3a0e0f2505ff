/*
 * Matches USB devices whose deviceId equals that of the captured device, comparing no other field.
 */
package com.alnezo

import android.hardware.usb.UsbDevice

internal class SameDeviceIdPredicate(private val device: UsbDevice) : (UsbDevice) -> Boolean {
    override fun invoke(it: UsbDevice) = it.deviceId == device.deviceId
}
