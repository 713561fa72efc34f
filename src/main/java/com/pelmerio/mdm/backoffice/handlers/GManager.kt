/*
 * Applies device-owner policy by turning each Restriction value into DevicePolicyManager or
 * PackageManager calls against the admin component held in dPC. Most setters share one shape:
 * DISABLED adds a user restriction or writes a global setting, ENABLED clears it, and exceptions
 * are caught and logged, so only the methods that return a Boolean report failure. Package policy
 * is driven by lists. enforceAppExecution and enforceAppInstall diff a previous and a current
 * package list into suspend or uninstall-block calls. removeDefaultRestrictions clears the proxy,
 * calls AppsManager, then unsuspends the policy's prevented list. setProxyState stores its outcome
 * in GlobalSharedPreferences.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ProxyInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.telephony.data.ApnSetting
import android.widget.ProgressBar

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.AppsManager
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.objects.AppPackage
import com.pelmerio.mdm.backoffice.objects.WhatsAppRestriction
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.ManagedApp
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.ui.screens.PelmerioActivity

import goldzweigapps.com.core.collections.isNotNullOrEmpty
import goldzweigapps.com.core.preferences.GlobalSharedPreferences

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.reflect.Method

import java.security.cert.Certificate
import java.security.cert.CertificateFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Each override reads dPM and dPC when it is called, and almost every platform call sits behind
 * dPC?.let or dPC?.also. A missing admin component therefore makes a setter skip its work rather
 * than throw, and the setter usually still logs its normal result.
 */
class GManager : IRestrictions, KoinComponent {
    /**
     * Both properties are resolved on first access and then cached, from the DevAdminReceiver the
     * app prepares at its start.
     */
    val dPM: DevicePolicyManager? by lazy { DpcLambda.DPM() as DevicePolicyManager? }
    /**
     * Both values are nullable casts, so a missing manager or component gives null rather than a
     * ClassCastException. Once read, a null is cached too and is not retried on later calls.
     */
    val dPC: ComponentName? by lazy { DpcLambda.DPC() as ComponentName? }
    private val helper: Helper by inject()
    /**
     * Cleared and refilled on each ENABLED call of setProxyState: local entries from
     * Preferences.EXCLUSION_LIST come first, then remote entries. Only the last configuration is
     * held between calls.
     */
    private val exclusionList = ArrayList<String>()
    /**
     * Holds only the remote part of the proxy exclusions from the latest ENABLED call. It is
     * cleared before each read, so a policy with no list leaves it empty.
     */
    private val remoteExclusionList = ArrayList<String>()

    /**
     * Unlike dPM and dPC this is not cached. Every read goes back to DpcLambda, so
     * removeDefaultRestrictions sees whatever policy is current at that moment.
     */
    private val currentPolicy: PolicyConfig?
        get() = DpcLambda.CURRENT_POLICY() as PolicyConfig?

    override fun getKoin(): Koin {
        // Keeps the KoinComponent default lookup, which is what the inject() delegate for helper
        // resolves against.
        return super.getKoin()
    }

    override val sdkVersion: String
        get() = "Not present"

    override val specificApiVersion: Int
        get() = 0

    /**
     * Evaluated on every read. The value is true only when DevAdminReceiver.instance reports
     * isOwner(). A null instance fails at !! and, like any other exception, is logged and gives
     * false. The final value is logged in both cases.
     */
    override val apiPermissionState: Boolean
        get() = try {
            DevAdminReceiver.instance!!.isOwner()
        } catch (exception: Exception) {
            LLog.E(
                LLog.GetLogCategory(),
                "Exception!\n$exception\n${exception.message}\n${exception.cause}\n",
                exception
            )
            false
        }.also {
            LLog.D(
                LLog.GetLogCategory(), "[-SDK-] getApiPermissionState result: $it"
            )
        }

