/*
 * Stand-in for the USB tracking camera (a device, not rebuilt here): a UsbDevice 0x303A:0x8000
 * named after its slot, with a CDC control + data pair and a UVC VideoControl + VideoStreaming
 * pair whose bulk IN endpoint serves a given JPEG as UVC payloads (2-byte header, FID toggling
 * per frame, EOF on the last packet), about 30 frames a second. Its raw descriptors match those
 * interfaces, it answers the UVC probe/commit requests and records what is written to its CDC
 * OUT endpoint. Robolectric's USB manager reports it; attach/detach send the system broadcasts.
 */
package com.alnezo.standin

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf

class StandInCamera(val productName: String, @Volatile var jpeg: ByteArray) {

    companion object {
        const val PACKET = 512
        const val EP_VIDEO_IN = 0x82
        const val EP_CDC_OUT = 0x01
        const val EP_CDC_IN = 0x81
        private val byName = ConcurrentHashMap<String, StandInCamera>()
        private var nextId = 1

        /** What the stand-in permission dialog answers. */
        @Volatile var grantPermission = true

        fun forDevice(deviceName: String): StandInCamera? = byName[deviceName]
    }

    val deviceName = "/dev/bus/usb/001/%03d".format(nextId++)
    /** Everything written to the CDC OUT endpoint, in order. */
    val written = ByteArrayOutputStream()
    var probe = ByteArray(26)
    private var offset = 0
    private var fid = 0
    private var lastFrameMs = 0L

    val device: UsbDevice = run {
        fun ep(address: Int) = UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)
        fun intf(id: Int, cls: Int, sub: Int, vararg eps: UsbEndpoint) =
            UsbInterface(id, 0, null, cls, sub, 0).apply { setEndpoints(arrayOf(*eps)) }
        val config = UsbConfiguration(1, null, 0x80, 250).apply {
            setInterfaces(arrayOf(
                intf(0, UsbConstants.USB_CLASS_COMM, 2),
                intf(1, UsbConstants.USB_CLASS_CDC_DATA, 0, ep(EP_CDC_OUT), ep(EP_CDC_IN)),
                intf(2, UsbConstants.USB_CLASS_VIDEO, 1),
                intf(3, UsbConstants.USB_CLASS_VIDEO, 2, ep(EP_VIDEO_IN))))
        }
        UsbDevice.Builder(deviceName, 0x303A, 0x8000, 0xEF, 2, 1, "Stand-in", productName, "1.0",
            arrayOf(config), "SN-$productName", false, false, false, false, true)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "SN-$productName"
            })
    }

    /** Device, configuration, 4 interfaces with their endpoints and a class-specific descriptor. */
    val rawDescriptors: ByteArray = ByteArrayOutputStream().apply {
        fun d(vararg b: Int) = b.forEach { write(it) }
        d(18, 1, 0x00, 0x02, 0xEF, 2, 1, 64, 0x3A, 0x30, 0x00, 0x80, 0, 1, 1, 2, 3, 1)
        d(9, 2, 0, 0, 4, 1, 0, 0x80, 125)
        d(9, 4, 0, 0, 0, 2, 2, 0, 0)
        d(5, 0x24, 0, 0x10, 1)
        d(9, 4, 1, 0, 2, 0x0A, 0, 0, 0)
        d(7, 5, EP_CDC_OUT, 2, 0x00, 0x02, 0); d(7, 5, EP_CDC_IN, 2, 0x00, 0x02, 0)
        d(9, 4, 2, 0, 0, 0x0E, 1, 0, 0)
        d(9, 4, 3, 0, 1, 0x0E, 2, 0, 0)
        d(7, 5, EP_VIDEO_IN, 2, 0x00, 0x02, 0)
    }.toByteArray()

    fun attach(ctx: Context, withPermission: Boolean) {
        byName[deviceName] = this
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, withPermission)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            .setPackage(ctx.packageName).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun detach(ctx: Context) {
        shadowOf(ctx.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
            .setPackage(ctx.packageName).putExtra(UsbManager.EXTRA_DEVICE, device))
        byName.remove(deviceName)
    }

    fun writtenText(): String = synchronized(written) { written.toString(Charsets.UTF_8.name()) }

    /** Fills [buf] with whole packets of the current frame; a new frame starts every 33 ms. */
    @Synchronized
    fun readVideo(buf: ByteArray, len: Int): Int {
        val frame = jpeg
        if (offset == 0) {
            val wait = lastFrameMs + 33 - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            lastFrameMs = System.currentTimeMillis()
        }
        var n = 0
        while (n + PACKET <= len && offset < frame.size) {
            val chunk = minOf(PACKET - 2, frame.size - offset)
            val eof = offset + chunk == frame.size
            buf[n] = 2
            buf[n + 1] = (fid or (if (eof) 0x02 else 0) or 0x80).toByte()
            System.arraycopy(frame, offset, buf, n + 2, chunk)
            n += 2 + chunk
            offset += chunk
            if (eof) { offset = 0; fid = fid xor 1; break }
        }
        return n
    }
}
