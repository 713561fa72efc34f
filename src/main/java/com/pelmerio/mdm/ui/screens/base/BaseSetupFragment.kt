/*
 * Base for setup steps: it stores the NavController after view creation and exposes one
 * SetupViewModel, scoped to the activity.
 */
package com.pelmerio.mdm.ui.screens.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.pelmerio.mdm.ui.screens.setup.SetupViewModel

open class BaseSetupFragment : Fragment() {
    lateinit var navController: NavController
    /**
     * Activity scope lets setup fragments in the same activity share the same state.
     */
    val setupViewModel: SetupViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = findNavController()
    }
}
