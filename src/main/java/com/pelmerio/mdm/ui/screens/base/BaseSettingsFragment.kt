/*
 * Base for settings screens: it stores the NavController after view creation and gives subclasses
 * a fragment-scoped FragmentSettingsViewModel.
 */
package com.pelmerio.mdm.ui.screens.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.pelmerio.mdm.ui.screens.common.settings.FragmentSettingsViewModel

open class BaseSettingsFragment : Fragment() {
    lateinit var navController: NavController
    /**
     * Protected, so only subclasses can reach it, and each fragment gets a separate instance.
     */
    protected val viewModel: FragmentSettingsViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = findNavController()
    }
}
