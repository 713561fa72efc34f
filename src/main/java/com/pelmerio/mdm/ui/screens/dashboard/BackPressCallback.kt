package com.pelmerio.mdm.ui.screens.dashboard

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/** Back from a dashboard screen goes up the navigation graph. */
class BackPressCallback(private val fragment: Fragment) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        fragment.findNavController().navigateUp()
    }
}
