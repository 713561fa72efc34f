package com.pelmerio.mdm.backoffice.workers

import android.content.ComponentName
import android.content.pm.PackageManager
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.handlers.GManager
import com.pelmerio.mdm.backoffice.handlers.IRestrictions
import com.pelmerio.mdm.backoffice.objects.WhatsAppRestriction
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.flow.firstOrNull
import org.koin.java.KoinJavaComponent.inject

/** Applies the stored policy through the back end of the stored function type (run by AltUpdateApplyPolicy after each update). */
class PolicyManager {
    val helper: Helper by inject(Helper::class.java)
    var currentPolicy: PolicyConfig? = null

    /** A hidden (blocked) app counts as installed. */
    fun isAppInstalled(pkg: String) = try { helper.context.packageManager.getPackageInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES); true } catch (e: PackageManager.NameNotFoundException) { false }

    /** App rules (new or old form), global proxy, device settings, servers named by the policy and pushed apps; false when a step failed. */
    suspend fun applyConfig(): Boolean = try {
        val policy = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull().also { currentPolicy = it }
        val apps: AppsManager by inject(AppsManager::class.java)
        if (policy?.apps_management_enabled == true) apps.initAppManagementSeqNew() else apps.initAppManagementSeqOld()
        PelmerioApp.instance.restrictionsManager?.helper?.setProxyState(if (policy?._global_proxy_off == true) Restriction.DISABLED else Restriction.ENABLED, true, 0)
        val settingsApplied = policy == null || PelmerioApp.instance.restrictionsManager?.helper?.let { applyDeviceSettings(policy, it) } != false
        ServerManager.processServerConfiguration(policy?._use_server, policy)
        PolicyManagerApkInstaller(this).installPushedApps()
        policy != null && settingsApplied
    } catch (e: Exception) {
        LLog.E(LLog.GetLogCategory(), "[UP] Applying the policy failed", e)
        false
    }

    /** One back-end setter per device setting of the policy; a null field leaves the device as it is. False when a setter failed. */
    private suspend fun applyDeviceSettings(p: PolicyConfig, r: IRestrictions): Boolean {
        // Knox and LG read ENABLED as the restriction in force, the device owner back end as the feature allowed
        fun allow(allowed: Boolean) = if (allowed == (r is GManager)) Restriction.ENABLED else Restriction.DISABLED
        fun on(enforced: Boolean) = if (enforced) Restriction.ENABLED else Restriction.DISABLED
        // the policy before this update (AltUpdateAndApplyPolicyTask keeps it): what it listed and this one no longer does is released
        val prev = runCatching { Gson().fromJson(GlobalSharedPreferences.getString("PREV_CONFIG", ""), PolicyConfig::class.java) }.getOrNull()
        val whatsApp = listOf(p._whatsappimages, p._whatsappvideos, p._whatsappstatus).takeIf { null !in it }?.map { on(it != 0) }
        val calls = listOf(p.allow_adb to r::setADBState, p.allow_app_unknown_sources to r::setUnknownSourcesState,
            p._state_wifi to r::setWifiState, p._state_sdcard to r::setSDCardAccessibilityState, p._otaupdate to r::setOsOtaUpdateState,
            p._allow_factory_reset to r::setFactoryResetState, p._allow_multi_user to r::setMultiUserState, p._allow_hotspot to r::setHotspotState,
            p._allow_safe_mode to r::setSafeModeState, p._taskmanager to r::setTaskManagerState, p._groupmesearch to r::setGroupMeSearchState,
            p._allow_clear_app_data to r::setClearDataState, p._allow_toggle_device_admin to r::setStatusDeviceAdminState,
        ).map { (allowed, set) -> set.name to allowed?.let { suspend { set(allow(it)) } } } + listOf<Pair<String, (suspend () -> Any?)?>>(
            "enforcePinSecurity" to (if (p._enforce_no_pin == true) false else p._force_pin)?.let { suspend { r.enforcePinSecurity(on(it)) } },
            "setWhatsAppRestrictions" to whatsApp?.let { (images, videos, status) -> suspend { r.setWhatsAppRestrictions(WhatsAppRestriction(images, videos, status)) } },
            "setApnState" to p._apn_enforce?.let { suspend { r.setApnState(it, p._apn_enforce_v6 == true) } },
            "setFirewallRules" to p._firerules?.let { suspend { r.setFirewallRules(on(it)) } },
            "setFirewallProxy" to p._fireproxy_apps?.takeIf { it.isNotEmpty() }?.let { suspend { r.setFirewallProxy(it) } },
            "enforceAppInstall" to p._force_install?.let { suspend { r.enforceAppInstall(prev?._force_install.orEmpty(), it) } },
            "changeAppComponentState" to p._disable_activities_list?.let { list -> suspend {
                ((prev?._disable_activities_list.orEmpty() - list.toSet()).map { it to true } + list.map { it to false }).forEach { (name, enabled) ->
                    ComponentName.unflattenFromString(name)!!.let { r.changeAppComponentState(it.packageName, it.className, enabled) } } } },
            "manageCallFunction" to p.call_mode?.let { suspend { r.manageCallFunction() } })
        return calls.map { (name, call) ->
            call == null || runCatching { call() }.onFailure { LLog.E(LLog.GetLogCategory(), "[UP] $name failed", it) }.isSuccess
        }.all { it }
    }

    companion object {
        var instance: PolicyManager? = null
        var needsRefresh = false
    }
}
