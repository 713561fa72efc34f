/*
 * Reacts to system broadcasts in one of three roles chosen by kind. On a network change it checks
 * whether WiFi is up and, if so, probes for a walled-garden connection on a background coroutine,
 * posting a captive-network notification when one is found. Separately, and whether or not WiFi is
 * up, it reads the stored policy config, waits the configured delay and re-arms the proxy through
 * Helper when restoring is enabled. The user-returning role re-arms the proxy at once, and the
 * charger role only logs whether power is plugged.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.backoffice.workers.NotificationsManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.meshimer.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import com.pelmerio.mdm.PelmerioApp.Companion.applicationContext
import com.pelmerio.mdm.PelmerioApp.Companion.getInstance

/**
 * kind picks the behaviour: 0 handles network changes, 1 handles the user returning, and any
 * other value handles charger state.
 */
class ReceiverNetwork(private val kind: Int): BroadcastReceiver() {

    /**
     * Slow work (the captive probe, database reads, proxy arming) is launched on Dispatchers.IO
     * coroutines, so onReceive returns without waiting for it.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        when (kind) {
            0 -> {
                LLog.D(LLog.GetLogCategory(), "[-PROXY-] Network changed")
                // A null context skips the WiFi check and notification entirely, but the proxy
                // restore below still runs.
                context?.apply {
                    val connectivityManager = (getSystemService(Context.CONNECTIVITY_SERVICE)) as ConnectivityManager?
                    val isWifiConnected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23, only the active network's transport decides whether WiFi
                        // counts as connected.
                        connectivityManager?.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
                    } else {
                        // Older releases lack activeNetwork, so any known network with a WiFi
                        // transport counts as connected.
                        connectivityManager?.allNetworks?.any { (connectivityManager.getNetworkCapabilities(it)?.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI) ?: false) } ?: false
                    }
                    if (isWifiConnected) {
                        LLog.D(LLog.GetLogCategory(), "[-NETWORK-] WiFi connected")
                        GlobalScope.launch(Dispatchers.IO) {
                            val isCaptive = NetworkManager.isWalledGardenConnection()
                            LLog.D(LLog.GetLogCategory(), "[-NETWORK-] " + (if (isCaptive) "Captive" else "Non-Captive") + " network")
                            if (isCaptive){
                                val notification = NotificationsManager.createDefaultNotificationForChannelId(
                                    "com.pelmerio.notification.CAPTIVE",
                                    1006,
                                    getInstance().applicationContext.resources.getString(R.string.captiveTitle),
                                    getInstance().applicationContext.resources.getString(R.string.captiveContent)
                                )
                                // A null notification means nothing is posted.
                                if (notification != null) {
                                    val notificationManager = applicationContext().getSystemService(
                                        Context.NOTIFICATION_SERVICE
                                    ) as NotificationManager
                                    // The same id is used for every post, so repeated captive
                                    // detections update one notification instead of stacking new
                                    // ones.
                                    notificationManager.notify(
                                        1006,
                                        notification
                                    )
                                }
                            }
                        }
                    } else {
                        LLog.D(LLog.GetLogCategory(), "[-NETWORK-] WiFi disconnected")
                    }
                }
                // This restore is launched for every network-change broadcast, including WiFi
                // loss.
                getInstance().applicationScope.launch(Dispatchers.IO) {
                    val restoreProxyEnabled = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._global_proxy_restore ?: false
                    // A missing config row or a null field falls back to the delay from the
                    // default policy config.
                    val restoreProxyDelay =
                        AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._global_proxy_restore_delay ?: Preferences.defaultPolicyConfig._global_proxy_restore_delay
                    // The delay is in seconds, so 30 becomes 30000 ms. The wait comes before the
                    // enabled flag is checked, so a disabled restore still waits the full delay
                    // and then does nothing.
                    delay(TimeUnit.SECONDS.toMillis(restoreProxyDelay!!.toLong()))
                    if (restoreProxyEnabled) {
                        val helper = Helper()
                        helper.armProxy()
                    }
                }
            }
            1 -> {
                LLog.D(LLog.GetLogCategory(), "[-PROXY-] User is back")
                getInstance().applicationScope.launch(Dispatchers.IO) {
                    val helper = Helper()
                    helper.armProxy()
                }
            }
            else -> {
                val plugged: Int = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                // Only AC or USB counts as connected; wireless charging, or -1 when the extra is
                // absent, falls through to the disconnected log.
                if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                    LLog.D(LLog.GetLogCategory(), "Usb connected")

                } else {
                    LLog.D(LLog.GetLogCategory(), "Usb disconnected!")
                }
            }
        }
    }
}
