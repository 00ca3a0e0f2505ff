/*
 * Expands one interface index of the device into a lazy sequence of (interface, endpoint) pairs,
 * one per endpoint, built by InterfaceEndpointPair.
 */
package com.alnezo

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal class InterfaceEndpointSequence(private val device: UsbDevice) :
    (Int) -> Sequence<Pair<UsbInterface, UsbEndpoint>> {

    // Pairs every endpoint of interface `i` with its owning interface.
    override fun invoke(i: Int): Sequence<Pair<UsbInterface, UsbEndpoint>> {
        val intf = device.getInterface(i)
        // Endpoints are fetched only as the sequence is consumed, and an interface with zero
        // endpoints yields an empty sequence.
        return (0 until intf.endpointCount).asSequence().map(InterfaceEndpointPair(intf))
    }
}
