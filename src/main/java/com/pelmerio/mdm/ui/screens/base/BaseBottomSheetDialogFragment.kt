/*
 * Makes the bottom sheet's container transparent, so only the fragment's own layout background is
 * visible, and then continues normal view setup.
 */
package com.pelmerio.mdm.ui.screens.base

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {
    /**
     * The cast assumes the view already has a parent View when this runs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (view.parent as View).setBackgroundColor(
            ContextCompat.getColor(requireContext(), android.R.color.transparent)
        )
        super.onViewCreated(view, savedInstanceState)
    }
}
