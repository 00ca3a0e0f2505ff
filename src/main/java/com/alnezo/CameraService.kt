/*
 * Foreground service that keeps the cameras streaming. On start it initialises CameraEngine,
 * registers the USB attach/detach/permission receiver, serves each slot as MJPEG over HTTP on
 * AppState.HTTP_PORT (plain sockets, one thread per client) and advertises the name with
 * MdnsAdvertiser. A repeated start only refreshes the notification. onDestroy undoes all of it.
 */
package com.alnezo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

/**
 * Not bound. onStartCommand can run many times, so each thing it creates is guarded by a flag or a
 * null check, and onDestroy releases each one after checking the same guard.
 */
class CameraService : Service() {

    companion object {
        const val CHANNEL_ID = "camera_service"
        const val NOTIFICATION_ID = 1
        /**
         * Multipart boundary token: each part starts with --frame, which CameraServiceTest reads
         * back line by line.
         */
        private const val BOUNDARY = "frame"
    }

    /**
     * Volatile because client threads poll it. Setting it to null in onDestroy is what ends every
     * stream loop, and a non-null value also stops a repeat start from binding a second server.
     */
    @Volatile private var server: ServerSocket? = null
    /**
     * The cached pool adds one daemon thread per connected client. shutdownNow in onDestroy
     * interrupts them, so a client waiting in stream's await gets InterruptedException, which
     * serve catches.
     */
    private val clients = Executors.newCachedThreadPool { r -> Thread(r, "http-client").apply { isDaemon = true } }
    /**
     * unregisterReceiver throws for a receiver that is not registered, so this flag guards both
     * the single registration and the single unregistration.
     */
    private var receiverRegistered = false
    /**
     * Last state shown in the notification text. slotListener compares against it, so the
     * notification is only reposted when the value flips.
     */
    private var streaming = false

    private val slotListener = AppState.SlotListener {
        // True when at least one slot currently holds a frame.
        val now = AppState.slots.any { it.frameBytes != null }
        if (now != streaming) { streaming = now; notifyState() }
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // A broadcast without a device extra is ignored.
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                // A device with the ETVR vendor id and product 0x1001 goes to noteJtagDevice;
                // every other attached device goes to handleAttached.
                UsbManager.ACTION_USB_DEVICE_ATTACHED ->
                    if (device.vendorId == AppState.ETVR_VID && device.productId == 0x1001) CameraEngine.noteJtagDevice(device)
                    else CameraEngine.handleAttached(device)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> CameraEngine.handleDetached(device)
                // A missing EXTRA_PERMISSION_GRANTED counts as denied.
                CameraEngine.ACTION_USB_PERMISSION -> CameraEngine.handlePermissionResult(
                    device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts to it. IMPORTANCE_LOW keeps the
        // ongoing notification silent.
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(
            CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start, so each repeat reposts the notification with the current
        // streaming text.
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        CameraEngine.init(this)
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(CameraEngine.ACTION_USB_PERMISSION)
            }
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from the system and from
            // this app.
            ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        // If the bind failed, server stays null, and this whole block runs again on the next
        // start.
        if (server == null) {
            try {
                startServer()
            } catch (e: IOException) {
                // A bind failure is only logged. mDNS is still advertised, and the service keeps
                // running without HTTP.
                AppState.appendLog("HTTP server failed on port ${AppState.HTTP_PORT}: ${e.message}")
            }
            MdnsAdvertiser.start(this, AppState.getMdnsName(this), AppState.HTTP_PORT)
            AppState.addSlotListener(slotListener)
        }
        // START_STICKY lets the system recreate the service after it is killed. It then calls this
        // method with a null intent, which is not read here.
        return START_STICKY
    }

    override fun onDestroy() {
        // Removed first, so slot changes made by CameraEngine.shutdown below no longer reach this
        // service's notification.
        AppState.removeSlotListener(slotListener)
        if (receiverRegistered) { unregisterReceiver(usbReceiver); receiverRegistered = false }
        // Closing the socket makes the blocked accept throw, which ends the accept thread.
        // Clearing server then ends each stream loop within one await timeout.
        try { server?.close() } catch (_: IOException) {}
        server = null
        // Interrupts client threads, so streams blocked in await leave at once instead of after
        // their timeout.
        clients.shutdownNow()
        MdnsAdvertiser.stop()
        // CameraServiceTest checks that every slot's frameBytes is null after this call.
        CameraEngine.shutdown()
        super.onDestroy()
    }

    /**
     * The text depends on streaming, so slotListener updates that field before asking for a
     * rebuild.
     */
    private fun buildNotification(): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(if (streaming) R.string.service_streaming else R.string.service_running))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()

