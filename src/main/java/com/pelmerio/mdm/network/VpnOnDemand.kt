/*
 * Runs an Android VpnService that captures device traffic in a tun interface and passes its
 * descriptor to a native bridge, which forwards to a local HTTP proxy on loopback port 23435.
 * Callers send start or stop intents through the companion helpers, and onStartCommand reads the
 * mode and filtering flags and calls internalStart or internalStop. internalStart builds the
 * interface with createVPNBuilder, establishes it and starts the native bridge. It then turns the
 * global proxy on or off according to the mode and records the VPN state in the database off the
 * main thread. The vpn field is the shared state: non-null means running, and it stops a second
 * start from building again and a second stop from tearing down again.
 */
package com.pelmerio.mdm.network

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.text.TextUtils

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper

import goldzweigapps.com.core.collections.isNotNullOrEmpty
import goldzweigapps.com.core.preferences.GlobalSharedPreferences

import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress

import org.koin.java.KoinJavaComponent.inject
import kotlin.text.trimIndent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.firstOrNull

/**
 * A started service whose lifetime is driven by start and stop intents, by binding, and by the
 * platform revoking the VPN.
 */
class VpnOnDemand : VpnService() {

    companion object {
        private const val ACTION_START = "start"
        private const val ACTION_STOP = "stop"
        /**
         * Extra keys read back in onStartCommand; when an extra is absent, generic mode defaults
         * to true and filtering off defaults to false.
         */
        const val IS_GENERIC_MODE = "is_generic_mode"
        const val FILTERING_OFF = "filtering_off"

        /**
         * Addresses use a host prefix of /32 for IPv4 and /128 for IPv6, while the routes use
         * prefix 0, so all traffic of each address family enters the interface.
         */
        private const val VPN4_ADDRESS = "10.1.10.1"
        private const val VPN4_ROUTE = "0.0.0.0"
        private const val VPN6_ADDRESS = "fd00:1:fd00:1:fd00:1:fd00:1"
        private const val VPN6_ROUTE = "0:0:0:0:0:0:0:0"
        /**
         * Loopback endpoint of the local proxy; startNative hands it to the native bridge, and
         * createVPNBuilder also sets it as the interface's HTTP proxy on Q and later.
         */
        private const val PROXY_HOST = "127.0.0.1"
        private const val PROXY_PORT = 23435

        /**
         * Loads the native library when the companion is first used, before any external method
         * below can be called; if the load fails it throws and the class cannot be used.
         */
        init {
            System.loadLibrary("tun2http")
        }

        /**
         * The service ignores a start while an interface is already up, so changing the mode needs
         * a stop followed by a start.
         */
        fun start(context: Context, isGenericMode: Boolean, isFilteringOff: Boolean) {
            Intent(context, VpnOnDemand::class.java)
                .apply {
                    action = ACTION_START
                    putExtra(IS_GENERIC_MODE, isGenericMode)
                    putExtra(FILTERING_OFF, isFilteringOff)
                }
                .also(context::startService)
        }

        /**
         * A stop carries no extras, so internalStop receives filteringOff as false and re-enables
         * the global proxy whenever a VPN was running.
         */
        fun stop(context: Context) {
            Intent(context, VpnOnDemand::class.java)
                .apply { action = ACTION_STOP }
                .also(context::startService)
        }
    }

    /**
     * Descriptor of the established tun; null means no VPN. internalStart builds only when it is
     * null, and every teardown path closes it and resets it to null.
     */
    var vpn: ParcelFileDescriptor? = null

    // Track which mode we're running in
    private var isGenericMode = true
    /**
     * Kept so that onRevoke can clean up with the same filtering flag that the interface was
     * started with.
     */
    private var currentIsFilteringOff = false
    /**
     * Adds the fixed public resolvers as strings first, then the upstream addresses through
     * addDnsServerAddress, which also records them in listDns, in the order createVPNBuilder
     * collected them.
     */
    private fun addDnsServers(builder: Builder, dnsServers: List<InetAddress>) {
        val publicDns = ArrayList<String>().apply {
            // IPv4
            add("8.8.8.8")
            add("8.8.4.4")
            // IPv6
            add("2001:4860:4860::8888")
            add("2001:4860:4860::8844")
            // Cloudflare
            add("1.1.1.1")
            add("1.0.0.1")
            add("2606:4700:4700::1111")
            add("2606:4700:4700::1001")
        }
        publicDns.forEach { builder.addDnsServer(it) }
        dnsServers.forEach { builder.addDnsServerAddress(it) }
    }

