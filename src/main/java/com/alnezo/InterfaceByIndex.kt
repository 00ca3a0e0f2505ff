/*
 * Turns an interface index into the captured device's UsbInterface at that position.
 */
package com.alnezo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface

internal class InterfaceByIndex(private val device: UsbDevice) : (Int) -> UsbInterface {
    override fun invoke(it: Int) = device.getInterface(it)
}
