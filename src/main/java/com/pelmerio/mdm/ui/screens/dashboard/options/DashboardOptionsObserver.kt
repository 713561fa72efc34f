/*
 * A single LiveData observer for the options fragment, where classId decides how each value is
 * read. Class 0 treats it as the store download's work state, class 1 as a map of SSL certificate
 * work states, and any other id as the result of the VPN consent screen. Each branch casts the
 * value without checking, so the id must match the source it is attached to. The results become
 * toasts, view-model messages or a VPN connect request.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import android.app.Activity
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.enums.UIStates
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.launch

class DashboardOptionsObserver(
    private val options: DashboardOptions,
    private val classId: Int
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when(classId) {

            0 -> {
                // The nullable cast lets a null state fall through to the empty else branch.
                when (value as WorkInfo.State?) {
                    WorkInfo.State.FAILED -> {
                        Toast.makeText(options.context, R.string.app_store_err_dwn_install, Toast.LENGTH_SHORT)
                            .show()
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        // On a non-generic device the store is launched right away through the
                        // afterInstall path. On a generic device the user only gets a toast.
                        if (!options.viewModel.isGenericDevice) {
                            Toast.makeText(options.context, R.string.app_store_installed, Toast.LENGTH_SHORT).show()
                            options.handleGoToStore(true)
                        } else
                            Toast.makeText(options.context, R.string.app_store_will_start, Toast.LENGTH_SHORT).show()
                    }
                    WorkInfo.State.ENQUEUED,
                    WorkInfo.State.RUNNING -> {
                        LLog.D(LLog.GetLogCategory(), "Downloading and installing AppStore ...")
                    }
                    else -> {} // do nothing!
                }
            }

            1 -> {
                val states = value as Map<*, *>
                var message: UIStates.Messaging? = null

                // An empty map produces no message.
                if (states.isNotEmpty()) {
                    val theme = Preferences.MessagesTheme.Default

                    // The order of checks matters. Work that is running or queued wins over a
                    // failure, so {a: RUNNING, b: FAILED} shows progress. Success needs every
                    // state to be SUCCEEDED. A mix such as SUCCEEDED plus CANCELLED matches no
                    // branch and emits nothing.
                    when {
                        states.values.any { it == WorkInfo.State.RUNNING || it == WorkInfo.State.ENQUEUED } -> {
                            LLog.D(LLog.GetLogCategory(), "[CERT] Downloading SSL Certificate in progress")
                            message = UIStates.Messaging(PelmerioApp.instance.getString(R.string.ssl_download_status), theme)
                        }
                        states.values.any { it == WorkInfo.State.FAILED } -> {
                            LLog.D(LLog.GetLogCategory(), "[CERT] Downloading SSL Certificate failed")
                            // pruneWork removes all finished work records from WorkManager, not
                            // just this download's records.
                            WorkManager.getInstance(PelmerioApp.instance.applicationContext).pruneWork()
                            message = UIStates.Messaging(PelmerioApp.instance.getString(R.string.ssl_download_fail), Preferences.MessagesTheme.Alert)
                        }
                        states.values.all { it == WorkInfo.State.SUCCEEDED } -> {
                            LLog.D(LLog.GetLogCategory(), "[CERT] Downloading SSL Certificate completed")
                            WorkManager.getInstance(PelmerioApp.instance.applicationContext).pruneWork()
                            message = UIStates.Messaging(PelmerioApp.instance.getString(R.string.ssl_download_success), theme)
                        }
                    }

                    // emit is a suspend call, so it runs in the fragment's lifecycleScope. A
                    // message is dropped if the fragment is already destroyed.
                    message?.let {
                        options.lifecycleScope.launch {
                            options.dashboardOptionsViewModel.optionsEvents.emit(it)
                        }
                    }
                }
            }

            else -> {
                // Any result other than RESULT_OK, such as a denied consent, does nothing.
                if ((value as ActivityResult).resultCode == Activity.RESULT_OK) {
                    LLog.D(LLog.GetLogCategory(), "[-VPN-] About to request connection")
                    options.lifecycleScope.launch { options.dashboardOptionsViewModel.handleConnectToVPN() }
                }
            }
        }
    }
}
