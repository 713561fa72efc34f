package com.pelmerio.mdm.ui.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.pelmerio.mdm.backoffice.Dashboard
import com.pelmerio.mdm.backoffice.Error
import com.pelmerio.mdm.backoffice.NavFlow
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.network.tasks.GetConfig
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.launch

/**
 * The launcher: hosts the navigation graph. The setup flow runs on first use, the dashboard once setup is complete.
 */
class PelmerioActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pelmerio)
        // A deep link in the intent is handled by the nav host itself
        if (savedInstanceState == null && intent?.data == null) startFlow()
    }

    /**
     * The init step (also the network sheet's Retry): offline, the network sheet; with no stored app config (a fresh
     * install) it is fetched first; then the setup on first use, the dashboard once it is complete.
     */
    fun startFlow() {
        if (!NetworkManager.isDeviceConnected()) return navController.navigateTo(Error.Network)
        lifecycleScope.launch {
            if (AppDatabaseHelper.getAppConfig().main_cfg_path == null) GetConfig(10).retrieveMDMClientConfiguration("first_install", true)
            navController.navigateTo(if (GlobalSharedPreferences.getBoolean("SETUP_COMPLETE", false)) Dashboard.Main else NavFlow.Setup)
        }
    }

    val navController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
}
