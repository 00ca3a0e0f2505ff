/*
 * Runs a blocking bulk read loop on a native USB descriptor and hands each packet-sized slice of
 * received data to a UVC assembler. The loop ends when the thread is interrupted, when a
 * device-gone error code arrives, or after a long run of failed reads. It idles while any camera
 * is being opened and logs the first assembled frame once. After repeated failures it passes
 * recovery to CameraEngine.stallRecover before exiting.
 */
package com.alnezo

internal class NativeBulkReadLoop(
    private val pkt: Int, private val fd: Int, private val ep: UsbDescriptors.Endpoint,
    private val idx: Int, private val asm: CameraEngine.UvcAssembler
) : () -> Unit {
    override fun invoke() {
        // Read in pkt-sized chunks, several packets per call, so one bulkTransfer
        // spans many packet boundaries.
        val buf = ByteArray(pkt * 256)
        // Counts consecutive failed reads. Any successful read resets it, and the 101st failure in
        // a row triggers stall recovery.
        var stall = 0
        var firstLogged = false
        while (!Thread.currentThread().isInterrupted) {
            // While openingActive is above zero, no transfer is issued and the loop rechecks every
            // 50 ms.
            if (CameraEngine.openingActive.get() > 0) { Thread.sleep(50); continue }
            val n = NativeUsb.bulkTransfer(fd, ep.address, buf, buf.size, 50)
            when {
                // A zero-length read also counts as success and clears the stall counter.
                n >= 0 -> {
                    stall = 0
                    var off = 0
                    // Slices the read at pkt boundaries so the assembler sees one packet per call.
                    // For example, pkt 512 and n 1300 give slices of 512, 512 and 276.
                    while (off < n) { asm.payload(buf, off, minOf(pkt, n - off)); off += pkt }
                    if (!firstLogged && asm.frames > 0) { firstLogged = true; CameraEngine.log("Slot $idx: first frame (native bulk)") }
                }
                // Codes -19 and -9 stop the loop at once without recovery. Any other negative
                // result counts toward the stall limit, with a 10 ms pause each time.
                n == -19 || n == -9 -> { CameraEngine.log("Slot $idx: native bulk ${NativeUsb.errName(n)} — stopping"); break }
                else -> { if (++stall > 100) { CameraEngine.log("Slot $idx: native bulk stalled (${NativeUsb.errName(n)}), releasing ${CameraEngine.uptimeInfo(idx)}"); CameraEngine.stallRecover(idx, Thread.currentThread()); break }; Thread.sleep(10) }
            }
        }
    }
}
