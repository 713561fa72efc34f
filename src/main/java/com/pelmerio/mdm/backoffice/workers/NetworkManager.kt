package com.pelmerio.mdm.backoffice.workers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog

/**
 * The device's network state and the remote filtering proxy's address (from the stored app config).
 */
object NetworkManager {

    @JvmField
    var proxyServer: String? = null

    @JvmField
    var proxyPort: Int = 0

    /** Reads the filtering proxy's host and port from the stored app config. */
    @JvmStatic
    fun initializeProxyData() {
        try {
            val helper = Helper()
            proxyServer = helper.getProxyServer()
            proxyPort = helper.getProxyPort() ?: 0
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-NETWORK-] Proxy data not available", e)
        }
    }

    @JvmStatic
    fun isDeviceConnected(): Boolean {
        val cm = PelmerioApp.applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @JvmStatic
    fun getCarrierName(): String =
        (PelmerioApp.applicationContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            .networkOperatorName ?: ""

    class VpnNetworkException(message: String) : Exception(message)
}
