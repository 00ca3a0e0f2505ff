/*
 * Maps an endpoint index to a pair of that endpoint and the interface that owns it.
 */
package com.alnezo

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal class InterfaceEndpointPair(private val intf: UsbInterface) : (Int) -> Pair<UsbInterface, UsbEndpoint> {
    override fun invoke(e: Int) = Pair(intf, intf.getEndpoint(e))
}
