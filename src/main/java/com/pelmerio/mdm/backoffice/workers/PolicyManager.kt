package com.pelmerio.mdm.backoffice.workers

import android.content.pm.PackageManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.flow.firstOrNull
import org.koin.java.KoinJavaComponent.inject

/** Applies the stored policy through the back end of the stored function type (run by AltUpdateTwilight after each update). */
class PolicyManager {
    val helper: Helper by inject(Helper::class.java)
    var currentPolicy: PolicyConfig? = null

    fun isAppInstalled(pkg: String) = try { helper.context.packageManager.getPackageInfo(pkg, 0); true } catch (e: PackageManager.NameNotFoundException) { false }

    /** App rules (new or old form), global proxy, servers named by the policy and pushed apps; false when a step failed. */
    suspend fun applyConfig(): Boolean = try {
        val policy = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull().also { currentPolicy = it }
        val apps: AppsManager by inject(AppsManager::class.java)
        if (policy?.apps_management_enabled == true) apps.initAppManagementSeqNew() else apps.initAppManagementSeqOld()
        PelmerioApp.instance.restrictionsManager?.helper?.setProxyState(if (policy?._global_proxy_off == true) Restriction.DISABLED else Restriction.ENABLED, true, 0)
        ServerManager.processServerConfiguration(policy?._use_server, policy)
        PolicyManagerApkInstaller(this).installPushedApps()
        policy != null
    } catch (e: Exception) {
        LLog.E(LLog.GetLogCategory(), "[UP] Applying the policy failed", e)
        false
    }

    companion object {
        var instance: PolicyManager? = null
        var needsRefresh = false
    }
}
