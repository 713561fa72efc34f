/*
 * Picks the proxy (filtering) server and config server the device should use, based on a policy
 * payload, and saves that choice. processServerConfiguration is the entry point. If the
 * PolicyConfig carries non-empty replacement lists, those win: they go to handleReplacementLists,
 * which tests candidates in order and saves the first one that passes the Helper check. Otherwise
 * a "proxy|config" request string is parsed by getCustomServer, both servers are tested, and
 * applyServerConfiguration installs them. Installing turns the global proxy restriction off,
 * switches the server, turns it back on, then restarts the core.
 */
package com.pelmerio.mdm.backoffice.workers

import android.net.Uri
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.objects.CustomServer
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.entities.Server
import goldzweigapps.com.core.collections.isNotNullOrEmpty
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import org.koin.java.KoinJavaComponent.inject

/**
 * Applies proxy and config server changes received with a policy.
 */
object ServerManager {
    /**
     * Koin resolves the Helper on the first access of helper, not when the object is initialised.
     */
    private val helperLazy: Lazy<Helper> = inject(Helper::class.java)
    val helper: Helper get() = helperLazy.value
    /**
     * One instance is shared by every call of applyServerConfiguration.
     */
    val locationManager: LocationManager = LocationManager()

    internal suspend fun processServerConfiguration(serverRequest: String?, payloadPolicyConfig: PolicyConfig?) {
        val useProxyServers = payloadPolicyConfig?.use_proxy_servers
        val useApiServers = payloadPolicyConfig?.use_api_servers
        
        // One non-empty list is enough to take the list path, and the serverRequest string is then
        // ignored completely.
        val hasProxy = useProxyServers != null && useProxyServers.isNotNullOrEmpty()
        val hasConfig = useApiServers != null && useApiServers.isNotNullOrEmpty()

        if (hasProxy || hasConfig) {
            handleReplacementLists(useProxyServers, useApiServers)
            return
        }

        if (serverRequest.isNullOrBlank()) {
            LLog.D(LLog.GetLogCategory(), "[-SRV-] Server change not requested")
            return
        }

        LLog.D(LLog.GetLogCategory(), "[-SRV-] Server change received: $serverRequest")

        // Default config server to the current config server if only proxy is provided
        var customServerObj: CustomServer
        if (serverRequest.contains("|")) {
            val servers = serverRequest.split("|")
            val filteringServer = servers.getOrNull(0)
            val configServer = servers.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: (helper.getConfigServer() + (helper.getConfigPort()?.let { ":$it" } ?: ""))
            customServerObj = getCustomServer(filteringServer, configServer)
        } else {
            val currentConfigServer = helper.getConfigServer() + (helper.getConfigPort()?.toInt()?.let { ":$it" } ?: "")
            customServerObj = getCustomServer(serverRequest, currentConfigServer)
        }

        val locationProxyServer = Server(customServerObj.filteringHost.toString(), customServerObj.filteringPort.toString())
        // Both servers are tested before anything is saved, and if either one fails the whole
        // request is dropped.
        val isProxyValid = helper.testProxyServer(locationProxyServer)

        val locationConfigServer = Server(customServerObj.configHost.toString(), customServerObj.configPort.toString())
        val isConfigValid = helper.testConfigServer(locationConfigServer)

        if (!isProxyValid || !isConfigValid) {
            LLog.E(LLog.GetLogCategory(), "[-SRV-] Server configuration is NOT good! Will not save it!")
            return
        }

        applyServerConfiguration(customServerObj)
    }

