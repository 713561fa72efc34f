package com.pelmerio.mdm.backoffice.workers

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.pelmerio.mdm.backoffice.LLog

/**
 * kind picks the role and fixes what connectionManager must be: 0 needs a ConnectivityManager.
 * Other ids fall through to the base callbacks.
 */
class BoundNetworkCallback(val kind : Int, val connectionManager : Any) :ConnectivityManager.NetworkCallback(){

    override fun onAvailable(network: Network) {
        when (kind){
            0 ->{
                // A failed bind or a wrong connectionManager type is only printed, and the
                // callback stays registered.
                try {
                    val connectivityManager = (connectionManager as ConnectivityManager);
                    val result = connectivityManager.bindProcessToNetwork(network);
                    LLog.D(LLog.GetLogCategory(), "[Binding] Result -> " + result);
                }catch (ex : Exception){
                    ex.printStackTrace();
                }

            }
            else ->{
                super.onAvailable(network)
            }
        }

    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        when (kind){
            else ->{
                super.onCapabilitiesChanged(network, capabilities)
            }
        }

    }

    override fun onLost(network: Network) {
        // With kind 0 a loss clears the binding made in onAvailable if it targets that
        // network.
        when (kind){
            0 ->{
                try {
                    val connectivityManager = (connectionManager as ConnectivityManager);
                    if (connectivityManager.boundNetworkForProcess == network) {
                        connectivityManager.bindProcessToNetwork(null);
                    }
                }catch (ex : Exception){
                    ex.printStackTrace();
                }
                super.onLost(network)
            }
            else ->{
                super.onLost(network)
            }
        }

    }
}
