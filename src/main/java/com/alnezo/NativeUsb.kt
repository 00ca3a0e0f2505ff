/*
 * JNI bridge to Linux usbdevfs for what Android's Java USB API cannot do: claim a hidden
 * interface, switch alternate settings, bulk reads on it and isochronous URB streaming. All calls
 * take the file descriptor of an open UsbDeviceConnection. Failures come back as negative errno
 * values (for example -19 ENODEV, -9 EBADF, -108 ESHUTDOWN); errName names them. The C side is
 * src/main/c/nativeusb.c, loaded as libnativeusb.
 */
package com.alnezo

object NativeUsb {

    val available: Boolean = try {
        System.loadLibrary("nativeusb"); true
    } catch (_: Throwable) {
        false
    }

    external fun claimInterface(fd: Int, ifnum: Int): Int
    external fun setInterface(fd: Int, ifnum: Int, alt: Int): Int
    /** Bulk transfer on endpoint [ep] of up to [len] bytes of [buf]; bytes moved or -errno. */
    external fun bulkTransfer(fd: Int, ep: Int, buf: ByteArray, len: Int, timeoutMs: Int): Int
    /** Submits [numUrbs] iso URBs of [numPkts] packets; a handle above 0, or -errno. */
    external fun isoStart(fd: Int, ep: Int, pktSize: Int, numPkts: Int, numUrbs: Int): Long
    /**
     * Waits up to [timeoutMs] for completed URBs, packs each received packet into [out] as
     * [u16le length][bytes], resubmits the URBs and returns the packed size (0 on timeout) or -errno.
     */
    external fun isoReap(handle: Long, out: ByteArray, timeoutMs: Int): Int
    external fun isoStop(handle: Long)
    external fun errName(err: Int): String
}