    /**
     * Returns true at the first Inet6Address; an empty list gives false, and createVPNBuilder then
     * adds no IPv6 address or route.
     */
    private fun hasIpV6Servers(list: List<InetAddress>): Boolean {
        for (rr in list) {
            if (rr is Inet6Address) return true
        }
        return false
    }

    /**
     * When vpn is already set it only logs, so repeated starts keep the first mode. Exceptions
     * from createVPNBuilder, such as the no-network one, propagate to onStartCommand. A
     * SecurityException from establish is logged here and yields null, and other establish
     * failures also yield null through createVPNNeededPFD.
     */
    private fun internalStart(context: Context, isGenericMode: Boolean = true, filteringOff: Boolean) {
        if (vpn == null) {
            // The modes are stored before building because createVPNBuilder reads isGenericMode to
            // choose between the allow list and the deny list.
            this.isGenericMode = isGenericMode
            this.currentIsFilteringOff = filteringOff
            LLog.D(
                LLog.GetLogCategory(),
                "[-VPN-] Attempt to start VPN ${if (this.isGenericMode) "GENERIC MODE (co-op+allow)" else "NON-GENERIC MODE (exclusive+deny)"} filteringOff: $currentIsFilteringOff"
            )
            val builder = createVPNBuilder(context)
            LLog.D(LLog.GetLogCategory(), "[-VPN-] builder $builder")
            vpn = try {
                createVPNNeededPFD(builder)
            } catch (e: SecurityException) {
                LLog.E(
                    LLog.GetLogCategory(),
                    "[-VPN-] SEx while creating PFD",
                    e
                )
                null
            }

            if (vpn != null) {
                // A native start failure is only logged; the descriptor stays set, so the proxy
                // and state steps below still run.
                try {
                    startNative(vpn!!)
                } catch (e: Exception) {
                    LLog.E(LLog.GetLogCategory(),"[-VPN-] Native VPN bridge could not start")
                }

                // Ensure Global Proxy matches the current mode
                if (this@VpnOnDemand.isGenericMode) {
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[-VPN-] GENERIC MODE (co-op+allow) - make sure Global Proxy is active (even if VPN is starting)"
                    )
                    // Proxy changes run on the application scope's IO dispatcher, so they finish
                    // after this method returns and are not tied to the service's lifetime.
                    PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
                        ensureGlobalProxy(filteringOff)
                    }
                } else {
                    // Non-generic mode: disable Global Proxy
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[-VPN-] NON-GENERIC MODE (exclusive+deny) - make sure Global Proxy is OFF"
                    )
                    PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
                        disableGlobalProxy()
                    }
                }

                // The database write is cancelled with a timeout exception if it takes longer than
                // 2000 ms.
                PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
                    withTimeout(2000L) {
                        AppDatabase.runtimeAppStatusRepository
                            .updateVPNState(vpn != null)
                    }
                }
            } else {
                LLog.E(
                    LLog.GetLogCategory(),
                    "[-VPN-] VPN PFD is null"
                )
            }
        } else {
            LLog.I(
                LLog.GetLogCategory(),
                "[-VPN-] VPN is already started - instance $vpn"
            )
        }
    }

    /**
     * Stops native forwarding before closing the descriptor, then clears vpn so that a later start
     * can build again. When no VPN is running, only the foreground notification is removed.
     */
    private fun internalStop(filteringOff: Boolean) {
        // Keep a reference to the current VPN descriptor
        val currentVpn = vpn

        if (currentVpn != null) {
            stopNative(currentVpn)
            stopVPN(currentVpn)
            vpn = null

            LLog.I(
                LLog.GetLogCategory(),
                "[-VPN-] Stopping VPN ${if (this@VpnOnDemand.isGenericMode) "GENERIC MODE (co-op+allow)" else "NON-GENERIC MODE (exclusive+deny)"} filteringOff: $currentIsFilteringOff"
            )

            PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
                withTimeout(2000L) {
                    AppDatabase.runtimeAppStatusRepository
                        .updateVPNState(vpn != null)
                }
            }

            // Restore Global Proxy once the VPN stops
            PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
                ensureGlobalProxy(filteringOff)
            }
        }

        // On N and later the flag form is used; older releases use the boolean form, where true
        // likewise removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this@VpnOnDemand.stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            this@VpnOnDemand.stopForeground(true)
        }
    }

    /**
     * When filtering is off by policy it returns before touching either the proxy or the
     * preference, so both keep their previous values.
     */
    internal suspend fun ensureGlobalProxy(isFilteringOff: Boolean) {
        if (isFilteringOff) {
            LLog.D(
                LLog.GetLogCategory(),
                "[-VPN-] Filtering off by Policy Config"
            )
            return
        }
        LLog.D(
            LLog.GetLogCategory(),
            "[-VPN-] Should ensure Global Proxy"
        )

        // If restrictionsManager or its helper is null the call is skipped, but the preference
        // below is still set to true.
        PelmerioApp.instance.restrictionsManager?.helper
            ?.setProxyState(
                Restriction.ENABLED, false, 0
            )

        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", true)
    }

    internal suspend fun disableGlobalProxy() {
        LLog.D(
            LLog.GetLogCategory(),
            "[-VPN-] Disable Global Proxy"
        )
        // As with enabling, a null manager or helper skips the call, but the preference is still
        // written as false.
        PelmerioApp.instance.restrictionsManager?.helper
            ?.setProxyState(
                Restriction.DISABLED, false, 0
            )

        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", false)
    }

    /**
     * Configures the interface without establishing it: addresses and routes, MTU, per-app lists,
     * HTTP proxy and DNS. Only internalStart calls it.
     */
    private fun createVPNBuilder(context: Context): Builder {
        val builder = Builder(context).apply {
            setSession("MDM VPN")
            try {
                // IPv4 VPN address
                addAddress(32, VPN4_ADDRESS)
                addRoute(0, VPN4_ROUTE)
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-VPN-] Using VPN4 => $VPN4_ADDRESS / $VPN4_ROUTE"
                )
            } catch (e: Exception) {
                LLog.E(LLog.GetLogCategory(),"[-VPN-] Failed to add VPN4 routes", e)
            }

            // 2) Collect upstream DNS servers (both IPv4 and IPv6), de-duplicated
            val context = PelmerioApp.instance.applicationContext
            val dnsServers = HashSet<InetAddress>()
            val dns = ArrayList<InetAddress>()
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network it throws VpnNetworkException, and that aborts the whole
            // start.
            val activeNetwork = cm.activeNetworkInfo
                ?: throw NetworkManager.VpnNetworkException("No DNS Server")

            for (nw in cm.allNetworks) {
                val ni = cm.getNetworkInfo(nw) ?: continue
                if (!ni.isConnected) continue
                if (ni.type != activeNetwork.type || ni.subtype != activeNetwork.subtype) continue
                val lp = cm.getLinkProperties(nw)!!
                for (addr in lp.dnsServers) {
                    if (dnsServers.add(addr)) dns.add(addr)
                }
            }

            // 3) Conditionally add IPv6 VPN address & route only if upstream has IPv6 DNS
            if (hasIpV6Servers(dns)) {
                try {
                    LLog.D(LLog.GetLogCategory(),"[-VPN-] Using VPN6 => $VPN6_ADDRESS / $VPN6_ROUTE")
                    // IMPORTANT: prefix is 128 for IPv6
                    addAddress(128, VPN6_ADDRESS)
                    addRoute(0, VPN6_ROUTE)
                    addRoute(0, "::")
                } catch (e: Exception) {
                    LLog.E(LLog.GetLogCategory(),"[-VPN-] Failed to add VPN6 routes", e)
                }
            }
            // The MTU is read from the same native library that handles the packets.
            setMtu(jni_get_mtu())

            // Different app filtering based on mode
            val helper: Helper by inject(Helper::class.java)
            val ownPackages = listOf(PelmerioApp.instance.packageName)

            // In allow mode only the listed apps route through the VPN; in deny mode every app
            // except the listed ones does, following the VpnService.Builder rules.
            if (isGenericMode) {
                // Generic mode: Use Allow mode (co-op + allow)
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-VPN-] building for Allow mode"
                )

                try {
                    val allowApps =
                        runBlocking(Dispatchers.IO) {
                            // Blocks the calling thread until the first policy config is emitted;
                            // with no config, or a config without the list, the value is null.
                            AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
                                ?._vpn_allow_list
                        }

                    // Default packages added to a configured allow list
                    val pks = listOf("com.android.systemui", "com.whatsapp")

                    // A null or empty configured list adds nothing, and with no allowed app the
                    // platform routes every app through the VPN. Example: a list [a, b] adds a, b
                    // and the two defaults, each only if it is installed.
                    if (allowApps != null && allowApps.isNotNullOrEmpty()) {
                        (allowApps + pks).onEach {
                            // Empty names and packages that are not installed are skipped, because
                            // addAllowedApplication throws NameNotFoundException for unknown
                            // packages.
                            if (it.isNotEmpty() && isAppInstalled(it)) {
                                addAllowedApplication(it)
                            }
                        }
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    LLog.E(
                        LLog.GetLogCategory(),
                        "Could not find package",
                        e
                    )
                }
            } else {
                // Non-generic mode: Use Deny mode (exclusive + deny)
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-VPN-] building for Deny mode"
                )

                try {
                    val denyApps =
                        runBlocking(Dispatchers.IO) {
                            AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
                                ?._vpn_deny_list
                        }

                    // A null or empty deny list adds nothing, so every app uses the VPN.
                    if (!denyApps.isNullOrEmpty()) {
                        denyApps.onEach {
                            if (it.isNotEmpty() && isAppInstalled(it)) {
                                addDisallowedApplication(it)
                            }
                        }
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    LLog.E(
                        LLog.GetLogCategory(),
                        "Could not find package",
                        e
                    )
                }
            }

            // Point the VPN's HTTP proxy at the local proxy
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-VPN-] setting direct proxy"
                )
                // PROXY_HOST and PROXY_PORT: the address the native bridge forwards to.
                // The platform call exists only from Android Q.
                setHttpProxy(ProxyInfo.buildDirectProxy(PROXY_HOST, PROXY_PORT))
            }

            // The collected upstream list is passed along; the fixed resolvers are added ahead of
            // it inside addDnsServers.
            addDnsServers(builder = this, dns)

            LLog.D(
                LLog.GetLogCategory(),
                "[-VPN-] VPN prepared with = ${if (this@VpnOnDemand.isGenericMode) "GENERIC MODE (co-op+allow)" else "NON-GENERIC MODE (exclusive+deny)"} filteringOff: $currentIsFilteringOff"
            )
        }
        return builder
    }

    /**
     * Returns the descriptor from establish, which can itself be null. A SecurityException is
     * rethrown for internalStart to log; any other Throwable is logged and becomes null.
     */
    private fun createVPNNeededPFD(builder: Builder) =
        try {
            builder.establish()
        } catch (e: SecurityException) {
            //permission error
            throw e
        } catch (e: Throwable) {
            LLog.E(
                LLog.GetLogCategory(),
                "[-VPN-] Exception creating PFD: $e".trimIndent()
            )
            e.printStackTrace()
            null
        }

    private fun startNative(vpn: ParcelFileDescriptor) {
        // The fixed values are unpacked from a Triple, and rcode is passed to the native start
        // unchanged.
        val (rcode, proxyHost, proxyPort) = Triple(
            3,
            PROXY_HOST,
            PROXY_PORT,
        )

        LLog.D(
            LLog.GetLogCategory(),
            "[-VPN-] proxyHost: $proxyHost, proxyPort: $proxyPort"
        )
        // The native start runs only for a non-empty proxy host, and the constant host is never
        // empty.
        if (!TextUtils.isEmpty(proxyHost)) {
            jni_start(vpn.fd, false, rcode, proxyHost, proxyPort)
        }
    }

    /**
     * If stopping by descriptor throws, it logs and retries with -1; a throw from that retry
     * propagates to the caller.
     */
    private fun stopNative(vpn: ParcelFileDescriptor) {
        try {
            jni_stop(vpn.fd)
        } catch (throwable: Throwable) {
            LLog.D(
                LLog.GetLogCategory(),
                throwable.toString()
            )
            throwable.printStackTrace()
            jni_stop(-1)
        }
    }

    /**
     * Closing the descriptor tears down the interface; an IOException is logged and otherwise
     * ignored.
     */
    private fun stopVPN(pfd: ParcelFileDescriptor) {
        LLog.D(LLog.GetLogCategory(), "Stopping")
        try {
            pfd.close()
        } catch (ex: IOException) {
            LLog.D(
                LLog.GetLogCategory(),
                ex.toString()
            )
            ex.printStackTrace()
        }
    }

    /**
     * Native entry points: jni_init runs in onCreate, jni_start and jni_stop bracket each
     * interface, jni_get_mtu is read while building, and jni_done runs in onDestroy.
     */
    private external fun jni_init()
    private external fun jni_start(tun: Int, fwd53: Boolean, rcode: Int, proxyIp: String, proxyPort: Int)
    private external fun jni_stop(tun: Int)
    private external fun jni_get_mtu(): Int
    private external fun jni_done(): Int


    /**
     * Each bind returns a new binder whose only custom transaction triggers onRevoke.
     */
    override fun onBind(intent: Intent): IBinder {
        return ServiceBinder()
    }

    /**
     * Native state is initialised before the superclass onCreate and before any start command can
     * arrive.
     */
    override fun onCreate() {
        jni_init()
        super.onCreate()
    }

    /**
     * Uses the same teardown order as internalStop but without the proxy or database updates; any
     * throw is logged so that jni_done still runs.
     */
    override fun onDestroy() {
        LLog.D(LLog.GetLogCategory(), "Destroy")
        try {
            if (vpn != null) {
                stopNative(vpn!!)
                stopVPN(vpn!!)
                vpn = null
            }
        } catch (throwable: Throwable) {
            LLog.D(LLog.GetLogCategory(), throwable.toString())
            throwable.printStackTrace()
        }
        jni_done()
        super.onDestroy()
    }

    // This is optional.
    override fun onRevoke() {
        // Called by the platform when the VPN is revoked, and also through the binder. It writes
        // the app detail flag as false in the background, then tears down using the filtering flag
        // saved at start, which can re-enable the global proxy.
        LLog.W(LLog.GetLogCategory(),"[-VPN-] VPN service got disconnected. Removing always on")

        PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
            AppDatabaseHelper.updateAppDetails(0x0B, false)
        }

        // Use the current filteringOff value for cleanup
        internalStop(currentIsFilteringOff)
        this.vpn = null
        super.onRevoke()
    }

    /**
     * [onBind] binder class
     */
    inner class ServiceBinder : Binder() {
        /**
         * LAST_CALL_TRANSACTION is handled as a revoke and reported as handled; every other code
         * goes to Binder's default handling.
         */
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            return when (code) {
                IBinder.LAST_CALL_TRANSACTION -> {
                    onRevoke()
                    true
                }

                else -> super.onTransact(code, data, reply, flags)
            }
        }
    }

    /**
     * Every path returns START_STICKY, so the system may recreate the service with a null intent,
     * which is only logged. A given intent runs at most one of the two actions, because its action
     * can equal only one of the strings.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle null intent - can happen when service restarts due to START_STICKY
        if (intent == null) {
            LLog.E(
                LLog.GetLogCategory(),
                "Received null intent in onStartCommand (VpnOnDemand)"
            )
            return START_STICKY
        }

        LLog.D(LLog.GetLogCategory(), "Received $intent")

        // Get the configuration from the intent
        val isGenericMode = intent.getBooleanExtra(
            IS_GENERIC_MODE,
            true
        )

        val filteringOff = intent.getBooleanExtra(
            FILTERING_OFF,
            false
        )

        if (ACTION_START == intent.action) {
            try {
                internalStart(this, isGenericMode, filteringOff)
            } catch (ex: Exception) {
                LLog.E(
                    LLog.GetLogCategory(),
                    "Error while starting vpn service",
                    ex
                )
            }
        }

        if (ACTION_STOP == intent.action) {
            try {
                internalStop(filteringOff)
            } catch (ex: Exception) {
                LLog.E(
                    LLog.GetLogCategory(),
                    "Error while stopping vpn service",
                    ex
                )
            }
        }
        return START_STICKY
    }

    /**
     * Records each address, route and DNS server in a list while passing the call on to the
     * platform builder. The overloads with reversed arguments do the work, and the overrides
     * delegate to them, so calls in either argument order are recorded.
     */
    inner class Builder(context: Context) : VpnService.Builder() {
        val listAddress = ArrayList<String>()
        val listRoute = ArrayList<String>()

        val listDns = ArrayList<InetAddress>()

        init {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            connectivityManager?.activeNetworkInfo
        }


        /**
         * Returns this subclass instance so that chained calls keep going through the recording
         * methods.
         */
        override fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
            addAddress(prefixLength, address)
            return this
        }

        fun addAddress(prefixLength: Int, address: String) {
            listAddress.add("$address/$prefixLength")
            super.addAddress(address, prefixLength)
        }


        override fun addDnsServer(address: InetAddress): VpnService.Builder {
            addDnsServerAddress(address)

            return this
        }

        fun addDnsServerAddress(address: InetAddress) {
            listDns.add(address)
            super.addDnsServer(address)
        }

        override fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
            addRoute(prefixLength, address)
            return this
        }

        fun addRoute(prefixLength: Int, address: String) {
            listRoute.add("$address/$prefixLength")
            super.addRoute(address, prefixLength)
        }


        /**
         * Overridden only to return this; the MTU is not recorded.
         */
        override fun setMtu(mtu: Int): VpnService.Builder {
            super.setMtu(mtu)
            return this
        }
    }
}

/**
 * Returns true when getPackageInfo succeeds; any exception, including NameNotFoundException,
 * counts as not installed.
 */
private fun Context.isAppInstalled(packageName: String) = runCatching { packageManager.getPackageInfo(packageName, 0) }.isSuccess
