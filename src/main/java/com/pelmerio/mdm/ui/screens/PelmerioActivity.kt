package com.pelmerio.mdm.ui.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.pelmerio.mdm.backoffice.Dashboard
import com.pelmerio.mdm.backoffice.NavFlow
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import goldzweigapps.com.core.preferences.GlobalSharedPreferences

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

    /** From the init destination: the setup on first use, the dashboard once it is complete. */
    fun startFlow() =
        navController.navigateTo(if (GlobalSharedPreferences.getBoolean("SETUP_COMPLETE", false)) Dashboard.Main else NavFlow.Setup)

    val navController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
}
