/*
 * Shows a captive-portal screen that reacts to two view model flows. Each onResume restarts a
 * collector on isCaptive and a collector on closeWindow, then starts the captive network check.
 * When isCaptive is true, the fragment applies the restrictions, schedules an alarm, configures
 * the web view and loads the portal check page unless it has already been loaded. When closeWindow
 * is true, it clears the web view and navigates up. The binding is valid only between onCreateView
 * and onDestroyView.
 */
package com.pelmerio.mdm.ui.screens.dashboard.captivewifi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.AlarmScheduler
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardWifiBinding
import com.pelmerio.mdm.ui.screens.dashboard.DashboardWebViewClient
import kotlinx.coroutines.Job

class DashboardFragmentCaptiveWifi : Fragment() {

    internal var _binding: FragmentDashboardWifiBinding? = null
    /**
     * Throws if it is read before onCreateView or after onDestroyView. It is internal so that
     * extension functions in this package, such as showCaptiveTimeout, can update the views.
     */
    internal val binding get() = _binding!!
    internal val viewModel: DashboardFragmentCaptiveWifiViewModel by viewModels()
    /**
     * Both jobs are kept so that each resume cancels the previous collectors before it launches
     * new ones. Without this, every resume would add another collector reacting to the same
     * emissions.
     */
    private var captiveJob: Job? = null
    private var closeJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentDashboardWifiBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding the destroyed view hierarchy.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Cached pages and back history are wiped on every resume, before the portal can be loaded
        // again.
        binding.captiveWebView.apply {
            clearCache(true)
            clearHistory()
        }

        captiveJob?.cancel()
        // Collection is suspended whenever the fragment is below the STARTED state.
        captiveJob = lifecycleScope.launchWhenStarted {
                viewModel.isCaptive.collect { isCaptiveState ->
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[- Captive -] Received captive state: $isCaptiveState"
                    )
                    // The state is nullable. A null value matches neither branch, so the progress
                    // bar stays as it is until a definite answer arrives.
                    if (isCaptiveState == false) {
                        LLog.D(LLog.GetLogCategory(), "[- Captive -] Wifi is NOT in captive mode!")
                        binding.captiveProgressBar.visibility = View.INVISIBLE
                        binding.captiveLayoutFalse.visibility = View.VISIBLE
                    } else if (isCaptiveState == true) {
                        LLog.D(LLog.GetLogCategory(), "[- Captive -] Wifi is IN captive mode!")

                        // Restrictions and the alarm are applied on every true emission, even when
                        // the page is not reloaded.
                        viewModel.handleCaptivePortalRestrictions()

                        // Schedule an alarm
                        AlarmScheduler(PelmerioApp.instance.applicationContext).scheduleAlarm()

                        binding.captiveWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
                        binding.captiveWebView.settings.javaScriptEnabled = true
                        binding.captiveWebView.settings.javaScriptCanOpenWindowsAutomatically = true
                        // Initial scale 1, together with overview mode and a wide viewport, makes
                        // the whole page width fit the screen.
                        binding.captiveWebView.setInitialScale(1)
                        binding.captiveWebView.settings.loadWithOverviewMode = true
                        binding.captiveWebView.settings.useWideViewPort = true
                        binding.captiveWebView.settings.userAgentString =
                            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/105.0.5195.124 Mobile Safari/537.36"
                        binding.captiveWebView.webViewClient = DashboardWebViewClient(this@DashboardFragmentCaptiveWifi,1)

                        // This guard stops repeated true emissions or later resumes from reloading
                        // a page that is already loaded.
                        if (!viewModel.isLoaded)
                            binding.captiveWebView.loadUrl("http://portal-check.example/captive")
                    }
                }
        }

        closeJob?.cancel()
        closeJob = lifecycleScope.launchWhenStarted {
            viewModel.closeWindow.collect { close ->
                LLog.D(LLog.GetLogCategory(), "[- Captive -] Should close window: $close")
                // A false or null value is ignored. Only true clears the web view and leaves the
                // screen.
                if (close == true) {
                    binding.captiveWebView.apply {
                        clearCache(true)
                        clearHistory()
                    }
                    findNavController().navigateUp()
                }
            }
        }

        // Start the captive network check in the view model
        viewModel.checkCaptiveNetwork()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starting state: the progress spinner is shown and the web view is hidden until a captive
        // state is received.
        binding.captiveWebView.visibility = View.INVISIBLE
        binding.captiveProgressBar.visibility = View.VISIBLE

    }



}
