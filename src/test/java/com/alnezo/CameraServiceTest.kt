/*
 * Starts CameraService under Robolectric and talks to its HTTP server over a real loopback socket.
 * The test checks a repeated start, the /face MJPEG stream frame by frame, a 404, the mDNS log
 * line, and that destroy closes the port and empties every slot. The helpers below parse the
 * multipart framing one line at a time.
 */
package com.alnezo

import android.content.Intent
import java.io.DataInputStream
import java.net.ConnectException
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraServiceTest {

    /**
     * Sends a minimal HTTP/1.1 GET. The 10-second read timeout turns a stalled server into a
     * failure instead of a hang.
     */
    private fun request(path: String): Pair<Socket, DataInputStream> {
        val s = Socket("127.0.0.1", AppState.HTTP_PORT)
        s.soTimeout = 10_000
        s.getOutputStream().write("GET $path HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
        return s to DataInputStream(s.getInputStream())
    }

    @Suppress("DEPRECATION")
    private fun DataInputStream.line(): String = readLine()

    /**
     * Reads one part in order: boundary, type, length header, blank line, exactly len bytes, then
     * the trailing CRLF.
     */
    private fun DataInputStream.part(): ByteArray {
        assertEquals("--frame", line())
        assertEquals("Content-Type: image/jpeg", line())
        val len = line().substringAfter(": ").toInt()
        line()
        return ByteArray(len).also { readFully(it); line() }
    }

    @Test
    fun servesMjpegAdvertisesAndStops() {
        val controller = Robolectric.buildService(CameraService::class.java,
            Intent("com.alnezo.SERVICE_START")).create().startCommand(0, 1)
        controller.startCommand(0, 2)   // a second start opens no second server
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Service running", shadowOf(notification).contentText)

        val (client, input) = request("/face")
        assertEquals("HTTP/1.0 200 OK", input.line())
        while (input.line().isNotEmpty()) {}
        Thread.sleep(200)
        val first = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)
        val second = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 4, 5)
        // Each frame is a separate array, so stream sees a new reference and sends it; the second
        // frame must arrive as its own part.
        CameraEngine.processFrame(AppState.slots[0], first, 0)
        assertArrayEquals(first, input.part())
        CameraEngine.processFrame(AppState.slots[0], second, 0)
        assertArrayEquals(second, input.part())
        client.close()

        val (other, otherIn) = request("/nope")
        assertEquals("HTTP/1.0 404 Not Found", otherIn.line())
        other.close()

        waitUntil { AppState.logSnapshot().contains("mDNS registered: nekoface.local → 10.77.0.1:8080") }

        controller.destroy()
        // Passes once a connect is refused, which shows the server socket was closed by destroy.
        waitUntil(3000) {
            try { Socket("127.0.0.1", AppState.HTTP_PORT).close(); false } catch (_: ConnectException) { true }
        }
        assertTrue(AppState.slots.all { it.frameBytes == null })
    }
}
