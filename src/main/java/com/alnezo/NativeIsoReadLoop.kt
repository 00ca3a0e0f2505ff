/*
 * Drains completed isochronous transfers from a native handle and feeds every packet payload to a
 * UVC assembler until the thread is interrupted or a stopping error code arrives. Each reap fills
 * the output buffer with length-prefixed records, which are unpacked in order. Stats are logged at
 * most every 10 seconds, and only while no frame has been built or bad headers have appeared. On
 * any exit the iso stream is stopped and the interface is returned to alternate setting 0.
 */
package com.alnezo

internal class NativeIsoReadLoop(
    private val numPkts: Int, private val pkt: Int, private val handle: Long,
    private val idx: Int, private val asm: CameraEngine.UvcAssembler,
    private val fd: Int, private val ifnum: Int
) : () -> Unit {
    override fun invoke() {
        // packed output per reap: numPkts x (2B len + pkt bytes)
        val out = ByteArray(numPkts * (2 + pkt) * 4)
        // pkts and bytes accumulate only for the stats line. errs limits logging of non-fatal reap
        // errors to the first five and is never reset.
        var pkts = 0L; var bytes = 0L; var errs = 0
        var lastReport = System.currentTimeMillis(); var firstLogged = false
        try {
            while (!Thread.currentThread().isInterrupted) {
                val n = NativeUsb.isoReap(handle, out, 100)
                when {
                    // Codes -108, -19 and -9 end the loop. Other negative results wait 10 ms and
                    // retry with no limit.
                    n < 0 -> when (n) {
                        -108, -19, -9 -> { CameraEngine.log("Slot $idx: iso ${NativeUsb.errName(n)} — stopping"); break }
                        else -> { if (++errs <= 5) CameraEngine.log("Slot $idx: isoReap ${NativeUsb.errName(n)}"); Thread.sleep(10) }
                    }
                    else -> {
                        // unpack [u16le len][len bytes] sequentially
                        var o = 0
                        // Requires room for a full 2-byte length prefix. A trailing odd byte is
                        // skipped, and n of zero unpacks nothing.
                        while (o + 2 <= n) {
                            // Reads the length as little-endian 16-bit, masking each byte to avoid
                            // sign extension. For example, bytes 0x00 0x0C give 3072.
                            val len = (out[o].toInt() and 0xFF) or ((out[o + 1].toInt() and 0xFF) shl 8)
                            o += 2
                            // A length that runs past n marks a truncated record, and the rest of
                            // this reap is dropped.
                            if (o + len > n) break
                            asm.payload(out, o, len); o += len; pkts++; bytes += len
                        }
                        if (!firstLogged && asm.frames > 0) { firstLogged = true; CameraEngine.log("Slot $idx: first frame (native iso)") }
                        val now = System.currentTimeMillis()
                        // Reporting is throttled to once per 10 s and only while frames is still
                        // zero or badHeaders is nonzero, so a healthy stream stays quiet.
                        if (now - lastReport >= 10_000 && (asm.frames == 0L || asm.badHeaders > 0)) {
                            lastReport = now
                            CameraEngine.log("Slot $idx iso stats: packets=$pkts bytes=$bytes frames=${asm.frames} badHdr=${asm.badHeaders}")
                        }
                    }
                }
            }
        } finally {
            // Always tear down, even on a stray Throwable.
            NativeUsb.isoStop(handle)
            // Runs after isoStop so the interface leaves its streaming alternate setting once
            // transfers have ended.
            NativeUsb.setInterface(fd, ifnum, 0)   // restore alt0
        }
    }
}
