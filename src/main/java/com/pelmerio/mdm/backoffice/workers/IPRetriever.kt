/*
 * Finds a non-loopback IPv4 address among the device's interfaces and binds the process to a Wi-Fi
 * or cellular network. bindToNetwork builds a NetworkRequest for the chosen transport and
 * registers it with a kind 0 BoundNetworkCallback, which binds the process once a matching network
 * becomes available. The caller keeps the returned callback and later passes it to unregister to
 * drop the request. Below API 23 (M) both network methods do nothing, and bindToNetwork returns
 * null.
 */
package com.pelmerio.mdm.backoffice.workers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.NetworkType
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

object IPRetriever {

    /**
     * Retriever ip address from device.
     * @return ip address or "None" if failed.
     */
    fun getIPAddress(): String {
        // Stays "None" when no interface yields an IPv4 address or when enumeration throws.
        var ipResult = "None"
        try {
            val interfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        var isIPv4 = addr is Inet4Address
                        // An address without ':' is taken as IPv4
                        if (sAddr != null) {
                            // When hostAddress is non-null, this string test replaces the
                            // Inet4Address check, so "fe80::1%wlan0" is skipped because it
                            // contains ':'.
                            isIPv4 = sAddr.indexOf(':') < 0
                        }

                        if (isIPv4) {
                            ipResult = sAddr.toString();
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            LLog.D(LLog.GetLogCategory(), ex.toString())
        }
        LLog.D(LLog.GetLogCategory(), "Found this ip: " + ipResult)
        return ipResult
    }

    /**
     * Unregister the network callback returned by bindToNetwork.
     */
    fun unregister(callback: BoundNetworkCallback?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val connectivityManager =
                PelmerioApp.instance.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
            // A null callback is ignored, so the null that bindToNetwork returns below API 23 can
            // be passed straight in.
            callback?.let { connectivityManager.unregisterNetworkCallback(it) }
        }

    }

    /**
     * Bind network of specific type to current process, in oder to it will comunicate through that specifi network only.
     * @param networkType type of network to bind.
     */
    fun bindToNetwork(networkType: NetworkType?): BoundNetworkCallback? {
        var callback: BoundNetworkCallback? = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val connectivityManager =
                PelmerioApp.instance.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
            val builder = NetworkRequest.Builder();


            // A null or any other type adds no transport and first clears any current process
            // binding; a request with no transport added is still sent below.
            when (networkType) {
                NetworkType.Wifi -> {
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[Binding] Wifi"
                    );
                }
                NetworkType.Data -> {
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[Binding] Data"
                    );
                }
                else -> {
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[Binding] Clean -> " + connectivityManager.bindProcessToNetwork(null)
                    );
                }
            }

            val request = builder.build();


            // kind 0 makes the callback bind the process in onAvailable. Keep the returned
            // callback to pass to unregister.
            callback = BoundNetworkCallback(0, connectivityManager);
            // The request stays registered until unregister receives this same callback; meanwhile
            // its onLost clears the process binding if it points at the lost network.
            connectivityManager.requestNetwork(
                request, callback
            );
        } else {
            LLog.D(LLog.GetLogCategory(), "Unsupported android version");
        }
        return callback;
    }
}
