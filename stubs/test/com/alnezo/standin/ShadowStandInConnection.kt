/*
 * Part of the stand-in camera: Robolectric shadow of UsbDeviceConnection that hands every
 * transfer on a stand-in's connection to that StandInCamera (raw descriptors, UVC probe/commit,
 * CDC line requests, video and serial endpoints).
 */
package com.alnezo.standin

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowStandInConnection {

    @RealObject lateinit var real: UsbDeviceConnection

    private fun camera(): StandInCamera? =
        ReflectionHelpers.getField<UsbDevice>(real, "mDevice")?.let { StandInCamera.forDevice(it.deviceName) }

    @Implementation
    fun getRawDescriptors(): ByteArray? = camera()?.rawDescriptors

    @Implementation
    fun getFileDescriptor(): Int = -1

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = camera() != null

    @Implementation
    fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        val cam = camera() ?: return -1
        return when {
            // UVC SET_CUR probe/commit: keep what was sent.
            type == 0x21 && request == 0x01 && buffer != null -> { cam.probe = buffer.copyOf(26); length }
            // UVC GET_CUR probe: the last probe with dwMaxPayloadTransferSize filled in.
            type == 0xA1 && request == 0x81 && buffer != null -> {
                cam.probe.copyInto(buffer, 0, 0, minOf(26, length))
                if (length >= 26) java.nio.ByteBuffer.wrap(buffer).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .putInt(22, StandInCamera.PACKET)
                minOf(26, length)
            }
            else -> length  // CDC SET_LINE_CODING / SET_CONTROL_LINE_STATE
        }
    }

    @Implementation
    fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(ep, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val cam = camera() ?: return -1
        return when (ep.address) {
            StandInCamera.EP_VIDEO_IN -> cam.readVideo(buffer, length)
            StandInCamera.EP_CDC_OUT -> { synchronized(cam.written) { cam.written.write(buffer, offset, length) }; length }
            else -> { Thread.sleep(timeout.toLong()); 0 }
        }
    }
}
