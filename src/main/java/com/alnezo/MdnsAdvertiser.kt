/*
 * Keeps one JmDNS instance advertising an _http._tcp service under the requested name and steers
 * it toward the wanted state on one daemon thread. start, stop and restart only record the wanted
 * name, port and context and schedule sync; the network callback schedules sync as well, after 1.5
 * s. sync compares the wanted name and current IPv4 address with what was last registered and then
 * returns, tears down, or tears down and registers again. The JmDNS, lock and registered fields
 * are touched only on that worker thread.
 */
package com.alnezo

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/**
 * Advertises this device on the LAN as <hostname>.local over mDNS via JmDNS,
 * anchored to the current non-loopback IPv4 address.
 *
 * JmDNS is gated on network availability via ConnectivityManager and is
 * stopped when no usable address is left. A multicast lock is held while
 * registered so inbound mDNS queries are delivered.
 */
object MdnsAdvertiser {

    /**
     * One thread runs every sync and teardown one after another, so the non-volatile fields below
     * need no lock; as a daemon it does not keep the process alive.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "mdns").apply { isDaemon = true }
    }

    /**
     * Written by callers on any thread and read by sync on the worker; a null wantName means
     * advertising should be off.
     */
    @Volatile private var appCtx: Context? = null
    @Volatile private var wantName: String? = null
    @Volatile private var wantPort: Int = 0

    private var jmdns: JmDNS? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * registeredName and registeredIp record what is live, letting sync skip re-registration when
     * nothing changed.
     */
    private var registeredName: String? = null
    private var registeredIp: Inet4Address? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var pendingSync: ScheduledFuture<*>? = null

    /** Register the mDNS name and start tracking network changes for register/unregister. */
    fun start(ctx: Context, hostname: String, port: Int) {
        appCtx = ctx.applicationContext
        wantName = hostname
        wantPort = port
        registerNetworkCallback()
        scheduleSync(0)
    }

    /** Stop advertising and stop tracking network changes. */
    fun stop() {
        wantName = null
        unregisterNetworkCallback()
        // Delay 0 replaces any pending sync with one that sees wantName null and tears down.
        scheduleSync(0)
    }

    /** Re-registers under a new name/port (drops the old registration first). */
    fun restart(ctx: Context, hostname: String, port: Int) {
        appCtx = ctx.applicationContext
        wantName = hostname
        wantPort = port
        // Tear down the old registration immediately so we don't leave a
        // stale name on the LAN during the 300ms debounce window.
        worker.execute { teardown() }
        // The 300 ms delay means a quick series of restart calls ends in one registration with the
        // last name and port.
        scheduleSync(300)
    }

    /**
     * Debounced worker kick: a newer call cancels the pending one, so a
     * burst of network events collapses into one sync.
     */
    @Synchronized
    private fun scheduleSync(delayMs: Long) {
        // cancel(false) does not interrupt a sync already running; it finishes and the new one
        // runs after it on the same thread.
        pendingSync?.cancel(false)
        pendingSync = worker.schedule(::sync, delayMs, TimeUnit.MILLISECONDS)
    }

    /** Runs only on [worker]. Converges the JmDNS state to [wantName]/current address. */
    private fun sync() {
        val name = wantName
        if (name == null) {
            teardown()
            return
        }
        val ip = getLocalIPv4()
        if (ip == null) {
            // Offline: stop JmDNS.
            if (jmdns != null) {
                AppState.appendLog("mDNS: network lost — unregistered")
            }
            teardown()
            return
        }
        // Example: a link-properties event that leaves both the name and the address unchanged
        // returns here without touching JmDNS.
        if (jmdns != null && name == registeredName && ip == registeredIp) return

        teardown()
        val ctx = appCtx ?: return
        try {
            // MulticastLock lets inbound mDNS multicast reach us.
            val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wm.createMulticastLock("nekoface-mdns").apply {
                // Not reference counted, so the single release in teardown frees it however many
                // times acquire ran.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            // A lock failure is only logged; registration still goes ahead without it.
            AppState.appendLog("mDNS: multicast lock failed: ${e.message}")
        }
        try {
            AppState.appendLog("mDNS: starting on ${ip.hostAddress} with hostname '$name'")
            // JmDNS is bound to this address, which is why an address change forces a full
            // teardown and recreate.
            val instance = JmDNS.create(ip, name)
            jmdns = instance
            instance.registerService(
                ServiceInfo.create("_http._tcp.local.", name, wantPort, "Neko Face Tracker")
            )
            registeredName = name
            registeredIp = ip
            AppState.appendLog("mDNS registered: $name.local → ${ip.hostAddress}:$wantPort")
        } catch (e: Exception) {
            AppState.appendLog("mDNS start error: ${e.message}")
            // Clears everything including the lock, leaving registeredName null so the next
            // scheduled sync tries again.
            teardown()
        }
    }

    /**
     * Fields are cleared before closing, so state reads as unregistered even if close throws; the
     * lock is released only while still held.
     */
    private fun teardown() {
        val j = jmdns
        jmdns = null
        registeredName = null
        registeredIp = null
        try {
            j?.unregisterAllServices()
            j?.close()
        } catch (_: Exception) {}
        try { multicastLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        multicastLock = null
    }

    /** Wake [sync] whenever the default network gains, loses, or changes. */
    @Synchronized
    private fun registerNetworkCallback() {
        // A second start does not register a second callback.
        if (netCallback != null) return
        val cm = appCtx?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Each event pushes the pending sync 1.5 s out, so a burst of events within that
            // window yields one sync.
            override fun onAvailable(network: Network) { scheduleSync(1500) }
            override fun onLost(network: Network) { scheduleSync(1500) }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                scheduleSync(1500)
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            netCallback = cb
        } catch (e: Exception) {
            AppState.appendLog("mDNS: network callback failed: ${e.message}")
        }
    }

    @Synchronized
    private fun unregisterNetworkCallback() {
        val cb = netCallback ?: return
        // Cleared before unregistering so a later registerNetworkCallback can add a fresh callback
        // even if this call throws.
        netCallback = null
        val cm = appCtx?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {}
    }

    /**
     * Searches every up, non-loopback interface, not only Wi-Fi, and takes the first IPv4 address
     * that is neither loopback nor link-local (169.254.x.x) in enumeration order; any exception
     * counts as offline.
     */
    private fun getLocalIPv4(): Inet4Address? = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
    } catch (_: Exception) {
        null
    }
}
