/*
 * Turns one pending dashboard option into its effect and then clears it, as an extension on the
 * DashboardOptions fragment. It uses that fragment's view model, navController and cached
 * messageDialog. Most options only navigate. SSL first attaches an observer to the certificate
 * download progress and then starts the download. VPN reads the stored runtime status and policy
 * on the IO dispatcher, then switches to Main to ask whether to stop the VPN or to start it.
 * Coroutines launched here keep running after the action value has been reset.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import android.content.DialogInterface
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.CertificatesHandler
import com.pelmerio.mdm.backoffice.Dashboard
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.network.VpnOnDemand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

suspend fun DashboardOptions.handleOptionAction(
    action: MutableState<DashboardOptionAction?>,
    vpnStartWatcher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    when (action.value) {
        DashboardOptionAction.SendLogs -> dashboardOptionsViewModel.sendLogs()

        DashboardOptionAction.SSL -> {
            // Observer class 1 reads each value as a map of work states and emits a progress,
            // failure or success message for the certificate download.
            CertificatesHandler.instance.certsDownloadProgressLD.observe(viewLifecycleOwner, DashboardOptionsObserver(this@handleOptionAction, 1))
            dashboardOptionsViewModel.downloadSSL()
        }

        DashboardOptionAction.Uninstall -> navController.navigate(R.id.action_dashboardFragmentHome_to_dashboardFragmentUninstall, null)

        DashboardOptionAction.Debug -> navController.navigateTo(Dashboard.Debug)

        DashboardOptionAction.PublicWiFi -> {
            // This runs in the fragment's lifecycleScope, so the login check and the navigation
            // after it are dropped if the fragment is destroyed first.
            lifecycleScope.launch {
                val areCredentialsRegistered = dashboardOptionsViewModel.isLoggedIn()

                if (areCredentialsRegistered) {
                    navController.navigate(R.id.action_dashboardFragmentHome_to_dashboardFragmentCaptiveWifi, null)
                } else {
                    // A user who never logged in gets no screen; the press is only logged.
                    LLog.I(LLog.GetLogCategory(), "[- Captive -] User never logged in, just pressed the button")
                }
            }
        }

        DashboardOptionAction.VPN -> {
            this@handleOptionAction.lifecycleScope.launch(Dispatchers.IO) {
                // firstOrNull takes only the first emission and stops collecting. It yields null
                // if the flow completes without emitting.
                val vpnStatus =
                    AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().firstOrNull()
                // If the repository emits nothing, the built-in default policy is used.
                val policyConfig =
                    AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
                        ?: Preferences.defaultPolicyConfig
                // A policy that leaves the flag unset counts as generic mode.
                val isVpnGenericMode = policyConfig._is_vpn_generic_mode ?: true

                // The comparison is with true, so a missing status row counts as inactive and
                // leads to the start branch.
                if (vpnStatus?.isVPNActive == true) {
                    LLog.D(LLog.GetLogCategory(), "[-VPN-] VPN is active -> Prompt to stop")
                    // The dialog must be built and shown on the main thread, so the code leaves IO
                    // here.
                    withContext(Dispatchers.Main) {
                        activity?.let { activity ->
                            if (messageDialog == null) {
                                val builder = AlertDialog.Builder(activity)
                                builder.setTitle(R.string.info)
                                    .setMessage(R.string.vpn_active_want_to_disconnect_message)
                                    .setPositiveButton(
                                        android.R.string.ok
                                    ) { dialogInterface: DialogInterface, _: Int ->
                                        dialogInterface.dismiss()
                                        LLog.D(LLog.GetLogCategory(), "[-VPN-] Request VPN stop")
                                        VpnOnDemand.stop(PelmerioApp.instance.applicationContext)

                                        // The status update runs in the application scope, so it
                                        // outlives the dialog and the fragment. If it takes more
                                        // than 2000 ms, withTimeout cancels it without a crash.
                                        PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
                                            withTimeout(2_000) {
                                                AppDatabase.runtimeAppStatusRepository.updateVPNState(
                                                    false
                                                )
                                            }
                                        }
                                    }
                                    .setNegativeButton(
                                        android.R.string.cancel
                                    ) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }

                                builder.setCancelable(true)
                                messageDialog = builder.create()
                            }

                            // The dialog is not shown over a finishing activity, and it is not
                            // shown a second time while it is already open.
                            if (!activity.isFinishing && messageDialog?.isShowing != true) {
                                messageDialog?.show()
                            }
                        }
                    }
                } else {
                    LLog.D(LLog.GetLogCategory(), "[-VPN-] VPN not active -> Request VPN start")
                    withContext(Dispatchers.Main) {
                        // prepare returns an Intent when the user still has to grant VPN consent,
                        // and null when consent is already held.
                        val intent: Intent? = VpnService.prepare(PelmerioApp.instance.applicationContext)
                        if (intent != null) {
                            // The consent screen's result goes to the launcher's callback, which
                            // connects only when the user accepts.
                            vpnStartWatcher.launch(intent)
                        } else {
                            // A null status passes false for debug mode.
                            VpnOnDemand.start(
                                PelmerioApp.instance.applicationContext,
                                isVpnGenericMode,
                                vpnStatus?.isDebugModeActive == true
                            )

                            dashboardOptionsViewModel.handleConnectToVPN()
                        }
                    }
                }
            }
        }

        DashboardOptionAction.AppsManager -> navController.navigate(
            R.id.action_dashboardFragmentHome_to_fragmentDashAppsManager,
            null)

        // false lets a missing store be downloaded, not only reported.
        DashboardOptionAction.AppsStore -> handleGoToStore(false)

        DashboardOptionAction.GPlayWebview -> navController.navigate(
            R.id.action_dashboardFragmentOptions_to_GPlayWebViewSettingFragment,
            null
        )

        DashboardOptionAction.Policy -> navController.navigate(R.id.action_dashboardFragmentHome_to_fragmentDashDevInfo, null)

        DashboardOptionAction.About -> navController.navigate(R.id.action_dashboardFragmentHome_to_dashboardFragmentAbout, null)

        DashboardOptionAction.Help -> navController.navigate(R.id.action_dashboardFragmentHome_to_dashboardFragmentHelp, null)

        DashboardOptionAction.Settings -> navController.navigate(R.id.action_dashboardFragmentOptions_to_fragmentSettings, null)

        // Returning here skips the reset below, which is harmless because there is nothing to
        // clear.
        null -> return
    }.also {
        // Clearing the state after every handled action stops a recomposition from running the
        // same action twice.
        action.value = null
    }
}
