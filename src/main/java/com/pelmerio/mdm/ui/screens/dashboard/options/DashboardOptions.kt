/*
 * A dashboard fragment that draws the options grid in a ComposeView, adds the dashboard action-bar
 * menu, and picks a window size class from the window width. handleGoToStore opens the store app
 * if it is installed. Otherwise it enqueues a unique download and watches the worker through
 * observer class 0. On success that observer calls handleGoToStore(true), and this time a
 * still-missing store only produces an error toast, so no download loop can start. The VPN action
 * creates and shows messageDialog, and onStop dismisses it.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toComposeRect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.ui.NavigationUI
import androidx.window.layout.WindowMetricsCalculator
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.WindowSize
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.DownloadWorker
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardOptionsBinding
import com.pelmerio.mdm.ui.screens.base.BaseDashboardFragment
import com.pelmerio.mdm.ui.theme.MDMTheme

class DashboardOptions : BaseDashboardFragment() {

    /**
     * The view model is scoped to this fragment, so it survives configuration changes but not the
     * fragment itself.
     */
    val dashboardOptionsViewModel: DashboardOptionsViewModel by viewModels()

    lateinit var binding: FragmentDashboardOptionsBinding
    var messageDialog: AlertDialog? = null
    /**
     * This holds the view lifecycle that already carries the store-state observer. Repeated
     * presses in the same view then add no duplicate observers, and a recreated view gets a fresh
     * one.
     */
    private var storeObserverOwner: LifecycleOwner? = null

    /**
     * afterInstall is true only when called after a successful download. In that case a missing
     * store is reported as an error instead of being downloaded again.
     */
    fun handleGoToStore(afterInstall: Boolean) {
        val launchIntent: Intent? = context?.packageManager?.getLaunchIntentForPackage("com.pelmerio.mdm.store")
        if (launchIntent != null) {
            try {
                // If the launch fails, the error is only logged; no toast is shown.
                requireActivity().startActivity(launchIntent)
            } catch (e: ActivityNotFoundException) {
                LLog.E(LLog.GetLogCategory(), "Error starting the App Store")
            }
        } else if (!afterInstall) {
            Toast.makeText(context, R.string.app_store_not_found_need_install, Toast.LENGTH_SHORT).show()
            // The owners are compared by identity, because each view recreation produces a new
            // owner object.
            if (storeObserverOwner !== viewLifecycleOwner) {
                viewModel.dwnAppStoreWorkerState.observe(viewLifecycleOwner, DashboardOptionsObserver(this, 0))
                storeObserverOwner = viewLifecycleOwner
            }

            // Download the store APK into the cache directory; the worker state is observed above
            PelmerioApp.instance.recreateNetDownloadManagerScope()
            // The file goes to the app cache directory as store.apk, with DELETE_AFTER set to
            // false.
            val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                .setInputData(
                    workDataOf(
                        "DOWNLOAD_URL" to "https://downloads.example/dl/store/release.apk",
                        "DOWNLOAD_PATH" to PelmerioApp.instance.applicationContext.cacheDir.absolutePath,
                        "DOWNLOAD_FILE_NAME" to "store.apk",
                        "DOWNLOAD_TYPE" to "TYPE_APK",
                        "DELETE_AFTER" to false
                    )
                )
                .addTag("DWN_APP_STORE_TAG")
                .build()
            // Unique work with REPLACE cancels a pending store download from an earlier press and
            // starts a new one, so only one runs at a time.
            WorkManager.getInstance(PelmerioApp.instance.applicationContext)
                .beginUniqueWork("DWN_APP_STORE_TAG", ExistingWorkPolicy.REPLACE, request)
                .enqueue()
        } else {
            Toast.makeText(context, R.string.app_store_not_found_err, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * binding is lateinit. It must be set here before onViewCreated or the snackbar lambda read
     * it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDashboardOptionsBinding.inflate(inflater)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The action bar's menu, while the grid shows: each item's id is the destination it opens
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = menuInflater.inflate(R.menu.menu_dashboard, menu)
            // The menu item's id is used as a navigation destination. The call returns false when
            // no destination matches.
            override fun onMenuItemSelected(menuItem: MenuItem) = NavigationUI.onNavDestinationSelected(menuItem, navController)
        }, viewLifecycleOwner)

        binding.composeView.setContent {
            val activity = requireActivity()
            val configuration = LocalConfiguration.current
            // Window size class is derived from the current window width in dp
            val windowMetrics = remember(configuration) {
                WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity)
            }
            val windowDpSize = with(LocalDensity.current) {
                windowMetrics.bounds.toComposeRect().size.toDpSize()
            }
            require(windowDpSize.width >= 0.dp) { "Dp value cannot be negative" }
            // The width thresholds are 600 dp and 840 dp. For example, a width of 411 dp gives
            // Compact, 700 dp gives Medium, and 1280 dp gives Expanded.
            val windowSize = when {
                windowDpSize.width < 600.dp -> WindowSize.Compact
                windowDpSize.width < 840.dp -> WindowSize.Medium
                else -> WindowSize.Expanded
            }

            MDMTheme(false) {
                dashboardOptionsContent(this, windowSize = windowSize)
            }
        }
    }

    /**
     * The dialog is dismissed before the fragment stops, so its window does not outlive a stopped
     * screen. The reference stays, so the same dialog can be shown again.
     */
    override fun onStop() {
        messageDialog?.takeIf { it.isShowing }?.dismiss()
        super.onStop()
    }
}
