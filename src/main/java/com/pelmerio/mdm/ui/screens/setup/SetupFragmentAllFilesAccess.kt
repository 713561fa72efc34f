/*
 * Setup step for all-files access. It shows an explanation and a button that opens the system
 * settings page for this package, and it tracks whether access is granted. The grant is read on
 * first composition and again on every resume of the view lifecycle, so returning from settings
 * updates the screen. Back navigates up, and continuing goes to the all-files access location
 * destination.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Scaffold
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.needsFileAccess
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment
import com.pelmerio.mdm.ui.theme.MDMTheme

/** All-files access step: opens the system page for it and re-checks the grant on every resume. */
class SetupFragmentAllFilesAccess : BaseSetupFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                MDMTheme(false) {
                    // needsFileAccess is true while access is missing, so granted is its negation.
                    val granted = remember { mutableStateOf(!context.needsFileAccess()) }
                    // The refresh lambda is held in remembered state so the resume observer gets
                    // the same callback across recompositions.
                    val onResume = remember { mutableStateOf({ granted.value = !context.needsFileAccess() }) }
                    // Keyed on viewLifecycleOwner, so the effect is disposed and set up again only
                    // when that owner changes or the composition leaves.
                    DisposableEffect(viewLifecycleOwner, effect = ResumeObserverEffect(viewLifecycleOwner, onResume))
                    Scaffold(backgroundColor = colorResource(R.color.colorDashboardBackground)) { padding ->
                        SetupFilesAccessContentLayout(
                            rememberScrollState(), R.string.tv_storage_access_expl, ::requestFileAccess, rememberCoroutineScope(), granted,
                            { navController.navigateUp() }, { navController.navigateTo(Onboarding.AllFilesAccessLocation) }
                        )(padding)
                    }
                }
            }
        }

    /**
     * The package URI makes settings open this app's page instead of the general list.
     */
    private fun requestFileAccess() = startActivity(
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.fromParts("package", requireContext().packageName, null))
    )
}
