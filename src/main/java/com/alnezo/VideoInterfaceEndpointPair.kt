/*
 * Maps an endpoint index to a pair of that endpoint and its owning interface.
 */
package com.alnezo

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal class VideoInterfaceEndpointPair(private val intf: UsbInterface) : (Int) -> Pair<UsbInterface, UsbEndpoint> {
    override fun invoke(e: Int) = Pair(intf, intf.getEndpoint(e))
}
