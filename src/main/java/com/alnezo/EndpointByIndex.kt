/*
 * Returns the endpoint at the given index on the captured interface.
 */
package com.alnezo

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal class EndpointByIndex(private val intf: UsbInterface) : (Int) -> UsbEndpoint {
    override fun invoke(it: Int) = intf.getEndpoint(it)
}
