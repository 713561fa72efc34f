package com.pelmerio.mdm.backoffice.workers

import android.widget.ProgressBar

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.AppManagement
import com.pelmerio.mdm.db.entities.ManagedApp
import com.pelmerio.mdm.db.entities.PolicyConfig

import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn

import org.koin.java.KoinJavaComponent.inject

class AppsManager {

    internal val helper: Helper by inject(Helper::class.java)

    var policyAllowedApps: List<String> = emptyList()
    var policyBlockedApps: List<String> = emptyList()
    var browserApps: List<String> = emptyList()
    var currentManagedApps: List<ManagedApp> = emptyList()
    var installedApps: Map<String, Boolean> = emptyMap()
    var appsManagementList: List<AppManagement> = emptyList()

    // This app itself is never managed
    val genericExcludedFromManagementApps = listOf(
        PelmerioApp.getInstance().packageName
    )

    suspend fun compileAppsLists(policyConfig: PolicyConfig?) {
        // Empty policy lists fall back to empty lists; this app is always left out
        policyAllowedApps = policyConfig?.app_install_allow_rules
            ?.takeIf { it.isNotEmpty() }
            ?.filter { it != PelmerioApp.applicationContext().packageName }
            ?: emptyList()
        policyBlockedApps = policyConfig?.app_install_block_rules
            ?.takeIf { it.isNotEmpty() }
            ?.filter { it != PelmerioApp.applicationContext().packageName }
            ?: emptyList()
        browserApps = policyConfig?._blist
            ?.takeIf { it.isNotEmpty() }
            ?.filter { it != PelmerioApp.applicationContext().packageName }
            ?: emptyList()

        // Database reads run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            compileAppsLists()
        }
    }

    suspend fun compileNewAppsLists(policyConfig: PolicyConfig?) {
        // A missing apps_management leaves appsManagementList as it was before, not empty. The
        // app's own package is never kept.
        policyConfig?.apps_management?.let { apps ->
            appsManagementList = apps.filter { it.apk != PelmerioApp.applicationContext().packageName }
        }

        withContext(Dispatchers.IO) {
            compileNewAppsLists()
        }
    }

    suspend fun initAppManagementSeqNew() {
        val elapsedTime = measureTimedValue {
            val appMode = withContext(Dispatchers.IO) {
                appModeFromPolicy()
            }
            // Takes only the first emitted config. If the flow completes without one, it is null.
            val policyConfig = AppDatabase.policyConfigRepository.getPolicyConfig()
                .flowOn(Dispatchers.IO)
                .firstOrNull()
            compileNewAppsLists(policyConfig)

            // Store the app mode whenever it has not been set yet or has changed
            if (helper.getSP().getString("APP_MODE", "uninstall") != appMode) {
                helper.getSP().put("APP_MODE", appMode!!).apply()
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-APPCONTROL-] App mode changed to $appMode! Reviving apps!")
            } else {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-APPCONTROL-] App mode did not change or initial set up! Continue with $appMode")
            }

            withContext(Dispatchers.IO) {
                writeAppRules()
            }
        }

        LLog.I(
            LLog.GetLogCategory(),
            "[-APPCONTROL-] Apps management (new) took ${elapsedTime.duration.inWholeMilliseconds} millis (${elapsedTime.duration.toLong(DurationUnit.SECONDS)} s) -> Result ${elapsedTime.value}"
        )
    }

    // Revives the apps when the app mode changed, before the policy lists are applied
    suspend fun initAppManagementSeqOld() {
        val elapsedTime = measureTimedValue {
            val appMode = withContext(Dispatchers.IO) {
                appModeFromPolicy()
            }
            val policyConfig = AppDatabase.policyConfigRepository.getPolicyConfig()
                .flowOn(Dispatchers.IO)
                .firstOrNull()
            // This also refreshes currentManagedApps, which the revive and the rules comparison
            // both read.
            compileAppsLists(policyConfig)

            // Store the app mode whenever it has not been set yet or has changed
            if (helper.getSP().getString("APP_MODE", "uninstall") != appMode) {
                helper.getSP().put("APP_MODE", appMode!!).apply()
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-APPCONTROL-] App mode changed to $appMode! Reviving apps!"
                )
                withContext(Dispatchers.IO) {
                    reviveAllApps(null)
                }
            } else {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-APPCONTROL-] App mode did not change or initial set up! Continue with $appMode"
                )
            }

            withContext(Dispatchers.IO) {
                // "uninstall" mode is the only mode in which browsers are left unblocked.
                manageAppsOnly(appMode == "uninstall")
            }
        }

        LLog.I(
            LLog.GetLogCategory(),
            "[-APPCONTROL-] Apps management (old) took ${elapsedTime.duration.inWholeMilliseconds} millis (${elapsedTime.duration.toLong(DurationUnit.SECONDS)} s) -> Result ${elapsedTime.value}"
        )
    }

    // Blocked apps, browsers (unless allowed) and other installed apps are blocked; allowed apps win
    internal suspend fun manageAppsOnly(browsersAllowed: Boolean) {
        val appRules = LinkedHashMap<String, Boolean>()
        // The allowed rules are written last, so they override any blocked, browser or installed
        // entry for the same package. LinkedHashMap keeps a key's first position but takes its
        // last value. Example: "a" is both blocked and allowed, so it ends as true.
        policyBlockedApps.map { appRules.put(it, false) }
        // Browsers are only blocked when the app mode is not "uninstall".
        if (!browsersAllowed) {
            appRules.putAll(browserApps.map { it to false })
        }
        installedApps.keys.map {
            // Installed apps on neither policy list are blocked by default.
            if (it !in policyBlockedApps && it !in policyAllowedApps) {
                appRules[it] = false
            }
        }
        policyAllowedApps.map { appRules.put(it, true) }
        saveAndApplyAppRules(appRules, false)
    }

    // Lift the restrictions from all apps that are currently blocked
    suspend fun reviveAllApps(progressBar: ProgressBar?) {
        LLog.D(
            LLog.GetLogCategory(),
            "[-APPCONTROL-] Getting list of managed apps and removing restrictions ..."
        )
        // Re-compile the lists to make sure they are up to date
        val policyConfig = AppDatabase.policyConfigRepository.getPolicyConfig()
            .flowOn(Dispatchers.IO)
            .firstOrNull()

        // This refreshes currentManagedApps from the database before choosing which apps to
        // revive.
        if (policyConfig?.apps_management_enabled == true) {
            compileNewAppsLists(policyConfig)
        } else {
            compileAppsLists(policyConfig)
        }

        // Only entries stored as blocked are sent, each flipped to allowed. This method changes
        // the restrictions only and does not write to the database.
        currentManagedApps.takeIf { it.isNotEmpty() }?.let { apps ->
            val revivedApps = apps.filter { it.packageState == false }
                .map { app -> ManagedApp(app.packageName, true) }
            PelmerioApp.getInstance().restrictionsManager?.restrictions
                ?.setPackageState(revivedApps, progressBar)
        }
        LLog.D(LLog.GetLogCategory(), "[-APPCONTROL-] Apps restore complete!")
    }

    suspend fun saveAndApplyAppRules(
        appRules: LinkedHashMap<String, Boolean>,
        isFreshStart: Boolean
    ) {
        // Only packages that are new to management or have inconsistent package states are treated
        val treatedPackages = mutableSetOf<ManagedApp>()

        // Handle packages meant to be managed (blocked or allowed)
        if (appRules.isNotEmpty()) {
            // Skip packages that are generally excluded from management
            val installedRules: LinkedHashMap<String, Boolean> = LinkedHashMap<String, Boolean>()
            for((pkg, pkgState) in appRules) {
                // The app's own package is skipped even when a rule names it.
                if (pkg !in genericExcludedFromManagementApps) {
                    installedRules.put(pkg, pkgState)
                }
            }

            // Add packages to the treatedPackages if they must be added to DB
            installedRules.map { (appPackage, packageState) ->
                val managedApp = currentManagedApps.firstOrNull { it.packageName == appPackage }
                val currentInstalledAppPackageState = installedApps[appPackage]

                // A package is treated when it has no stored entry, when its stored state differs
                // from the rule, or when its known installed state differs. Example: rule false,
                // stored false, installed true is treated.
                if (managedApp == null || managedApp.packageState != packageState ||
                    (currentInstalledAppPackageState != null && currentInstalledAppPackageState != packageState)) {
                    treatedPackages += ManagedApp(appPackage, packageState)
                }
            }
        }

        // Revive blocked packages that are no longer on the allowed or blocked lists
        if (isFreshStart) {
            // Example: stored blocked {a, b} and policy lists {b} revive only "a".
            val appPackagesToRemove = currentManagedApps.filter { it.packageState == false }.map { it.packageName }
            appPackagesToRemove.subtract((policyAllowedApps + policyBlockedApps).toSet()).forEach { treatedPackages.add(ManagedApp(it, true)) }
        }

        // Save and apply treated packages
        if (treatedPackages.isNotEmpty()) {
            val listManagedApps = treatedPackages.toList()
            // The new states are stored before the restrictions are applied.
            withContext(Dispatchers.IO) {
                saveAndApplyMappedApps(listManagedApps)
            }
            PelmerioApp.getInstance().restrictionsManager?.restrictions
                ?.setPackageState(listManagedApps, null)
        }
    }

    suspend fun saveAndApplyAppRulesNew(
        appRules: LinkedHashMap<String, Boolean>
    ) {
        // Only packages that are new to management or have inconsistent package states are treated
        val treatedPackages = mutableSetOf<ManagedApp>()

        // Handle packages meant to be managed (blocked or allowed)
        if (appRules.isNotEmpty()) {
            // Skip packages that are generally excluded from management
            val installedRules: LinkedHashMap<String, Boolean> = LinkedHashMap<String, Boolean>()
            for((pkg, pkgState) in appRules) {
                if (pkg !in genericExcludedFromManagementApps) {
                    installedRules.put(pkg, pkgState)
                }
            }

            // Add packages to the treatedPackages if they must be added to DB
            installedRules.map { (appPackage, packageState) ->
                val managedApp = currentManagedApps.firstOrNull { it.packageName == appPackage }
                val currentInstalledAppPackageState = installedApps[appPackage]

                // Same rule as saveAndApplyAppRules. Packages with no entry in installedApps are
                // judged only against their stored state.
                if (managedApp == null || managedApp.packageState != packageState ||
                    (currentInstalledAppPackageState != null && currentInstalledAppPackageState != packageState)) {
                    treatedPackages += ManagedApp(appPackage, packageState)
                }
            }
        }

        // Save and apply treated packages
        if (treatedPackages.isNotEmpty()) {
            val listManagedApps = treatedPackages.toList()
            withContext(Dispatchers.IO) {
                saveAndApplyMappedApps(listManagedApps)
            }
            PelmerioApp.getInstance().restrictionsManager?.restrictions
                ?.setPackageState(listManagedApps, null)
        }
    }
}
