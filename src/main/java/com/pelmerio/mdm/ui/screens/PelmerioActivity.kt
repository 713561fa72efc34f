package com.pelmerio.mdm.ui.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.pelmerio.mdm.meshimer.R

/**
 * The launcher: hosts the navigation graph. The setup flow runs on first use, the dashboard once setup is complete.
 */
class PelmerioActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pelmerio)
    }

    val navController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
}
