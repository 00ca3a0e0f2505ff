/*
 * Accepts an (interface, endpoint) pair only when the endpoint is bulk and points OUT, from host
 * to device. The interface half is ignored.
 */
package com.alnezo

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal object OutBulkEndpointFilter : (Pair<UsbInterface, UsbEndpoint>) -> Boolean {
    override fun invoke(pair: Pair<UsbInterface, UsbEndpoint>) =
        pair.second.let { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
}
