package com.pelmerio.mdm.network

import android.net.*
import android.os.*
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.services.Core
import com.pelmerio.mdm.db.*
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.samsung.android.knox.EnterpriseDeviceManager
import java.io.File
import java.net.*
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

/** The platform Builder needs libcore's InetAddress.parseNumericAddress; establish() gives null */
@Implements(VpnService.Builder::class)
class VpnBuilderShadow {
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(a: String, p: Int) = real.addAddress(InetAddress.getByName(a), p)
    @Implementation fun addRoute(a: String, p: Int) = real.addRoute(InetAddress.getByName(a), p)
    @Implementation fun addDnsServer(a: String) = real.addDnsServer(InetAddress.getByName(a))
    /** the system VPN service's TUN */
    @Implementation fun establish() = Tun()
}

/** Robolectric's ParcelFileDescriptor reads fd by reflection, refused by JDK 17 */
class Tun : ParcelFileDescriptor(open(File.createTempFile("tun", null), MODE_READ_WRITE)) {
    var closed = false; override fun getFd() = 3; override fun close() { closed = true } }

/** Firewall redirect proxy; VpnOnDemand start/stop. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnBuilderShadow::class])
class FirewallVpnTest {
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()

    val app = PelmerioApp.instance

    fun <T> call(block: suspend () -> T): T = CoroutineScope(Dispatchers.IO).async { block() }.let { d ->
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }; runBlocking { d.await() } }

    @Test
    fun firewallProxyTunnelsViaLocalProxy() {
        val origin = ServerSocket(0).also { ss -> thread(isDaemon = true) { while (true) ss.accept().use { s ->
            s.getOutputStream().write("pong ".toByteArray() + s.getInputStream().readNBytes(4)) } } }
        runBlocking { AppDatabase.policyConfigRepository.insert(Gson().fromJson("""{"iptables_block_exceptions":["127.0.0.2"]}""", PolicyConfig::class.java)) }
        Robolectric.buildService(Core::class.java).create()
        repeat(50) { if (runCatching { Socket("127.0.0.1", 23435).close() }.isFailure) Thread.sleep(100) }
        // the firewall REDIRECT; dst is what NativeBridge reads on a device
        val redirect = ServerSocket(0)
        fun redirected(dst: String) = Socket("127.0.0.1", redirect.localPort).also { it.soTimeout = 9000
            FirewallProxyThread(redirect.accept(), Executors.newCachedThreadPool(), dst).run() }

        // loopback is bypassed by the local proxy: CONNECT tunnel reaches the origin
        redirected("127.0.0.1:${origin.localPort}").use { c ->
            c.getOutputStream().write("ping".toByteArray())
            assertEquals("pong ping", String(c.getInputStream().readBytes()))
        }
        // an IP the policy blocks: local proxy closes, so does the firewall proxy
        redirected("127.0.0.2:${origin.localPort}").use { c -> assertEquals(-1, c.getInputStream().read()) }
    }

    @Test
    fun vpnStartStopTogglesTunnelAndGlobalProxy() {
        while (app.restrictionsManager == null) Thread.sleep(10)
        call { AppDatabaseHelper.updateAppDetails(0x0C, 1); app.updateRestrictionManager()
            app.restrictionsManager!!.helper!!.setProxyState(Restriction.ENABLED, false, 0) }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        cm.allNetworks.forEach { shadowOf(cm).setLinkProperties(it, LinkProperties()) }
        val proxy = EnterpriseDeviceManager.getInstance(app).globalProxy
        fun state(vpn: Boolean, on: Boolean) { repeat(300) {
            if (call { AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().first() }?.isVPNActive == vpn
                && proxy.globalProxy?.let { "${it.hostname}:${it.portNumber}" } == "127.0.0.1:23435".takeIf { on }) return
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }; fail("vpn $vpn proxy $on") }

        // non-generic mode: tunnel up, global proxy off
        VpnOnDemand.start(app, false, false)
        val vpn = Robolectric.buildService(VpnOnDemand::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val tun = vpn.vpn as Tun
        state(vpn = true, on = false)
        // stop: tunnel closed, global proxy on again
        VpnOnDemand.stop(app)
        vpn.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(tun.closed && vpn.vpn == null)
        state(vpn = false, on = true)
    }
}
