/*
 * A fragment whose view is a ComposeView that shows AppsManagerScreen. The view is built from
 * requireContext(), which throws if the fragment is not attached, and the inflater and container
 * are unused.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment

class FragmentAppsManager : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return requireContext().run {
            ComposeView(this).apply {
                setContent { AppsManagerScreen() }
            }
        }
    }
}