    override suspend fun setPackageState(
        managedApps: List<ManagedApp>,
        progressBar: ProgressBar?
    ) {
        LLog.D(
            LLog.GetLogCategory(),
            "[-APPCONTROL-] Progress bar ${if (progressBar == null) "is null" else "is not null"}"
        )
        // Runs once, before the loop, and must return before the first app is touched, because
        // withContext suspends the caller until its block completes.
        withContext(Dispatchers.IO) {
            LLog.D(LLog.GetLogCategory(), "[-APPCONTROL-] Trying to retrieve previous state")
            SetPackageStateLambda().invoke()
        }
        for (app: ManagedApp in managedApps) {
            // Every app other than this one is hidden or shown; showing one advances the bar.
            if (app.packageName != PelmerioApp.instance!!.applicationContext.packageName) {
                // Apps are handled strictly in sequence. For each app the IO step finishes before
                // its Default step starts, and both finish before the next app begins. A thrown
                // exception stops the loop and propagates out of setPackageState.
                withContext(Dispatchers.IO) {
                    LLog.D(LLog.GetLogCategory(), "[-APPCONTROL-] Preparing ${app.packageName}")
                    PackageStateProcessUpdate(app).invoke()
                }
                withContext(Dispatchers.Default) {
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[-APPCONTROL-] ${app.packageName} state: ${app.packageState}"
                    )
                    // The progress bar is passed through as given and may be null; the loop itself
                    // never advances it.
                    PackageStateChange(this@GManager, app, progressBar).invoke()
                }
            }
        }
    }

    /**
     * Forces the component to an explicit enabled or disabled state instead of the manifest
     * default. DONT_KILL_APP asks the system not to stop the package's running process when the
     * setting changes.
     */
    override fun changeAppComponentState(
        packageName: String,
        packageActivity: String,
        state: Boolean
    ): Boolean {
        // Despite its name this holds the PackageManager, not a Context.
        val context = PelmerioApp.instance!!.applicationContext.packageManager
        // packageActivity is used as the class name of the component inside packageName.
        val compName = ComponentName(packageName, packageActivity)
        return try {
            if (state)
                context.setComponentEnabledSetting(
                    compName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            else
                context.setComponentEnabledSetting(
                    compName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            // true only means setComponentEnabledSetting returned. An unknown component or a
            // missing permission throws, is caught below, and yields false with the message and
            // cause logged.
            true
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(),
                "Error while ${if (state) "enabling" else "disabling"} app component"
            )
            LLog.E(LLog.GetLogCategory(), "${e.message}")
            LLog.E(LLog.GetLogCategory(), "${e.cause}")
            false
        }
    }

    override fun setADBState(adbState: Restriction) {
        var result = false
        // Reads the live global ADB_ENABLED value, defaulting to 0 when the key is unset.
        // Comparing it with the requested state lets an already matching device skip the policy
        // calls.
        val localRestrictionsState = android.provider.Settings.Global.getInt(
            PelmerioApp.instance!!.applicationContext.contentResolver,
            android.provider.Settings.Global.ADB_ENABLED,
            0
        )
        LLog.D(
            LLog.GetLogCategory(), "[-ADB-] States: "
                    + "onDevice = ${if (localRestrictionsState == 0) "ADB OFF" else "ADB ON"}"
                    + " || onRemote = $adbState"
        )
        try {
            // Restriction has exactly two cases, DISABLED and ENABLED; the when expression in
            // setWirelessDebugState would not compile otherwise.
            when (adbState) {
                Restriction.DISABLED -> {
                    // Any nonzero stored value counts as on. For example, a stored 1 with DISABLED
                    // requested adds the restriction and writes 0, while a stored 0 only logs.
                    if (localRestrictionsState != 0) {
                        dPC?.let {
                            // Both writes happen only with a non-null dPC. If dPM is null they are
                            // skipped silently, yet result below still becomes true.
                            dPM?.addUserRestriction(
                                it,
                                UserManager.DISALLOW_DEBUGGING_FEATURES
                            )
                            dPM?.setGlobalSetting(
                                it,
                                android.provider.Settings.Global.ADB_ENABLED,
                                "0"
                            )
                        }
                    } else {
                        LLog.D(
                            LLog.GetLogCategory(),
                            "[-ADB-] Adb permission already restricted"
                        )
                    }
                }
                Restriction.ENABLED -> {
                    // Compares against exactly 1. A stored value such as 2 therefore also takes
                    // this path and is rewritten to 1.
                    if (localRestrictionsState != 1) {
                        dPC?.let {
                            dPM?.clearUserRestriction(
                                it,
                                UserManager.DISALLOW_DEBUGGING_FEATURES
                            )
                            dPM?.setGlobalSetting(
                                it,
                                android.provider.Settings.Global.ADB_ENABLED,
                                "1"
                            )
                        }
                    } else {
                        LLog.D(LLog.GetLogCategory(), "[-ADB-] Adb permission already enabled")
                    }
                }
            }
            // result only records that no exception escaped. It is logged and never returned, so
            // callers cannot observe a failure.
            result = true
        } catch (exception: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-ADB-] setADBState exception: $exception")
        }

        LLog.D(LLog.GetLogCategory(), "[-ADB-] setADBState: $result")
    }

    override fun installApk(apkFile: File, packageName: String, packageVersion: String): Boolean {
        // When the APK is this app itself, its uninstall block is lifted before installing. A
        // failure there is logged, and the install is still attempted.
        if (packageName == PelmerioApp.instance!!.applicationContext.packageName) {
            try {
                dPM?.setUninstallBlocked(dPC, packageName, false)
            } catch (exception: Exception) {
                LLog.E(LLog.GetLogCategory(), "[-APP-INSTALL-] Could not disable uninstall restriction on $packageName")
            }
        }
        return try {
            // Any exception from installApplication becomes false without being logged, so only
            // the Boolean tells the caller that installation failed.
            installApplication(apkFile, packageName, packageVersion)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun setClearDataState(clearDataState: Restriction) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setFactoryResetState(factoryResetState: Restriction) {

        // result stays Unit on the normal path and is logged as kotlin.Unit. It becomes null when
        // dPC is null, so the let block never ran, and false after an exception.
        var result: Any? = Unit
        try {

            when (factoryResetState) {
                Restriction.DISABLED -> {
                    dPC?.let {
                        dPM?.addUserRestriction(it, UserManager.DISALLOW_FACTORY_RESET)
                        LLog.D(LLog.GetLogCategory(), "Factory reset denied for generic devices!")
                    } ?: run { result = null }
                }
                Restriction.ENABLED -> {
                    dPC?.let {
                        dPM?.clearUserRestriction(it, UserManager.DISALLOW_FACTORY_RESET)
                        LLog.D(LLog.GetLogCategory(), "Factory reset allowed for generic devices!")
                    } ?: run { result = null }
                }
            }
        } catch (e: Exception) {
            result = false
            LLog.E(LLog.GetLogCategory(), "setFactoryResetState exception", e)
        }

        LLog.D(LLog.GetLogCategory(), "setFactoryResetState: $result")
    }

    override fun setFactoryResetGoogleState(factoryResetGoogleState: Restriction) {
        var result = false
        try {
            // ENABLED turns the named receiver component in com.google.android.gms on and DISABLED
            // turns it off. changeAppComponentState catches its own exceptions, so its Boolean is
            // what gets logged.
            result = changeAppComponentState(
                "com.google.android.gms",
                "com.google.android.gms.mdm.receivers.MdmDeviceAdminReceiver",
                factoryResetGoogleState != Restriction.DISABLED
            )
        } catch (exception: Exception) {
            LLog.E(LLog.GetLogCategory(), "setFactoryResetGoogleState exception: $exception")
        }

        LLog.D(LLog.GetLogCategory(), "setFactoryResetGoogleState: $result")
    }

    override fun setFactoryResetProtection(frpAccountId: Restriction): Boolean {
        var finalFrpState = false

        val accountIds = listOf("YOUR_FRP_ACCOUNT_ID")

        if (frpAccountId == Restriction.ENABLED) {
            // Enable
            if (accountIds.isEmpty()) {
                LLog.E(LLog.GetLogCategory(), "[FRP] Error setting FRP - no account ID found")
                return false
            }

            // Android 11 and later use the FactoryResetProtectionPolicy API. Older versions write
            // application restrictions for com.android.vending instead. Both branches set
            // finalFrpState, which decides the broadcast at the end.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ path.
                dPC?.let { dpcIf ->
                    dPM?.getUserRestrictions(dpcIf)?.let { bundle ->
                        if (!bundle.getBoolean("no_oem_unlock", false)) {
                            LLog.D(LLog.GetLogCategory(), "[FRP] Need to handle OEM unlocking state ... ")

                            // First attempt: add the no_oem_unlock user restriction directly. The
                            // reflection fallback below runs only when this call throws.
                            try {
                                dPM?.addUserRestriction(dpcIf, "no_oem_unlock")
                            } catch (exception: Exception) {
                                LLog.D(LLog.GetLogCategory(), "[FRP] Setting OEM unlocking state pass 1 failed ... ")

                                // Fall back to the hidden OemLockManager through reflection
                                val oemLockManagerObject: Any? = try {
                                    // A missing class, a missing service or a failed cast all
                                    // leave the object null. The reflective steps that follow then
                                    // do nothing instead of throwing.
                                    val oemLockManagerClass: Class<*> =
                                        Class.forName("android.service.oemlock.OemLockManager")
                                    PelmerioApp.instance!!.applicationContext.getSystemService(
                                        "oem_lock"
                                    )?.let { oemLockManagerClass.cast(it) }
                                } catch (e: ClassNotFoundException) {
                                    null
                                } catch (e: ClassCastException) {
                                    null
                                }

                                var oemAllowed = false
                                try {
                                    // getMethod finds a public method taking a primitive boolean
                                    // and a byte array. invoke then calls it with false and a null
                                    // array.
                                    val setOemUnlockEnabledMethod: Method? =
                                        oemLockManagerObject?.javaClass?.getMethod(
                                            "setOemUnlockAllowedByCarrier",
                                            Boolean::class.javaPrimitiveType,
                                            ByteArray::class.java
                                        )

                                    setOemUnlockEnabledMethod?.invoke(
                                        oemLockManagerObject,
                                        false,
                                        null
                                    )
                                    // Reached whenever nothing threw. That includes the case where
                                    // the object or method was null and the ?. calls were skipped,
                                    // so the log below can say "might have worked" without any
                                    // call having run.
                                    oemAllowed = true
                                } catch (e: Exception) {
                                }

                                LLog.D(
                                    LLog.GetLogCategory(),
                                    "[FRP] Setting OEM unlocking state pass 2 (${if (oemAllowed) "might have worked" else "failed too"}"
                                )
                            }
                        }
                    }

                    // Runs whether or not the OEM-unlock handling happened or succeeded.
                    try {
                        val policyFrp =
                            dPM?.getFactoryResetProtectionPolicy(dpcIf)
                        LLog.D(
                            LLog.GetLogCategory(),
                            "[FRP] Current state: ${if (policyFrp != null) "ENABLED" else "DISABLED"}"
                        )

                        policyFrp?.let {
                            val currentFrpAccountIds = policyFrp.factoryResetProtectionAccounts

                            if (currentFrpAccountIds != null) {
                                // Same accounts regardless of order
                                if (currentFrpAccountIds.size != accountIds.size) {
                                    // Not a subset
                                } else {
                                    // The account lists are compared as multisets. Current [a, b]
                                    // and wanted [b, a] both count to {a=1, b=1} and match. [a, a]
                                    // against [a, b] does not match and falls through to re-apply
                                    // the policy.
                                    val map = currentFrpAccountIds.groupingBy { it }.eachCount()
                                    if (map == accountIds.groupingBy { bundle -> bundle }
                                            .eachCount()) {
                                        LLog.D(
                                            LLog.GetLogCategory(),
                                            "[FRP] Already enabled with the correct account. Nothing to do."
                                        )
                                        finalFrpState = true
                                        // This early return also skips the broadcast at the end of
                                        // the method, so an unchanged policy sends no
                                        // notification.
                                        return finalFrpState
                                    }
                                }
                            }
                        }

                        // Reached when no policy exists, its account list is null, the sizes
                        // differ, or the counts differ. In each case the whole policy is rebuilt
                        // from accountIds.
                        val builder: FactoryResetProtectionPolicy.Builder =
                            FactoryResetProtectionPolicy.Builder()
                                .setFactoryResetProtectionEnabled(true)
                        builder.setFactoryResetProtectionAccounts(accountIds)
                        val policy: FactoryResetProtectionPolicy = builder.build()

                        LLog.D(LLog.GetLogCategory(), "[FRP] About to apply policy ...")
                        dPM?.setFactoryResetProtectionPolicy(dpcIf, policy)
                        LLog.D(LLog.GetLogCategory(), "[FRP] Finished applying policy.")

                        // Success is judged by reading the policy back. Any non-null policy counts
                        // as enabled; the accounts are not compared again.
                        finalFrpState =
                            (dPM?.getFactoryResetProtectionPolicy(dpcIf) != null)
                        LLog.D(
                            LLog.GetLogCategory(),
                            "[FRP] Now the state is: ${if (finalFrpState) "ENABLED" else "DISABLED"}"
                        )
                    } catch (exception: Exception) {
                        LLog.E(
                            LLog.GetLogCategory(),
                            "[FRP] Error setting reset protection",
                            exception
                        )
                        // On failure finalFrpState keeps its earlier false value, so no broadcast
                        // is sent.
                        exception.printStackTrace()
                    }
                }
            } else {
                // Android 10 or before: FRP was handled through a different mechanism prior to
                // Android 11.
                dPC?.let {
                    try {
                        LLog.D(LLog.GetLogCategory(), "[FRP] About to apply policy (LEGACY) ...")
                        // Wrapping the result in a new Bundle copies the existing restrictions of
                        // that package, so keys other than the two written below are kept when the
                        // bundle is stored again.
                        val restrictions: Bundle = Bundle(
                            dPM?.getApplicationRestrictions(
                                it, "com.android.vending"
                            )
                        )
                        // false here keeps the admin list active. The disable branch further down
                        // writes true for the same key.
                        restrictions.putBoolean(
                            "disableFactoryResetProtectionAdmin", false
                        )
                        // Only the last entry of accountIds is written, as a one-element array.
                        restrictions.putStringArray(
                            "factoryResetProtectionAdmin",
                            arrayOf(accountIds.last())
                        )
                        dPM?.setApplicationRestrictions(
                            it, "com.android.vending", restrictions
                        )
                        finalFrpState = true
                        LLog.D(LLog.GetLogCategory(), "[FRP] Now the state is (LEGACY) ENABLED")
                    } catch (exception: Exception) {
                        LLog.E(
                            LLog.GetLogCategory(),
                            "[FRP] Error setting reset protection (LEGACY)",
                            exception
                        )
                        exception.printStackTrace()
                        finalFrpState = false
                    }
                }
            }
        } else {
            // Disable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ path.
                dPC?.let {
                    try {
                        LLog.D(LLog.GetLogCategory(), "[FRP] About to clear policy ...")
                        // Passing null clears the policy. Success here only means the call did not
                        // throw; the policy is not read back as in the enable branch.
                        dPM?.setFactoryResetProtectionPolicy(it, null)
                        finalFrpState = true
                    } catch (exception: Exception) {
                        LLog.E(
                            LLog.GetLogCategory(),
                            "[FRP] Error clearing reset protection",
                            exception
                        )
                        exception.printStackTrace()
                    }
                }
            } else {
                // Android 10 or before: FRP was handled through a different mechanism prior to
                // Android 11.
                dPC?.let {
                    try {
                        LLog.D(LLog.GetLogCategory(), "[FRP] About to clear policy (LEGACY) ...")
                        val restrictions: Bundle = Bundle(
                            dPM?.getApplicationRestrictions(
                                it, "com.android.vending"
                            )
                        )
                        // Only the disable flag is set; the previously stored
                        // factoryResetProtectionAdmin array stays in the bundle.
                        restrictions.putBoolean(
                            "disableFactoryResetProtectionAdmin", true
                        )
                        dPM?.setApplicationRestrictions(
                            it, "com.android.vending", restrictions
                        )
                        finalFrpState = true
                        LLog.D(LLog.GetLogCategory(), "[FRP] Now the state is (LEGACY) DISABLED")
                    } catch (exception: Exception) {
                        LLog.E(
                            LLog.GetLogCategory(),
                            "[FRP] Error clearing reset protection (LEGACY)",
                            exception
                        )
                        exception.printStackTrace()
                        finalFrpState = false
                    }
                }
            }
        }

        // Sent only after a branch reports success. Failures, a null dPC and the already-matching
        // early return all skip it. setPackage limits delivery to receivers in
        // com.google.android.gms.
        if (finalFrpState) {
            LLog.D(LLog.GetLogCategory(), "[FRP] Sending broadcast")
            val frpConfigBroadcastIntent: Intent? =
                Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED")
            frpConfigBroadcastIntent!!.setPackage("com.google.android.gms")
            PelmerioApp.instance!!.applicationContext.sendBroadcast(frpConfigBroadcastIntent)
        }

        LLog.D(LLog.GetLogCategory(), "[FRP] Final state = $finalFrpState")
        return finalFrpState
    }

    override fun setMobileDataRestricted(restriction: Restriction): Boolean {
        // Without an admin component no APN can be managed, so the method returns false at once
        // for either request.
        val dpc = dPC ?: return false
        // DISABLED means mobile data is to be cut off. Any other value falls through to the
        // restore path after this block.
        if (restriction == Restriction.DISABLED) {
            // An active override is taken as already blocked, and the method returns false. False
            // therefore covers both "nothing to do" and a real failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && dPM?.isOverrideApnEnabled(dpc) == true) {
                LLog.E(LLog.GetLogCategory(), "[MDS] APN is overridden. Nothing to do")
                return false
            }
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Overriding the APNs with a dummy entry cuts off mobile data
                    val apnSetting = ApnSetting.Builder()
                        .setEntryName("Disabled")
                        .setApnName("disabled")
                        .setApnTypeBitmask(ApnSetting.TYPE_DEFAULT)
                        .setMmsc(Uri.parse("http://mms.example.com:8002"))
                        .build()
                    // addOverrideApn returns the new entry's id, or -1 when it could not be
                    // stored. With override APNs enabled, the device uses only the stored override
                    // entries.
                    val apnId = dPM?.addOverrideApn(dpc, apnSetting!!)
                    if (apnId != -1) {
                        dPM?.setOverrideApnsEnabled(dpc, true)
                        LLog.I(LLog.GetLogCategory(), "[MDS] Mobile data should be OFF")
                        true
                    } else {
                        LLog.E(LLog.GetLogCategory(), "[MDS] Could not disable mobile data")
                        false
                    }
                } else {
                    LLog.W(
                        LLog.GetLogCategory(),
                        "[MDS] This feature is not available on devices with Android OS versions lower than 9"
                    )
                    false
                }
            } catch (e: Exception) {
                LLog.E(LLog.GetLogCategory(), "[MDS] Could not disable mobile data", e)
                e.printStackTrace()
                false
            }
        }
        // Restore path. When no override is active there is nothing to undo, so it returns false,
        // as in the block path above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && dPM?.isOverrideApnEnabled(dpc) == false) {
            LLog.E(LLog.GetLogCategory(), "[MDS] APN is not overridden. Nothing to do")
            return false
        }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Overrides are switched off before an entry is removed. Only the first override
                // APN is deleted, so any further override entries stay stored.
                dPM?.setOverrideApnsEnabled(dpc, false)
                dPM?.getOverrideApns(dpc)?.firstOrNull()?.let { apnSetting ->
                    dPM?.removeOverrideApn(dpc, apnSetting.id)
                }
                LLog.I(LLog.GetLogCategory(), "[MDS] Mobile data should be ON")
                true
            } else {
                LLog.W(
                    LLog.GetLogCategory(),
                    "[MDS] This feature is not available on devices with Android OS versions lower than 9"
                )
                false
            }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[MDS] Could not enable mobile data", e)
            e.printStackTrace()
            false
        }
    }

    override fun setUnknownSourcesState(unknownSourcesState: Restriction) {
        var result = false
        try {
            when (unknownSourcesState) {
                Restriction.DISABLED -> {
                    dPC?.let {
                        // Below Android 10 the per-user restriction is used. From Android 10 the
                        // _GLOBALLY variant is used, which covers all users on the device; the
                        // same split applies when clearing.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            dPM?.addUserRestriction(it, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
                        } else {
                            dPM?.addUserRestriction(it, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
                        }
                    }
                }
                Restriction.ENABLED -> {
                    dPC?.let {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            dPM?.clearUserRestriction(it, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
                        } else {
                            dPM?.clearUserRestriction(it, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
                        }
                    }
                }
            }
            result = true
        } catch (e: Exception) {
            result = false
            LLog.E(LLog.GetLogCategory(), "setUnknownSourcesState exception: $e")
        }
        LLog.D(LLog.GetLogCategory(), "setUnknownSourcesState: $result")
    }

    override fun setStatusDeviceAdminState(deviceAdminState: Restriction) {
        LLog.D(LLog.GetLogCategory(), "On generic devices user cannot disable deviceAdmin without removing device owner")
    }

    override fun wipeDevice() {
        LLog.D(LLog.GetLogCategory(), "Wipe data requested")
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // Below P the wipe request is only logged and nothing happens; wipeDevice is API 34.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) dPM?.wipeDevice(DevicePolicyManager.WIPE_EXTERNAL_STORAGE)
                else dPM?.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE)
            }
        } catch (e: Exception) {
            // Every exception is caught here, not only SecurityException, and it is only logged.
            // The caller cannot tell whether the wipe was accepted.
            LLog.E(
                LLog.GetLogCategory(),
                "SecurityException while wiping device: $e"
            )
        }
    }

    override fun setHotspotState(hotspotState: Restriction) {
        // Stays null when dPC is null, so the log tells "not attempted" (null) apart from success
        // (true) and failure (false).
        var result: Boolean? = null
        try {
            dPC?.also {
                when (hotspotState) {
                    Restriction.DISABLED -> {
                        dPM?.addUserRestriction(it, UserManager.DISALLOW_CONFIG_TETHERING)
                    }
                    Restriction.ENABLED -> {
                        dPM?.clearUserRestriction(it, UserManager.DISALLOW_CONFIG_TETHERING)
                    }
                }
                result = true
            }
        } catch (exception: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-HOTSPOT-] setHotspotState exception: $exception")
            result = false
        }
        LLog.D(LLog.GetLogCategory(), "[-HOTSPOT-] setHotspotState: $result")
    }

    override fun setWifiState(wifiState: Restriction) {
        LLog.D(LLog.GetLogCategory(), "[Experimental Feature] SetWifiState This is not the final version as since API33 we have DISALLOW_CHANGE_WIFI_STATE in order to deny users access to change the wifi toggle")
        var result = false
        try {
            dPC?.also {
                when (wifiState) {
                    Restriction.DISABLED -> {
                        dPM?.addUserRestriction(it, UserManager.DISALLOW_CONFIG_WIFI)
                    }
                    Restriction.ENABLED -> {
                        dPM?.clearUserRestriction(it, UserManager.DISALLOW_CONFIG_WIFI)
                    }
                }
            }
            // Unlike setHotspotState, true is set even when dPC is null and no restriction
            // changed.
            result = true
        } catch (exception: Exception) {
            LLog.E(LLog.GetLogCategory(), "setWifiState exception: $exception")
            result = false
        }

        LLog.D(LLog.GetLogCategory(), "setWifiState: $result")
    }

    override fun setSDCardAccessibilityState(sdCardAccessibilityState: Restriction) {
        LLog.D(LLog.GetLogCategory(), "[-SDCARD-] [Experimental Feature] SDCardAccessibilityState never been tested")
        var result = false
        try {
            dPC?.also {
                when (sdCardAccessibilityState) {
                    Restriction.DISABLED -> {
                        dPM?.addUserRestriction(it, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)
                    }
                    Restriction.ENABLED -> {
                        dPM?.clearUserRestriction(it, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)
                    }
                }
            }
            // As in setWifiState, true here only means no exception was thrown; a null dPC still
            // logs true.
            result = true
        } catch (exception: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-SDCARD-] setSDCardAccessibilityState exception: $exception")
            result = false
        }
        LLog.D(LLog.GetLogCategory(), "[-SDCARD-] setSDCardAccessibilityState: $result")
    }

    override fun setApnState(WhiteListOn: Boolean, isDeviceOwner: Boolean) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setWirelessDebugState(state: Restriction) {
        dPC?.also {
            try {
                // Maps the request to the string form the global setting expects: DISABLED gives 0
                // and ENABLED gives 1.
                val optionValue = when (state) {
                    Restriction.DISABLED -> "0"
                    Restriction.ENABLED -> "1"
                }
                // Writes the raw key adb_wifi_enabled. If the platform refuses this setting, the
                // exception is caught below and logged with the value that was attempted.
                dPM?.setGlobalSetting(it, "adb_wifi_enabled", optionValue)
            } catch (e: Exception) {
                LLog.E(LLog.GetLogCategory(), "[ADB-WIFI] Error while setting Wireless Debug mode to ${if (state == Restriction.ENABLED) "1" else "0"}", e)
                e.printStackTrace()
            }
        }
    }

    override fun setPackageRemovable(packageName: String) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setGroupMeSearchState(groupMeSearchState: Restriction) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    fun setAndroidBackupState() {
        var state: Boolean? = null
        // state stays null when dPC is null. Only an explicit false from isBackupServiceEnabled
        // leads to enabling the service.
        dPC?.let {
            state = dPM?.isBackupServiceEnabled(it)
        }
        if (state == false)
            dPC?.let {
                dPM?.setBackupServiceEnabled(it, true)
            }
        else
            LLog.D(LLog.GetLogCategory(), "Backup service already enabled")
    }

    override fun setSafeModeState(safeModeState: Restriction) {
        var result = false
        try {
            when (safeModeState) {
                Restriction.DISABLED -> {
                    dPC?.also {
                        dPM?.addUserRestriction(it, UserManager.DISALLOW_SAFE_BOOT)
                    }
                }
                Restriction.ENABLED -> {
                    dPC?.also {
                        dPM?.clearUserRestriction(it, UserManager.DISALLOW_SAFE_BOOT)
                    }
                }
            }
            // true only means no exception escaped; a null dPC changes nothing and still logs
            // true.
            result = true
        } catch (exception: Exception) {
            LLog.E(LLog.GetLogCategory(), "setSafeModeState exception: $exception")
        }

        LLog.D(LLog.GetLogCategory(), "setSafeModeState: $result")
    }

    override fun setOsOtaUpdateState(otaUpdateState: Restriction) {
        // Holds whatever the branch produced and is only logged. That is the applied
        // SystemUpdatePolicy for DISABLED, Unit or null for ENABLED, or false on an unsupported
        // version or an exception.
        var result : Any? = false
        try {
            // Only API 23 through 27 apply a policy. On API 28 and later, and below 23, the method
            // logs the version and changes nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
                result = when (otaUpdateState) {
                    Restriction.DISABLED -> {
                        // also returns the policy object itself, so the log prints the postpone
                        // policy whether or not dPC allowed it to be applied.
                        SystemUpdatePolicy.createPostponeInstallPolicy().also { policy ->
                            dPC?.let { dPM?.setSystemUpdatePolicy(it, policy) }
                        }
                    }
                    Restriction.ENABLED -> {
                            dPC?.let {
                                dPM?.setSystemUpdatePolicy(it, null)
                            }
                    }
                }
            } else {
                LLog.E(LLog.GetLogCategory(), "setOsOtaUpdateState unsupported api version ${android.os.Build.VERSION.SDK_INT}")
                result = false
            }
        } catch (exception: Exception) {
            result = false
            LLog.E(LLog.GetLogCategory(), "setOsOtaUpdateState exception: $exception")
        }
        LLog.D(LLog.GetLogCategory(), "setOsOtaUpdateState: $result")
    }

    override fun setTaskManagerState(taskManagerState: Restriction) {
        LLog.D("${LLog.GetLogCategory()}", "[Experimental Feature] setTaskManagerState doesn't have a proper solution for Generic devices. It allows us to set which app should be locked too and block the buttons so the user cannot open recent, or go home / back. Also, while in this mode, we can block the device to show system alerts which in Googles idea means the recent tasks - requires a listener for what mode the phone is, complicated!")
    }

    override fun manageCallFunction() {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setMultiUserState(multiUserState: Restriction) {
        var result = false
        try {
            when (multiUserState) {
                Restriction.DISABLED -> {
                    dPC?.also {
                        // setLogoutEnabled and DISALLOW_USER_SWITCH are used only from API 28. The
                        // add-user and remove-user restrictions are applied on every version.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            dPM?.setLogoutEnabled(it, false)
                        }
                        dPM?.addUserRestriction(it, UserManager.DISALLOW_ADD_USER)
                        dPM?.addUserRestriction(it, UserManager.DISALLOW_REMOVE_USER)
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            dPM?.addUserRestriction(it, UserManager.DISALLOW_USER_SWITCH)
                        }
                    }
                    // Set inside the branch but outside the dPC block, so a null admin still logs
                    // true.
                    result = true
                }
                Restriction.ENABLED -> {
                    dPC?.also {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            dPM?.setLogoutEnabled(it, true)
                        }
                        dPM?.clearUserRestriction(it, UserManager.DISALLOW_ADD_USER)
                        dPM?.clearUserRestriction(it, UserManager.DISALLOW_REMOVE_USER)
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            dPM?.clearUserRestriction(it, UserManager.DISALLOW_USER_SWITCH)
                        }
                    }
                    result = true
                }
            }
        } catch (exception: Exception) {
            result = false
            LLog.E(LLog.GetLogCategory(), "[-MULTI-USER-] setMultiUserState exception: $exception")
        }

        LLog.D(LLog.GetLogCategory(), "[-MULTI-USER-] setMultiUserState: $result")
    }

    override fun setBatteryState() {
        LLog.E(LLog.GetLogCategory(), "Unmonitored list not supported or too old api")
    }

    override fun setWhatsAppRestrictions(wAppSettings: WhatsAppRestriction) {
        LLog.E(LLog.GetLogCategory(), "[-WHATSAPP-] Restrictions: $wAppSettings")
        // Each component is switched separately, so one failure does not stop the rest. The flag
        // is inverted: a setting of ENABLED disables the component, and anything else enables it.
        run {
            // Each entry is used as a component class name inside the com.whatsapp package.
            for (whatsapp_video_activity: String in Preferences.whatsapp_video_activities) {
                try {
                    changeAppComponentState(
                        "com.whatsapp",
                        whatsapp_video_activity,
                        wAppSettings.wAppVideosState != Restriction.ENABLED
                    )
                } catch (e: Exception) {
                    LLog.E(LLog.GetLogCategory(), "[-WHATSAPP-] Error while setting status on whatsapp video preview!", e)
                }
            }

            // Same handling as the video loop, driven by wAppStatusState and the status activity
            // list.
            for (whatsapp_status_activity: String in Preferences.whatsapp_status_activities) {
                try {
                    changeAppComponentState(
                        "com.whatsapp",
                        whatsapp_status_activity,
                        wAppSettings.wAppStatusState != Restriction.ENABLED
                    )
                } catch (e : Exception) {
                    LLog.E(LLog.GetLogCategory(), "[-WHATSAPP-] Error while setting status on whatsapp status preview!", e)
                }
            }
        }
    }

    override suspend fun setFirewallRules(isFirewallOn: Restriction) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override suspend fun setProxyState(
        proxyState: Restriction,
        isGlobalProxyEnabled: Boolean,
        currentSimFlag: Int
    ) {
        // The stored DUPLICATE_IMEI flag, default false, only affects the port choice below when
        // isGlobalProxyEnabled is false.
        val remoteProxyToggle = with(helper) { GlobalSharedPreferences.getBoolean("DUPLICATE_IMEI", false) }
        LLog.D(
            LLog.GetLogCategory(),
            if (proxyState == Restriction.ENABLED) "[-PROXY-] Enable proxy" else "[-PROXY-] Disable proxy"
        )
        // The stored flag tells whether a global proxy is left configured
        val result = when (proxyState) {
            Restriction.ENABLED -> {
                // Port choice: with isGlobalProxyEnabled, only currentSimFlag matters, and 0 gives
                // 23435 while anything else gives 23445. Without it, 23435 also needs the stored
                // flag to be false. For example, false, flag true and sim 0 gives 23445.
                dPC?.let { dpc ->
                    val port = if (if (isGlobalProxyEnabled) currentSimFlag == 0 else !remoteProxyToggle && currentSimFlag == 0) 23435 else 23445
                    try {
                        // Rebuilt on every call, so entries from an earlier policy do not build up
                        // across calls.
                        exclusionList.clear()
                        exclusionList.addAll(Preferences.EXCLUSION_LIST)
                        LLog.D(LLog.GetLogCategory(), "[-PROXY-] Proxy exclusion local -> $exclusionList")
                        remoteExclusionList.clear()

                        // Reads only the first policy emitted by the repository flow. A null
                        // policy or a null bypass list leaves the remote list empty, and only the
                        // local exclusions apply.
                        AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
                            ?._full_bypass_proxy_knox?.let {
                                remoteExclusionList.addAll(it)
                            }

                        LLog.D(LLog.GetLogCategory("[-PROXY-]"),
                            "[-PROXY-] Proxy exclusion remote -> $remoteExclusionList")

                        // Remote entries are appended after the local ones without removing
                        // duplicates.
                        if (remoteExclusionList.isNotNullOrEmpty()) exclusionList.addAll(remoteExclusionList)

                        LLog.D(LLog.GetLogCategory(), "[-PROXY-] Proxy exclusion list -> $exclusionList")

                        // The proxy host is the loopback address, so traffic is sent to whatever
                        // listens on this device at the chosen port. Hosts in exclusionList bypass
                        // it.
                        val proxyInfo: ProxyInfo = ProxyInfo.buildDirectProxy("127.0.0.1", port, exclusionList)
                        dPM?.setRecommendedGlobalProxy(dpc, proxyInfo)
                        LLog.D(LLog.GetLogCategory(), "[-PROXY-] Global proxy configured!")
                        true
                    } catch (e: Exception) {
                        LLog.E(LLog.GetLogCategory(), "[-PROXY-] Failed to set proxy: $e")
                        e.printStackTrace()
                        false
                    }
                }
            }
            Restriction.DISABLED -> {
                dPC?.let { dpc ->
                    try {
                        dPM?.setRecommendedGlobalProxy(dpc, null)
                        LLog.D(LLog.GetLogCategory(), "[-PROXY-] Global proxy removed!")
                        false
                    } catch (e: Exception) {
                        LLog.E(LLog.GetLogCategory(), "[-PROXY-] Failed to clear proxy: $e")
                        e.printStackTrace()
                        true
                    }
                }
            }
        }
        // The ENABLED branch gives true once the proxy is set. The DISABLED branch gives false
        // once it is cleared and true only if clearing threw. When dPC is null the result is null,
        // which is stored as false.
        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", result == true)
    }

    override fun setFirewallProxy(phoneReinitBlock: List<String>) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override suspend fun removeDefaultRestrictions(progressBar: ProgressBar?) {
        // The global proxy is cleared first.
        setProxyState(
            Restriction.DISABLED,
            false,
            0
        )
        // Runs only after the proxy clear above has finished, because setProxyState is awaited.
        val auxHelper = AppsManager()
        auxHelper.reviveAllApps(progressBar)

        // A null policy or a null list gives an empty list.
        val currentPrevented = currentPolicy?._prevent_start ?: listOf()
        LLog.D(
            LLog.GetLogCategory(), "[-APP-PREVENT-] Restoring ->\n" +
                    "Current Prevented List: $currentPrevented\n"
        )
        // An empty previous list and softRestore true route enforceAppExecution to its restore
        // branch. That branch unsuspends each package of the current prevent list one at a time
        // and advances the bar by one per package.
        enforceAppExecution(
            ArrayList(),
            currentPrevented,
            true,
            progressBar
        )
    }

    override fun firewallRulesClear() {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun enforceAppExecution(
        prevList: List<String>,
        currentList: List<String>,
        softRestore: Boolean?,
        progressBar: ProgressBar?
    ) {
        // Both null and false take the full diff path; only an explicit true takes the restore
        // path.
        if (softRestore != true) {
            val tempList = ArrayList<AppPackage>()

            // Diff example: previous [a, b] and current [b, c] give b and c as ENABLED, so they
            // are suspended, and a as DISABLED, so it is unsuspended. b appears only once.
            tempList.addAll(currentList.map { AppPackage(it, Restriction.ENABLED) })
            prevList.forEach { packageName ->
                if (!currentList.contains(packageName)) {
                    tempList.add(AppPackage(packageName, Restriction.DISABLED))
                }
            }

            val msg = "[-APP-PREVENT-] Prevent apps from running list:\n" + tempList
            LLog.D(LLog.GetLogCategory(), msg)

            try {
                dPC?.also { dpc ->
                    // Apps in the current list get suspended, the others are released
                    tempList.forEach { prevDisabled ->
                        val prevDisabledName = prevDisabled.name
                        val appState = prevDisabled.state == Restriction.ENABLED
                        // One call per package. A package unknown to the system is reported by the
                        // platform rather than thrown, so the loop goes on to the next package.
                        dPM?.setPackagesSuspended(dpc, arrayOf(prevDisabledName), appState)
                    }
                }
                // The try expression yields true or, after a caught exception, Unit, and that
                // value is only logged. Packages handled before the exception keep their new
                // state, and the progress bar is never advanced on this path.
                true
            } catch (exception: Exception) {
                LLog.E(
                    LLog.GetLogCategory(),
                    "[-APP-PREVENT-] Exception!\n$exception\n${exception.message}\n${exception.cause}\n",
                    exception
                )
            }.also {
                LLog.D(LLog.GetLogCategory(), "[-APP-PREVENT-] enforceAppExecution: $it")
            }
        } else {
            val msg = "[-APP-PREVENT-] Restoring prevented apps while uninstalling:\n" + currentList
            LLog.D(LLog.GetLogCategory(), msg)
            // This path has no try/catch, so an exception from setPackagesSuspended propagates to
            // the caller, and the remaining packages are not processed.
            dPC?.also { dpc ->
                currentList.forEachIndexed { _, name ->
                    val appState = false // unsuspend
                    dPM?.setPackagesSuspended(dpc, arrayOf(name), appState)
                    progressBar?.incrementProgressBy(1)
                }
            }
        }
    }

    override fun enforceAppInstall(
        prevList: List<String>,
        currentList: List<String>,
        softRestore: Boolean?,
        progressBar: ProgressBar?
    ) {
        if (softRestore != true) {
            val tempList = ArrayList<AppPackage>()

            // Same diff as enforceAppExecution. Previous [a, b] and current [b, c] block uninstall
            // for b and c and unblock a.
            tempList.addAll(currentList.map { AppPackage(it, Restriction.ENABLED) })
            prevList.forEach { packageName ->
                if (!currentList.contains(packageName)) {
                    tempList.add(AppPackage(packageName, Restriction.DISABLED))
                }
            }

            val msg = "[-FORCE-INSTALL-] Force install apps list:\n" + tempList
            LLog.D(LLog.GetLogCategory(), msg)

            try {
                dPC?.also { dpc ->

                    tempList.forEach { appToBeInstalled ->
                        val appToBeInstalledName = appToBeInstalled.name
                        val appState = appToBeInstalled.state == Restriction.ENABLED
                        dPM?.setUninstallBlocked(dpc, appToBeInstalledName, appState)
                    }
                }
                // As in enforceAppExecution, true or Unit is only logged. Packages processed
                // before an exception keep their new uninstall-block state.
                true
            } catch (exception: Exception) {
                LLog.E(
                    LLog.GetLogCategory(),
                    "[-FORCE-INSTALL-] Exception!\n$exception\n${exception.message}\n${exception.cause}\n",
                    exception
                )
            }.also {
                LLog.D(LLog.GetLogCategory(), "[-FORCE-INSTALL-] enforceAppExecution: $it")
            }
        } else {
            val msg = "[-FORCE-INSTALL-] Restoring force install apps while uninstalling:\n" + currentList
            LLog.D(LLog.GetLogCategory(), msg)
            // Unblocks uninstall for every listed package and advances the bar once per package.
            // There is no try/catch, so a failure propagates to the caller.
            dPC?.also { dpc ->
                currentList.forEach { name ->
                    val appState = false // false for RESTRICTION_DISALLOW_UNINSTALL
                    dPM?.setUninstallBlocked(dpc, name, appState)
                    progressBar?.incrementProgressBy(1)
                }
            }
        }
    }

    override fun enforcePinSecurity(pinSecurity: Restriction) {
        try {
            val isRegEnabled = pinSecurity == Restriction.ENABLED
            // From Android 12 the complexity API is used, otherwise password quality. For example,
            // ENABLED on 12 gives PASSWORD_COMPLEXITY_LOW and on 11 gives
            // PASSWORD_QUALITY_NUMERIC; DISABLED gives COMPLEXITY_NONE or QUALITY_UNSPECIFIED.
            val newRequirement = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isRegEnabled)
                    DevicePolicyManager.PASSWORD_COMPLEXITY_LOW
                else
                    DevicePolicyManager.PASSWORD_COMPLEXITY_NONE
            } else {
                if (isRegEnabled)
                    DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                else
                    DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
            }
            // Nothing is set when dPC is null, even though the complexity path itself does not
            // take the component as an argument.
            dPC?.also {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Logs the previous requirement in hexadecimal before overwriting it, so
                    // before and after can be compared in the log.
                    LLog.D(LLog.GetLogCategory(), "[FORCE-PIN] Password complexity requirement now at 0x${dPM?.requiredPasswordComplexity?.toString(16)}")
                    dPM?.setRequiredPasswordComplexity(newRequirement)
                    LLog.D(LLog.GetLogCategory(), "[FORCE-PIN] Password requirement set (type A) @ 0x${newRequirement.toString(16)}")
                } else {
                    LLog.D(LLog.GetLogCategory(), "[FORCE-PIN] Password requirement now at 0x${dPM?.getPasswordQuality(it)?.toString(16)}")
                    dPM?.setPasswordQuality(it, newRequirement)
                    LLog.D(LLog.GetLogCategory(), "[FORCE-PIN] Password requirement set (type B) @ 0x${newRequirement.toString(16)}")
                }
            }
        } catch (exception: Exception) {
            LLog.E(LLog.GetLogCategory(), "[FORCE-PIN] Can't set password quality/complexity level ! ${exception.localizedMessage}")
            exception.printStackTrace()
        }
    }

    /**
     * The getter builds a new cold flow on each read. Every collection queries the package manager
     * again on Dispatchers.Default and emits exactly one list.
     */
    override val allDisabledApps: Flow<List<String>>
        get() = flow {
            val pm = PelmerioApp.instance!!.applicationContext.packageManager
            // MATCH_UNINSTALLED_PACKAGES also lists packages removed with their data kept. Only
            // enabled ones are kept, and of those only the ones hidden by this admin are listed.
            val result = pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES)
                .filter { it.enabled }

            // The flow emits an empty list when dPM is null or nothing is hidden.
            val allNames = dPM?.let {
                // Asks isApplicationHidden once for each enabled package, so the work grows with
                // the number of installed apps. A null dPC counts as not hidden.
                result.filter { applicationInfo ->
                    dPC?.let { dpc -> it.isApplicationHidden(dpc, applicationInfo.packageName) } ?: false
                }.map { applicationInfo -> applicationInfo.packageName }
            }

            emit(allNames ?: emptyList())
        }.flowOn(Dispatchers.Default)

    override suspend fun setPackageInstallState(managedApps: List<ManagedApp>) {
        // Apps are processed one at a time on Dispatchers.Default. Each lambda finishes before the
        // next app starts, and an exception ends the loop.
        for (app in managedApps) {
            withContext(Dispatchers.Default) {
                SetPackageInstallStateLambda(this@GManager, app).invoke()
            }
        }
    }

    override fun uninstallPackage(packageName: String): Boolean? {
        return try {
            val intent = Intent(PelmerioApp.instance!!.applicationContext, PelmerioActivity::class.java)

            // The PendingIntent opens PelmerioActivity with the uninstall status. FLAG_MUTABLE
            // lets the installer add its result extras. The fixed request code 0 and the same
            // intent match the same PendingIntent on every call.
            var statusReceiver = PendingIntent.getActivity(
                PelmerioApp.instance!!.applicationContext,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            )

            val packageInstaller = PelmerioApp.instance!!.applicationContext.packageManager.getPackageInstaller()
            packageInstaller.uninstall(packageName, statusReceiver.intentSender)
            // true means the request was handed to PackageInstaller, not that the package is gone.
            // The outcome arrives later through the PendingIntent.
            true
        } catch (exception: Exception) {
            LLog.E(LLog.GetLogCategory(), "Exception caught!", exception)
            false
        }
    }

    override fun installSSLCertificate(targetFile: File): Boolean {
        return try {
            val fis: InputStream = FileInputStream(targetFile)
            // use closes the stream even when certificate parsing or installation throws.
            fis.use {
                // Parses a single X.509 certificate, in DER or PEM form, and re-encodes it to DER
                // bytes, which is the form installCaCert takes.
                val cf: Certificate = CertificateFactory.getInstance("X.509").generateCertificate(fis)
                val cert: ByteArray = cf.encoded
                // A null dPM counts as not installed. Otherwise the Boolean from installCaCert is
                // logged and returned, and any exception becomes false.
                val installed = dPM?.installCaCert(dPC, cert) ?: false
                LLog.D(LLog.GetLogCategory(), "[CERT] Certificate install status $installed")
                installed
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
