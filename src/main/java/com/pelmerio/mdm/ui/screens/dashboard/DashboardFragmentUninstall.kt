/*
 * Gates the uninstall on the dashboard behind one of three checks, then hands off to the helper's
 * uninstall routine. A button click and the keyboard's done or enter action both run the same
 * sequence on an IO coroutine. With no filtering credentials registered it goes ahead at once. A
 * typed code must equal the uKey stored in the app details. An empty field instead asks the server
 * through SendLogs(1).retrieve and goes ahead only on NetResult.Success. Each outcome is shown as
 * a toast posted on the main thread, and initiateUninstall sizes the progress bar before calling
 * helper.uninstallMain.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.RxBus
import com.pelmerio.mdm.backoffice.RxEvent
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardUninstallBinding
import com.pelmerio.mdm.network.NetResult
import com.pelmerio.mdm.network.tasks.SendLogs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

import org.koin.android.ext.android.inject

class DashboardFragmentUninstall : Fragment() {
    /**
     * Assigned in onCreateView, so any access before the view is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentDashboardUninstallBinding
    /**
     * Resolved lazily from Koin on first access, not at construction.
     */
    private val helper: Helper by inject()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // Inflated without the container; the fragment manager attaches the returned root itself.
        binding = FragmentDashboardUninstallBinding.inflate(layoutInflater)
        return binding.root
    }

    /**
     * Runs on whatever dispatcher the caller uses (IO from both handlers) and switches to Main
     * only to touch views.
     */
    private suspend fun initiateUninstall() {
        val progressBar = binding.pbUninstall
        // firstOrNull takes just the first emission of each flow, and a missing list counts as 0.
        val managedAppsCount = AppDatabase.managedAppsRepository
            .getListOfManagedApps().firstOrNull()?.size ?: 0

        val preventStartCount = AppDatabase.policyConfigRepository
            .getPolicyConfig()
            .firstOrNull()?._prevent_start?.size ?: 0

        // The progress total is the sum of both lists. For example, 3 managed apps and 2
        // prevent-start entries give a max of 5.
        val appsToRestore = managedAppsCount + preventStartCount
        // progress views are updated on the main thread
        withContext(Dispatchers.Main) {
            LLog.D(LLog.GetLogCategory(), "[-UNINSTALL-] Restoring $appsToRestore apps before uninstall...")
            binding.llProgressUninstall.visibility = View.VISIBLE
            // With nothing to count (0 + 0), a bar with max 0 could show no progress, so it spins
            // indeterminately instead.
            if (appsToRestore == 0) {
                progressBar.isIndeterminate = true
            } else {
                progressBar.max = appsToRestore
            }
        }
        // Called after withContext returns, so it runs back on the caller's dispatcher with the
        // bar already sized.
        helper.uninstallMain(progressBar)
    }

    /**
     * The listeners are set here rather than in onCreateView, so they are reinstalled on every
     * resume; each set call replaces the previous listener.
     */
    override fun onResume() {
        super.onResume()
        // Tells dashboard subscribers on the bus to hide the info banner while this screen is
        // showing.
        RxBus.publish(RxEvent.HideInfoBannerOnDashboard())
        binding.btnDashUninstall.setOnClickListener {
            // The keyboard is dismissed before the checks start, so toasts and progress are not
            // covered by it.
            val imm: InputMethodManager = PelmerioApp.applicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
            // The database and network lookups run on IO, and each toast switches to Main
            // explicitly.
            lifecycleScope.launch(Dispatchers.IO) {
                // trim away any prepended or appended whitespace
                val inputStr = binding.etUninstallCode.text.trim().toString()

                // without registered filtering credentials no uninstall code is required
                if (!helper.filteringCredentialsRegistered) {
                    LLog.D(LLog.GetLogCategory(), "Debug or no username")
                    val context = PelmerioApp.applicationContext()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            "Please wait ...",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    initiateUninstall()
                    return@launch
                }
                // From here, a typed code takes precedence over the server check; the server is
                // asked only when the field is empty.
                if (inputStr.isNotEmpty()) {
                    //user has entered something, check if it is correct uninstall code
                    val appDetails = AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()
                    val providedUkey = appDetails?.uKey
                    // If no app details row exists, providedUkey is null, so any non-empty input
                    // fails and shows the wrong-code toast.
                    if (inputStr == providedUkey) {
                        LLog.D(LLog.GetLogCategory(), "Uninstall key detected")
                        initiateUninstall()
                        return@launch
                    } else { // incorrect code
                        val context = PelmerioApp.applicationContext()
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                context,
                                R.string.code_wrong,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        return@launch
                    }
                } else { // no uninstall code entered. Proceed to check for uninstall status
                    val instanceId = helper.getInstanceID()
                    // When there is no instance ID the call is skipped and result is null, which
                    // falls to the else branch below and shows the unknown-error toast.
                    val result = instanceId?.let { SendLogs(1).retrieve(it) }
                    when (result) {
                        // Every non-success branch returns, so only Success reaches the
                        // initiateUninstall call after this when.
                        NetResult.Failure -> {
                            LLog.D(LLog.GetLogCategory(), "Got failure")
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    PelmerioApp.applicationContext(),
                                    R.string.uninst_permission_denied,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            return@launch
                        }

                        // No return here on purpose: execution continues past the when into
                        // initiateUninstall.
                        NetResult.Success -> {
                            LLog.D(LLog.GetLogCategory(), "Got approval")
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    PelmerioApp.applicationContext(),
                                    "Please wait ...",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        NetResult.NetworkError -> { // network error
                            LLog.D(LLog.GetLogCategory(), "Got error")
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    PelmerioApp.applicationContext(),
                                    R.string.network_error,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            return@launch
                        }

                        else -> {
                            LLog.D(LLog.GetLogCategory(), "Got an unknown error")
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    PelmerioApp.applicationContext(),
                                    R.string.uninst_unknown_error,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            return@launch
                        }
                    }
                    // if it doesn't catch an error then it means approved
                    // proceed with restoring
                    initiateUninstall()
                }
            }
        }
        // Repeats the click handler's checks so that confirming from the keyboard behaves the same
        // as pressing the button.
        binding.etUninstallCode.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                val imm: InputMethodManager = PelmerioApp.applicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
                lifecycleScope.launch(Dispatchers.IO) {
                    // trim away any prepended or appended whitespace
                    val inputStr = binding.etUninstallCode.text.trim().toString()

                    // without registered filtering credentials no uninstall code is required
                    if (!helper.filteringCredentialsRegistered) {
                        LLog.D(LLog.GetLogCategory(), "Debug or no username")
                        val context = PelmerioApp.applicationContext()
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                context,
                                "Please wait ...",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        initiateUninstall()
                        return@launch
                    }
                    if (inputStr.isNotEmpty()) {
                        //user has entered something, check if it is correct uninstall code
                        val appDetails = AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()
                        val providedUkey = appDetails?.uKey
                        // A match starts the uninstall; unlike the click handler there is no
                        // explicit return, but nothing follows this branch anyway.
                        if (inputStr == providedUkey) {
                            LLog.D(LLog.GetLogCategory(), "Uninstall key detected")
                            initiateUninstall()
                        } else { // incorrect code
                            val context = PelmerioApp.applicationContext()
                            withContext(Dispatchers.Main) {
                                Toast.makeText(
                                    context,
                                    R.string.code_wrong,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            return@launch
                        }
                    } else { // no uninstall code entered. Proceed to check for uninstall status
                        val instanceId = helper.getInstanceID()
                        // A null instance ID yields a null result, which is reported through the
                        // unknown-error branch.
                        val result = instanceId?.let { SendLogs(1).retrieve(it) }
                        when (result) {
                            // Failure means the server refused, so the permission-denied message
                            // is shown and the flow stops.
                            NetResult.Failure -> {
                                LLog.D(LLog.GetLogCategory(), "Got failure")
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(
                                        PelmerioApp.applicationContext(),
                                        R.string.uninst_permission_denied,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                return@launch
                            }

                            NetResult.Success -> {
                                LLog.D(LLog.GetLogCategory(), "Got approval")
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(
                                        PelmerioApp.applicationContext(),
                                        "Please wait ...",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                            // A network error leaves the decision open; the user can retry once
                            // connectivity returns.
                            NetResult.NetworkError -> { // network error
                                LLog.D(LLog.GetLogCategory(), "Got error")
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(
                                        PelmerioApp.applicationContext(),
                                        R.string.network_error,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                return@launch
                            }

                            else -> {
                                LLog.D(LLog.GetLogCategory(), "Got an unknown error")
                                withContext(Dispatchers.Main) {
                                    Toast.makeText(
                                        PelmerioApp.applicationContext(),
                                        R.string.uninst_unknown_error,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                return@launch
                            }
                        }
                        // if it doesn't catch an error then it means approved
                        // proceed with restoring
                        initiateUninstall()
                    }
                }
                // Returning true marks the action as handled, so the framework does no default
                // processing for done or enter.
                return@setOnEditorActionListener true
            }
            // Any other editor action still hides the keyboard, and returning false leaves the
            // default handling to the framework.
            val imm: InputMethodManager = PelmerioApp.applicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
            false
        }
    }
}
