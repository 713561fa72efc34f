package com.pelmerio.mdm.network

import android.os.Looper
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.services.Core
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.samsung.android.knox.EnterpriseDeviceManager
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.VpnService
import java.net.InetAddress
import org.robolectric.annotation.*
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Robolectric has no VpnService.Builder shadow; the platform's parses literals with libcore's InetAddress.parseNumericAddress, not on a JVM. */
@Implements(VpnService.Builder::class)
class VpnBuilderShadow {
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(a: String, p: Int): VpnService.Builder = real.addAddress(InetAddress.getByName(a), p)
    @Implementation fun addRoute(a: String, p: Int): VpnService.Builder = real.addRoute(InetAddress.getByName(a), p)
    @Implementation fun addDnsServer(a: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(a))
    /** Plays the system VPN service, which under Robolectric gives no tunnel (establish() returns null). */
    @Implementation fun establish(): ParcelFileDescriptor = Tun().also { built = real }
    companion object { var built: VpnService.Builder? = null }
}

/** The tunnel's descriptor; Robolectric's ParcelFileDescriptor reads and closes its fd by reflection JDK 17 refuses. */
class Tun : ParcelFileDescriptor(open(File.createTempFile("net3-tun", null), MODE_READ_WRITE)) {
    var closed = false
    override fun getFd() = 3
    override fun close() { closed = true }
}

/** F2 the firewall redirect proxy's tunnel through the local proxy; F3 VpnOnDemand's start/stop intents. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnBuilderShadow::class])
class FirewallVpnTest {
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val app = PelmerioApp.instance

    private fun policy(json: String) = runBlocking { AppDatabase.policyConfigRepository.insert(Gson().fromJson(json, PolicyConfig::class.java)) }

    private fun <T> call(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { d.await() }
    }

    @Test
    fun redirectedConnectionIsTunnelledThroughTheLocalProxy() {
        val accepted = AtomicInteger()
        val origin = ServerSocket(0).also { ss -> thread(isDaemon = true) { while (true) ss.accept().use { s ->
            accepted.incrementAndGet()
            val b = ByteArray(4).also { DataInputStream(s.getInputStream()).readFully(it) }
            s.getOutputStream().write("pong ".toByteArray() + b)
        } } }
        policy("""{"iptables_block_exceptions":["127.0.0.2"]}""")
        app.helper.activateCore()
        Robolectric.buildService(Core::class.java, shadowOf(app).nextStartedService).create()
        repeat(50) { if (runCatching { Socket("127.0.0.1", 23435).close() }.isFailure) Thread.sleep(100) }
        // plays the firewall's REDIRECT: the accepted side goes to FirewallProxyThread with the destination NativeBridge reads on a device
        val redirect = ServerSocket(0)
        val pool = Executors.newCachedThreadPool()
        fun redirected(dst: String) = Socket("127.0.0.1", redirect.localPort).also { it.soTimeout = 10_000
            FirewallProxyThread(redirect.accept(), pool, dst).run() }

        // loopback is bypassed by the local proxy: CONNECT opens a tunnel straight to the origin
        redirected("127.0.0.1:${origin.localPort}").use { c ->
            c.getOutputStream().write("ping".toByteArray())
            assertEquals("pong ping", String(c.getInputStream().readBytes()))
        }
        // an address on the policy's IP block list: the local proxy closes unanswered and so does the firewall proxy
        redirected("127.0.0.2:${origin.localPort}").use { c -> assertEquals(-1, c.getInputStream().read()) }
        assertEquals(1, accepted.get())
    }

    @Test
    fun vpnStartsAndStopsThroughItsIntentsAndTogglesTheGlobalProxy() {
        while (app.restrictionsManager == null) Thread.sleep(10)
        call { AppDatabaseHelper.updateAppDetails(0x0C, 1); app.updateRestrictionManager() }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        cm.allNetworks.forEach { shadowOf(cm).setLinkProperties(it, LinkProperties()) }
        val proxy = EnterpriseDeviceManager.getInstance(app).globalProxy
        fun vpnState() = call { AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().first() }?.isVPNActive
        fun waitFor(check: () -> Boolean) { repeat(300) { if (check()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }

        // exclusive (non-generic) mode: the tunnel on the local proxy, the device global proxy off
        VpnOnDemand.start(app, false, false)
        val vpn = Robolectric.buildService(VpnOnDemand::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val tun = vpn.vpn as Tun
        assertEquals(listOf("10.1.10.1/32") to listOf("0.0.0.0/0"), (VpnBuilderShadow.built as VpnOnDemand.Builder).run { listAddress to listRoute })
        waitFor { vpnState() == true && !GlobalSharedPreferences.getBoolean("IS_GLOBAL_PROXY_ENABLED", true) }
        assertEquals(true, vpnState())
        assertFalse(GlobalSharedPreferences.getBoolean("IS_GLOBAL_PROXY_ENABLED", true))
        assertNull(proxy.globalProxy)

        // stop: tunnel closed, recorded off, and the global proxy back on the local proxy
        VpnOnDemand.stop(app)
        vpn.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(tun.closed && vpn.vpn == null)
        waitFor { vpnState() == false && proxy.globalProxy != null }
        assertEquals(false, vpnState())
        assertEquals("127.0.0.1:23435", proxy.globalProxy?.let { "${it.hostname}:${it.portNumber}" })
        assertTrue(GlobalSharedPreferences.getBoolean("IS_GLOBAL_PROXY_ENABLED", false))
    }
}
