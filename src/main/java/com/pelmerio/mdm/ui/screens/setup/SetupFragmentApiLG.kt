/*
 * Shows the LG API setup step and picks the next onboarding destination when Next is pressed. The
 * fragment inflates its view binding in onCreateView and wires Back and Next in onViewCreated.
 * Next first checks whether file access is still needed, then branches on the Gentech flag
 * captured when the view was built.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentSetupApiLgBinding
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.needsFileAccess
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment

class SetupFragmentApiLG : BaseSetupFragment() {
    lateinit var binding: FragmentSetupApiLgBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSetupApiLgBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnBack.setOnClickListener {
            navController.navigateUp()
        }

        // Makes sure the shared setup view model is created
        setupViewModel
        // Read once when the view is created, so the click handler never sees a later change.
        val isGentech = SetupViewModel.isGentech()
        binding.btnNext.setOnClickListener {
            // File access comes first. While needsFileAccess is true the Gentech flag is never
            // consulted, so even a Gentech device goes to AllFilesAccessLG before the location
            // step.
            if (requireContext().needsFileAccess()) {
                navController.navigateTo(Onboarding.AllFilesAccessLG)
            } else {
                if (isGentech)
                    navController.navigate(R.id.action_setupFragmentApiLG_to_fragmentSetupLocation)
                else
                    navController.navigateTo(Onboarding.PermissionRules)
            }
        }

        binding.cbAgreement.setOnCheckedChangeListener { _, _ ->
        }
    }
}
