/*
 * Yields, lazily and in index order, every endpoint of the device's interface at a given index.
 * Each endpoint is paired with that interface through VideoInterfaceEndpointPair.
 */
package com.alnezo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal class VideoInterfaceEndpointSequence(private val device: UsbDevice) :
    (Int) -> Sequence<Pair<UsbInterface, UsbEndpoint>> {

    override fun invoke(i: Int): Sequence<Pair<UsbInterface, UsbEndpoint>> {
        val intf = device.getInterface(i)
        return (0 until intf.endpointCount).asSequence().map(VideoInterfaceEndpointPair(intf))
    }
}
