/*
 * Exposes device-info dashboard data: Room-style repository flows become LiveData, and network
 * details are pushed into MutableLiveData fields. Stored flows only start when they are observed.
 * The network fields change only when the view calls getIpAddress or getWifiName; both read on
 * Dispatchers.IO and post their results. Every launched job runs in viewModelScope, so it is
 * cancelled when the ViewModel is cleared.
 */
package com.pelmerio.mdm.ui.viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.NetworkType
import com.pelmerio.mdm.backoffice.workers.IPRetriever
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.repository.FilteringUserCollector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.pelmerio.mdm.PelmerioApp
import org.koin.java.KoinJavaComponent.inject
import com.pelmerio.mdm.network.tasks.GetConfig

class DashboardFragmentDevInfoViewModel() : ViewModel() {

    /**
     * The 5000 ms timeout keeps the upstream flow collected for five seconds after the last
     * observer leaves. A rotation therefore reuses the running query instead of restarting it.
     */
    val appDetailsLiveData = AppDatabase.appDetailsRepository.getAppDetails().asLiveData(viewModelScope.coroutineContext, 5000L)

    // Observes every row of the updates history table.
    val syncStatus = AppDatabase.updatesHistoryRepository.getAll().asLiveData(viewModelScope.coroutineContext, 5000L)
    /**
     * Each of these three streams differs only in the update-type key passed to
     * getLatestAppUpdate.
     */
    val apkStatus = AppDatabase.updatesHistoryRepository.getLatestAppUpdate("NEW_APK").asLiveData(viewModelScope.coroutineContext, 5000L)
    val configStatus = AppDatabase.updatesHistoryRepository.getLatestAppUpdate("APP_CONFIG").asLiveData(viewModelScope.coroutineContext, 5000L)
    val policyStatus = AppDatabase.updatesHistoryRepository.getLatestAppUpdate("POLICY_CONFIG").asLiveData(viewModelScope.coroutineContext, 5000L)

    // Maps each emitted app config through the shared transform collector.
    val appConfig = AppDatabase.appConfigRepository.getAppConfig().let { appConfigFlow ->
        object : Flow<Any?> {
            // Each value from the config flow passes through FilteringUserCollector before
            // reaching the downstream collector, so this LiveData receives only what that
            // collector forwards.
            override suspend fun collect(collector: FlowCollector<Any?>) {
                appConfigFlow.collect(FilteringUserCollector(collector, 9))
            }
        }
    }.asLiveData(viewModelScope.coroutineContext, 5000L)



    /**
     * Resolved lazily through Koin on first access.
     */
    private val helper : Helper by inject(Helper::class.java)

    /** Which DevInfo sections are opened (kept across view re-creation). */
    var isExpandedSync = false
    var isExpandedAppVersion = false
    var isExpandedNetwork = false



    /**
     * Only this class posts to these fields, from background threads; observers receive the latest
     * posted value.
     */
    val _wifiName = MutableLiveData<String>()
    val _carrierIP = MutableLiveData<String>()
    val _wifiIP = MutableLiveData<String>()

    /**
     * Emits a single snapshot, the first policy config read on IO, and never updates after that.
     */
    val policyConfigLiveData = liveData {
        emit(withContext(viewModelScope.coroutineContext + Dispatchers.IO) { AppDatabase.policyConfigRepository.getPolicyConfig().first() })
    }


    fun getIpAddress() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Each bind is followed by its own IP read and then an unregister, so the carrier
                // and Wi-Fi reads use different bindings. A null callback leaves nothing to
                // unregister.
                val dataCallback = IPRetriever.bindToNetwork(NetworkType.Data)
                _carrierIP.postValue(IPRetriever.getIPAddress())
                dataCallback?.let { IPRetriever.unregister(it) }

                val wifiCallback = IPRetriever.bindToNetwork(NetworkType.Wifi)
                _wifiIP.postValue(IPRetriever.getIPAddress())
                wifiCallback?.let { IPRetriever.unregister(it) }

                // Binding to null, then unregistering its callback, ends the sequence after both
                // reads.
                IPRetriever.bindToNetwork(null)?.let { IPRetriever.unregister(it) }

            }catch (e:Exception){
                // On failure the IP fields keep whatever values they held before.
                LLog.E(LLog.GetLogCategory(),"Error while getting ip addresses")
            }
        }

    }

    fun fetchLatestServerConfiguration() {
        viewModelScope.launch(Dispatchers.IO) {
            // Fire-and-forget: any result is handled inside GetConfig, not returned here.
            GetConfig(10).retrieveMDMClientConfiguration("update_mdm_configuration_auto", false)
        }
    }




    fun updateBuildType(selected: String) {
        viewModelScope.launch {
            // Logging runs on the main dispatcher; only the database write moves to IO.
            LLog.D(LLog.GetLogCategory(),"Build type selected: $selected")
            withContext(Dispatchers.IO) { AppDatabaseHelper.updateAppDetails(7, selected) }
        }
    }

    fun getWifiName() {
        viewModelScope.launch(Dispatchers.IO) {
            val connectivityManager = PelmerioApp.applicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo: NetworkInfo? = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            // This default stays when Wi-Fi is disconnected or the SSID is empty.
            var ssid = "Unknown SSID"
            if (networkInfo != null && networkInfo.isConnected) {
                val wifiManager = PelmerioApp.applicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                val connectionInfo: WifiInfo? = wifiManager.connectionInfo
                if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.ssid)) {
                    // The SSID is reported wrapped in quotes; strip the first and last character.
                    ssid = connectionInfo.ssid.substring(1, connectionInfo.ssid.length - 1)
                }
            }
            // The value is posted on every call, so observers always get either a name or the
            // default.
            _wifiName.postValue(ssid)
        }
    }
}
