/*
 * Walks a device's raw USB descriptors (UsbDeviceConnection.rawDescriptors: device,
 * configuration, interface and endpoint descriptors, with class-specific ones in between) and
 * returns one AltSetting per interface descriptor with the endpoints that follow it. Android's
 * Java API can hide interfaces, such as a UVC VideoStreaming interface, that this still sees.
 */
package com.alnezo

import android.hardware.usb.UsbDeviceConnection

object UsbDescriptors {

    private const val DT_INTERFACE = 4
    private const val DT_ENDPOINT = 5

    class Endpoint(val address: Int, val attributes: Int, val maxPacketSize: Int) {
        val isIn get() = address and 0x80 != 0
        val isIso get() = attributes and 0x03 == 1
        val isBulk get() = attributes and 0x03 == 2
        // wMaxPacketSize: bits 0..10 are the packet size, bits 11..12 the extra transactions per
        // microframe of a high-bandwidth endpoint. Example: 0x1400 gives 1024 × 3 = 3072.
        val packetBytes get() = (maxPacketSize and 0x7FF) * (1 + ((maxPacketSize shr 11) and 0x03))
    }

    class AltSetting(val number: Int, val alt: Int, val cls: Int, val subclass: Int, val endpoints: List<Endpoint>)

    fun parse(conn: UsbDeviceConnection): List<AltSetting> = parse(conn.rawDescriptors ?: ByteArray(0))

    fun parse(raw: ByteArray): List<AltSetting> {
        val result = ArrayList<AltSetting>()
        var eps: MutableList<Endpoint>? = null
        var off = 0
        while (off + 2 <= raw.size) {
            val len = raw[off].toInt() and 0xFF
            // A zero or overrunning length ends the walk rather than looping or reading past it.
            if (len < 2 || off + len > raw.size) break
            fun u8(i: Int) = raw[off + i].toInt() and 0xFF
            when (u8(1)) {
                DT_INTERFACE -> if (len >= 9) {
                    eps = ArrayList()
                    result += AltSetting(u8(2), u8(3), u8(5), u8(6), eps)
                }
                DT_ENDPOINT -> if (len >= 7) eps?.add(Endpoint(u8(2), u8(3), u8(4) or (u8(5) shl 8)))
            }
            off += len
        }
        return result
    }
}
