package com.pelmerio.mdm.backoffice.handlers

import android.widget.ProgressBar
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.objects.WhatsAppRestriction
import com.pelmerio.mdm.db.entities.ManagedApp
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Contract for device restrictions and app controls. Most setters take the Restriction header
 * holding the configuration to enforce.
 */
interface IRestrictions {
    fun wipeDevice()
    /**
     * Installing an APK
     * @param apk : APK to be installed
     * @param callbackPkg : Package name of the APK application
     * @return true if the installation worked, false otherwise
     */
    fun installApk(apk:File, callbackPkg: String, className: String): Boolean
    /**
     * Installing a SSL Certificate
     * @param file : File of the SSL certificate
     * @return true if the installation worked, false otherwise
     */
    fun installSSLCertificate(file: File): Boolean
    /**
     * Uninstalling an APK
     * @param packageName : Package to be uninstalled
     * @return true if the uninstallation worked, false otherwise
     */
    fun uninstallPackage(packageName: String): Boolean?
    /**
     * Setting application installation/execution
     * @param headers : List of packages that will have the configuration changed
     * @param installExecution : The configuration itself
     */
    fun enforceAppInstall(headers: List<String>, currentHeaders: List<String>, installExecution:Boolean? = null, pb: ProgressBar? = null)
    /**
     * Takes the same parameters as enforceAppInstall: the previous and the current package lists.
     */
    fun enforceAppExecution(headers: List<String>, currentHeaders: List<String>, installExecution:Boolean? = null,pb:ProgressBar? = null)

    /**
     * Suspending, so it must be called from a coroutine. pb may be null.
     */
    suspend fun setPackageState(headers: List<ManagedApp>, pb: ProgressBar?)
    /**
     * Suspending like setPackageState, but it takes no progress bar.
     */
    suspend fun setPackageInstallState(headers: List<ManagedApp>)
    /**
     * Setting SSL PIN
     * @param header : The PIN and all configuration about it
     */
    fun enforcePinSecurity(header:Restriction)
    /**
     * Setting up the WIFI
     * @param header : All the configuration details
     */
    fun setWifiState(header: Restriction)
    /**
     * Setting up the SD card accessibility
     * @param header : All the configuration details
     */
    fun setSDCardAccessibilityState(header: Restriction)
    /**
     * Setting up the OS OTA updates
     * @param header : All the configuration details
     */
    fun setOsOtaUpdateState(header: Restriction)
    /**
     * Setting up the Unknown Source
     * @param header : All the configuration details
     */
    fun setUnknownSourcesState(header: Restriction)
    /**
     * Setting up the ADB
     * @param header : All the configuration details
     */
    fun setADBState(header: Restriction)
    /**
     * Setting up the Factory Reset
     * @param header : All the configuration details
     */
    fun setFactoryResetState(header: Restriction)
    /**
     * Setting up the Multi User if supported
     * @param header : All the configuration details
     */
    fun setMultiUserState(header: Restriction)
    /**
     * Setting up the Google Account or/and device ID for Factory Reset Lock
     * @param header : All the configuration details
     */
    fun setFactoryResetGoogleState(header: Restriction)
    /**
     * Setting up the General Proxy
     * @param header : All the configuration details that will determine the parameters
     * @param commit : Direct connection (the proxy then listens on the other port)
     * @param state : To Indicate the state of APN (only used when deactivating)
     */
    suspend fun setProxyState(header: Restriction, commit:Boolean, state: Int)
    /**
     * To allow/deny creating new mobile data access point based on SIMs
     * @param header : when data is allowed, use this to create new mobile data Access Points for def SIM
     * @return true if the change worked, false otherwise
     */
    fun setMobileDataRestricted(header: Restriction): Boolean
    /**
     * Set APN if allowed
     */
    fun setApnState(data : Boolean, soc: Boolean): Unit?
    /**
     * Set Hotspot state
     * @param header : All the configuration details
     */
    fun setHotspotState(header: Restriction)
    /**
     * To set configuration of the firewall if enabled
     * @param header : All the firewall configuration
     */
    suspend fun setFirewallRules(header: Restriction)
    fun setFirewallProxy(headers: List<String>)

    /**
     * Takes no header, unlike setFirewallRules, which receives the rule configuration.
     */
    fun firewallRulesClear()
    /**
     * Setting up the Safe Mode
     * @param header : All the configuration details
     */
    fun setSafeModeState(header: Restriction)
    /**
     * Getting the Battery state along with other informations
     */
    fun setBatteryState()
    /**
     * Settings up the Protection against factory reset
     * @param header : With configuration detail for factory reset
     * @return true if the change worked, false otherwise
     */
    fun setFactoryResetProtection(header: Restriction):Boolean
    /**
     * Getting CallLog information
     */
    fun manageCallFunction()
    /**
     * Getting all disabled applications for GUI purposes
     * @return Flow of the package names of all disabled applications
     */
    val allDisabledApps: Flow<List<String>>
    val specificApiVersion: Int
    val apiPermissionState: Boolean
    /**
     * Getting the SDK Version
     * @return The SDK version of the device
     */
    val sdkVersion: String
    /**
     * Removing a package from a system permission
     * @param packageName : Package to be removed from system
     */
    fun setPackageRemovable(packageName: String)
    /**
     * Set user restriction for app uninstall
     * @param header : True if we want app uninstall, false otherwise
     */
    fun setTaskManagerState(header: Restriction)
    /**
     * @param header : Reference to the restriction to be changed
     */
    fun setGroupMeSearchState(header: Restriction)
    /**
     * Change configuration state for an application componant
     * @param packageName : Package delivering componant of interest
     * @param className : Componant of interest
     * @param state : State of componant
     */
    fun changeAppComponentState(packageName: String, className: String, state: Boolean): Boolean
    /**
     * Suspending and takes an optional progress bar, as setPackageState does.
     */
    suspend fun removeDefaultRestrictions(pb: ProgressBar?)
    /**
     * Set user restriction to write Whatsapp data
     * @param header : Reference to the restriction to be changed
     */
    fun setWhatsAppRestrictions(header: WhatsAppRestriction)
    /**
     * Like the other Restriction setters, the next three return nothing, so callers get no success
     * result.
     */
    fun setWirelessDebugState(header: Restriction)
    fun setClearDataState(header: Restriction)
    fun setStatusDeviceAdminState(header: Restriction)
}
