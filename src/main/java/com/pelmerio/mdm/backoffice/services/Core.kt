package com.pelmerio.mdm.backoffice.services

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import com.pelmerio.mdm.backoffice.currentPolicyConfig
import com.pelmerio.mdm.backoffice.receivers.ReceiverNetwork
import com.pelmerio.mdm.backoffice.setAcEnforcementCoercingState
import com.pelmerio.mdm.backoffice.shouldDCASRun
import com.pelmerio.mdm.backoffice.receivers.ReceiverPackages
import android.os.Binder
import android.os.HandlerThread
import android.os.IBinder
import com.pelmerio.mdm.network.FirewallProxyForwarderServer
import com.pelmerio.mdm.network.HttpProxyForwarderServer
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/** The service that hosts the local filtering proxy (23435) and the firewall redirect proxy (33435). */
class Core : Service() {
    var httpProxy: HttpProxyForwarderServer? = null
    var httpProxyThread: Thread? = null
    var firewallProxy: FirewallProxyForwarderServer? = null
    var firewallProxyThread: Thread? = null
    /** While true (the stored policy gives the accessibility service work), CheckHandler polls its state once a minute on checkThread. */
    var shouldCheckDetectCurrentAppService = false
    val checkThread = HandlerThread("CheckHandler")
    /** Package events (not delivered to manifest receivers since API 26), network changes and the user's return. */
    val receivers = listOf(ReceiverPackages() to IntentFilter().apply { listOf(Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED,
        Intent.ACTION_PACKAGE_REPLACED).forEach(::addAction); addDataScheme("package") },
        ReceiverNetwork(0) to IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ReceiverNetwork(1) to IntentFilter(Intent.ACTION_USER_PRESENT))

    inner class CoreBinder : Binder() {
        fun getService(): Core = this@Core
    }

    override fun onBind(intent: Intent?): IBinder = CoreBinder()

    override fun onCreate() {
        super.onCreate()
        instance = WeakReference(this)
        startListeners()
        checkThread.start()
        receivers.forEach { (r, f) -> ContextCompat.registerReceiver(this, r, f, ContextCompat.RECEIVER_NOT_EXPORTED) }
        // While the policy gives the accessibility service work, its being off applies the policy's coercion (force_ac_method)
        val policy = runBlocking { currentPolicyConfig() }
        shouldCheckDetectCurrentAppService = policy?.shouldDCASRun() == true
        CheckHandler(this, checkThread.looper, 60_000L) { on ->
            runBlocking { currentPolicyConfig()?._force_ac_method?.let { setAcEnforcementCoercingState(it, !on) } }
        }.sendEmptyMessage(0)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /** Each forwarder's start() blocks in its accept loop, so each runs on its own thread. */
    fun startListeners() {
        if (httpProxy == null) httpProxy = HttpProxyForwarderServer().also { httpProxyThread = thread(name = "HttpProxyForwarder") { it.start() } }
        if (firewallProxy == null) firewallProxy = FirewallProxyForwarderServer().also { firewallProxyThread = thread(name = "FirewallProxyForwarder") { it.start() } }
        isStarted = true
    }

    override fun onDestroy() {
        httpProxy?.stop()
        httpProxyThread?.interrupt()
        firewallProxy?.stop()
        firewallProxyThread?.interrupt()
        isStarted = false
        checkThread.quit()
        receivers.forEach { unregisterReceiver(it.first) }
        instance = null
        super.onDestroy()
    }

    companion object {
        var instance: WeakReference<Core>? = null
        @Volatile var isStarted = false
    }
}