    suspend fun applyServerConfiguration(customServerObj: CustomServer) {
        // The flag is read once here because toggleGlobalProxyState writes it. The first call
        // stores false, so reading it again before the second call would skip re-enabling the
        // proxy.
        val applyGlobalProxySettingsValue: Boolean = GlobalSharedPreferences.getBoolean("IS_GLOBAL_PROXY_ENABLED", true)
        // The proxy restriction is disabled while the main server changes and enabled again
        // afterwards. When the flag is false, both calls do nothing.
        toggleGlobalProxyState(applyGlobalProxySettingsValue, false)
        locationManager.setMainServerFromLocation(customServerObj)
        toggleGlobalProxyState(applyGlobalProxySettingsValue, true)

        // Force grab some info to refresh network components
        try {
            // Failures here are only logged, and by this point the new server has already been
            // set.
            NetworkManager.initializeProxyData()
            helper.restartCore()
            LLog.E(LLog.GetLogCategory(), "[-SRV-] Refresh network components / proxy")
        } catch (ex: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-SRV-] Error while fetching app configuration", ex)
        }
    }

    suspend fun handleReplacementLists(proxyServers: List<Server>?, configServers: List<Server>?) {
        // The proxy list runs before the config list, and each list saves at most one server on
        // its own.
        proxyServers?.let { processProxyServers(it) }
        configServers?.let { configList ->
            for (server in configList) {
                // An entry that matches the current config host and port is skipped, so a list
                // holding only the current server saves nothing.
                val isSameServer = server.host == helper.getConfigServer() && server.port == helper.getConfigPort().toString()
                if (isSameServer) {
                    LLog.D(LLog.GetLogCategory(), "[-SRV-] Ignoring current config server")
                    continue
                }

                val isGood = helper.testConfigServer(server)
                if (isGood) {
                    saveConfigConfiguration(server)
                    break
                }
            }
        }
    }

    suspend fun processProxyServers(proxyServers: List<Server>) {
        for (server in proxyServers) {
            // Entries after the first passing one are never tried. If none passes, the current
            // proxy stays in place.
            val isSameServer = server.host == helper.getProxyServer() && server.port == helper.getProxyPort().toString()
            if (isSameServer) {
                LLog.D(LLog.GetLogCategory(), "[-SRV-] Ignoring current proxy server")
                continue
            }

            val isGood = helper.testProxyServer(server)
            if (isGood) {
                saveProxyConfiguration(server)
                // The core restarts here only after a proxy change; config saves do not restart
                // it.
                helper.restartCore()
                break
            }
        }
    }

    suspend fun saveConfigConfiguration(server: Server) {
        val host = server.host
        val port = server.port
        
        // Only the config host and port are passed here; the proxy arguments are null.
        AppDatabaseHelper.updateServersToDB(null, null, host, port)

        helper.setCurrentServerCountry("Custom")
        LLog.D(LLog.GetLogCategory(), "[-SRV-] Config Server configuration is VALID. Saved it!\nConfig: ${server.host}:${server.port}")
    }

    suspend fun saveProxyConfiguration(server: Server) {
        val host = server.host
        val port = server.port

        AppDatabaseHelper.updateServersToDB(host, port, null, null)

        helper.setCurrentServerCountry("Custom")
        LLog.D(LLog.GetLogCategory(), "[-SRV-] Proxy Server configuration is VALID. Saved it!\nProxy: ${server.host}:${server.port}")
    }
    
    fun getCustomServer(proxyServer: String?, configServer: String?): CustomServer {
        // Only a value that contains ':' is split, and only the first two parts are used.
        // "proxy.host" keeps the whole string as host with a null port, and a null input leaves
        // both null.
        val serverArray = proxyServer?.takeIf { it.contains(":") }?.split(":")
        var filteringServer = serverArray?.getOrNull(0)
        var filteringPort = serverArray?.getOrNull(1)

        if (filteringServer == null) {
            filteringServer = proxyServer
            filteringPort = null
        }
        
        LLog.D(LLog.GetLogCategory(), "[-SRV-] Proxy server: $filteringServer")
        LLog.D(LLog.GetLogCategory(), "[-SRV-] Proxy port: $filteringPort")

        val configServerArray = configServer?.substringAfter("://")?.takeIf { it.contains(":") }?.split(":")
        var configServerHost = configServerArray?.getOrNull(0)
        var configServerPort = configServerArray?.getOrNull(1)

        if (configServerHost == null) {
            configServerHost = configServer?.substringAfter("://")
            configServerPort = null
            // Without an explicit port, derive it from the address scheme
            val scheme = try {
                Uri.parse(configServer).scheme?.lowercase()
            } catch (e: java.lang.Exception) {
                LLog.E(LLog.GetLogCategory(), "[-SRV-] Can't identify scheme of address - default to 5001")
                null
            }
            
            // An address with no scheme, such as "api.host", has a null scheme, so its port stays
            // null.
            if (scheme == "http") configServerPort = "5001"
            else if (scheme == "https") configServerPort = "5002"
        }

        LLog.D(LLog.GetLogCategory(), "[-SRV-] Api Config server: $configServerHost")
        LLog.D(LLog.GetLogCategory(), "[-SRV-] Api Config port: $configServerPort")

        // When configServer is null, the config host falls back to the filtering host and has no
        // port.
        val finalHost = configServerHost ?: filteringServer
        val finalPort = configServerPort
        
        return CustomServer(filteringServer, filteringPort, finalHost, finalPort)
    }

    suspend fun toggleGlobalProxyState(applyGlobalProxySettingsValue: Boolean, enableGlobalProxy: Boolean) {
        // With false, both the restriction and the stored flag are left untouched.
        if (!applyGlobalProxySettingsValue) {
            return
        }
        
        // The string must match a Restriction constant name, because valueOf throws for any other
        // value.
        val enableProxyString = if (enableGlobalProxy) "ENABLED" else "DISABLED"

        val restrictionsManager = PelmerioApp.getInstance().restrictionsManager
        // If there is no restrictions manager or no restrictions, the state change is skipped, but
        // the flag is still stored.
        val restrictions = restrictionsManager?.restrictions
        restrictions?.let { restrictions ->
            restrictions.setProxyState(Restriction.valueOf(enableProxyString), false, 0)
        }

        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", enableGlobalProxy)

        LLog.D(LLog.GetLogCategory(), "[-SRV-] Global proxy $enableProxyString")
    }
}
