/*
 * Base for dashboard screens: it stores the NavController once the view exists and gives each
 * subclass its own fragment-scoped DashboardViewModel.
 */
package com.pelmerio.mdm.ui.screens.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.pelmerio.mdm.ui.screens.dashboard.DashboardViewModel

open class BaseDashboardFragment : Fragment() {
    /**
     * Assigned in onViewCreated, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var navController: NavController
    val viewModel: DashboardViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = findNavController()
    }
}
