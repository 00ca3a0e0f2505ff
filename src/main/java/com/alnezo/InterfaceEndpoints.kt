/*
 * Lists every endpoint of an interface lazily in index order, looking each one up through
 * EndpointByIndex.
 */
package com.alnezo

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal object InterfaceEndpoints : (UsbInterface) -> Sequence<UsbEndpoint> {
    override fun invoke(intf: UsbInterface) = (0 until intf.endpointCount).asSequence().map(EndpointByIndex(intf))
}
