package com.pelmerio.mdm.backoffice.workers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.captive.RetrieverCaptive
import com.pelmerio.mdm.network.interfaces.ServiceKeys
import com.google.gson.Gson
import kotlinx.coroutines.flow.firstOrNull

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

    /** True when the probe page does not answer "ok" as the filtering service serves it (a captive portal got in between). */
    suspend fun isWalledGardenConnection(): Boolean = try {
        NetworkApi("https://api.service.example/").getInstance().build().create(RetrieverCaptive::class.java).isCaptive()
            .let { !it.isSuccessful || !it.body()?.trim().equals("ok", true) }
    } catch (e: Exception) {
        LLog.E(LLog.GetLogCategory(), "[-NETWORK-] Walled-garden probe failed", e)
        false
    }

    /** Reports the device's keys (AppDetails) to the config server. */
    suspend fun sendUniqueKeys() {
        val d = AppDatabase.appDetailsRepository.getAppDetails().firstOrNull() ?: return
        sendReport(d.instanceID, mapOf("uKey" to d.uKey, "pKey" to d.pKey, "tKey" to d.tKey, "dKey" to d.dKey, "sKey" to d.sKey, "btKey" to d.btKey))
    }

    /** Posts one report event (a JSON list) to the config server's report endpoint. */
    internal suspend fun sendReport(imei: String?, event: Map<String, String?>) {
        try {
            val helper = Helper()
            val port = helper.configPort
            val r = NetworkApi("${if (port == 5001) "http" else "https"}://${helper.configServer}:$port").getInstance().build()
                .create(ServiceKeys::class.java).sendAppDetails(helper.getConnAuth(), imei.orEmpty(), Gson().toJson(listOf(event)))
            LLog.D(LLog.GetLogCategory(), "[-NETWORK-] Report ${event.keys}: ${r.code()}")
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-NETWORK-] Report failed", e)
        }
    }
}
