/*
 * Base for error bottom sheets: it stores the NavController after view creation and exposes an
 * activity-scoped ErrorViewModel.
 */
package com.pelmerio.mdm.ui.screens.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelmerio.mdm.ui.screens.error.ErrorViewModel

open class BaseErrorFragment : BottomSheetDialogFragment() {
    lateinit var navController: NavController
    /**
     * Activity scope means every error sheet in the same activity shares this one instance.
     */
    val viewModel: ErrorViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = findNavController()
    }
}