    /**
     * Reposts under the same id, which replaces the foreground notification in place.
     */
    private fun notifyState() {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private fun startServer() {
        val ss = ServerSocket()
        // Must be set before bind. It lets a restarted service bind the port while old connections
        // still linger in TIME_WAIT.
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(AppState.HTTP_PORT))
        server = ss
        AppState.appendLog("HTTP server on port ${AppState.HTTP_PORT}")
        Thread({
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (_: IOException) { break }
                // A connection accepted during shutdown is closed here, since execute on a
                // shut-down pool throws RejectedExecutionException.
                if (clients.isShutdown) { s.close(); break }
                clients.execute { serve(s) }
            }
        }, "http-accept").apply { isDaemon = true }.start()
    }

    /**
     * Maps the three stream paths to slot indices. null sends serve on to the index page or to a
     * 404.
     */
    private fun slotForRoute(route: String): Int? = when (route) {
        "/face" -> AppState.SLOT_FACE
        "/eyer" -> AppState.SLOT_EYE_R
        "/eyel" -> AppState.SLOT_EYE_L
        else -> null
    }

    private fun serve(s: Socket) {
        try {
            s.use {
                val input = s.getInputStream().bufferedReader(Charsets.US_ASCII)
                // Takes the second word of the request line and drops any query, so "GET /face?x=1
                // HTTP/1.1" gives /face. A closed stream or a one-word line returns, and use
                // closes the socket without a reply.
                val route = input.readLine()?.split(' ')?.getOrNull(1)?.substringBefore('?') ?: return
                // Headers are read and ignored.
                while (input.readLine()?.isNotEmpty() == true) {}
                // Buffered so each header block or part leaves in one flush.
                val out = BufferedOutputStream(s.getOutputStream())
                val slot = slotForRoute(route)
                when {
                    slot != null -> stream(slot, out)
                    route == "/" -> {
                        val page = "<html><body><h1>${getString(R.string.app_name)}</h1>" +
                            "<p><a href=\"/face\">/face</a></p><p><a href=\"/eyer\">/eyer</a></p>" +
                            "<p><a href=\"/eyel\">/eyel</a></p></body></html>"
                        // toByteArray encodes UTF-8, which matches the declared charset, and
                        // Content-Length counts those bytes, not characters.
                        respond(out, "200 OK", "text/html; charset=utf-8", page.toByteArray())
                    }
                    else -> respond(out, "404 Not Found", "text/plain", "Not found\n".toByteArray())
                }
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {}
    }

    private fun respond(out: OutputStream, status: String, type: String, body: ByteArray) {
        // HTTP/1.0 with Connection: close means one response per connection; serve's use block
        // then closes the socket.
        out.write("HTTP/1.0 $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(body)
        out.flush()
    }

    // Each client waits on the slot's frameAvailable under frameLock and sends every new frame
    // as one multipart part; a slot with no camera keeps the client waiting.
    private fun stream(idx: Int, out: OutputStream) {
        // There is no Content-Length here: the multipart response runs until the client
        // disconnects, or until server becomes null during shutdown.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=$BOUNDARY\r\n" +
            "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray())
        out.flush()
        val slot = AppState.slots[idx]
        // Compared by identity, so a frame is sent again only once frameBytes points to a
        // different array, even one with equal content.
        var last: ByteArray? = null
        while (server != null) {
            val frame = slot.frameLock.withLock {
                // The loop covers spurious wakeups and timeouts. The one-second timeout is what
                // lets it notice server becoming null when no frame arrives.
                while (server != null && (slot.frameBytes == null || slot.frameBytes === last)) {
                    slot.frameAvailable.await(1, TimeUnit.SECONDS)
                }
                // This is null only when server became null before any frame was present; the
                // elvis return then ends the stream.
                slot.frameBytes
            } ?: return
            last = frame
            // Each part is the boundary line, its own type and length headers, the JPEG bytes and
            // a closing CRLF, flushed at once so the client gets each frame as it comes.
            out.write("--$BOUNDARY\r\nContent-Type: image/jpeg\r\nContent-Length: ${frame.size}\r\n\r\n".toByteArray())
            out.write(frame)
            out.write("\r\n".toByteArray())
            out.flush()
        }
    }
}
